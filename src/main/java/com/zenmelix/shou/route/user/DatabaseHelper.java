/*
 * Creates and versions the SQLite file "api.db" behind APIProvider. The three tables come from
 * APIProvider's SQL strings, and their indexes are defined here. When the stored version is older,
 * the upgrade drops all tables and rebuilds them, so cached data is discarded rather than
 * migrated.
 */
package com.zenmelix.shou.route.user;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper(Context context){
        // Raising this version number makes onUpgrade wipe and rebuild every table, which is how a
        // schema change reaches installed copies.
        super(context, "api.db", null, 19);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(APIProvider.usersTableSql);
        // These unique indexes cause the conflicts that APIProvider skips with CONFLICT_IGNORE. A
        // cast is unique by its cast_id, cast_token and picks together, and a follow link by its
        // from and to pair.
        db.execSQL("CREATE UNIQUE INDEX index_users_user_id ON users(user_id);");
        db.execSQL("CREATE UNIQUE INDEX index_users_username ON users(username);");
        db.execSQL("CREATE INDEX index_users_is_following ON users(is_following);");
        db.execSQL("CREATE INDEX index_users_is_followed_by ON users(is_followed_by);");
        db.execSQL(APIProvider.castsTableSql);
        db.execSQL("CREATE INDEX index_casts_user_id ON casts(user_id);");
        db.execSQL("CREATE UNIQUE INDEX index_casts_cast_id ON casts(cast_id, cast_token, picks);");
        db.execSQL(APIProvider.followingTableSql);
        db.execSQL("CREATE INDEX index_following_from ON following(from_id);");
        db.execSQL("CREATE INDEX index_following_to ON following(to_id);");
        db.execSQL("CREATE INDEX index_following_followed_at ON following(followed_at);");
        db.execSQL("CREATE UNIQUE INDEX index_following_from_to ON following(from_id, to_id);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Every table is dropped before rebuilding, whatever the old version, because onCreate's
        // CREATE INDEX statements would fail on indexes that already exist.
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS casts");
        db.execSQL("DROP TABLE IF EXISTS following");

        onCreate(db);
    }
}
