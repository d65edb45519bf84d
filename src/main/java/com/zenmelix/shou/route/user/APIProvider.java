/*
 * Serves the local cache of users, casts and follow links as a ContentProvider on top of an SQLite
 * database opened through DatabaseHelper. uriMatcher maps each content URI either to a whole table
 * or to a single row, and row URIs narrow the query with "_id=<last path segment>". query
 * registers each cursor on its URI, so the notifyChange calls made by insert, update and delete
 * refresh the observers. Both follow lists read the same following table joined to users, so a
 * write to following also notifies the followers URI. The followers URI can only be queried, and
 * every other method throws IllegalArgumentException for it.
 */
package com.zenmelix.shou.route.user;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import io.vec.util.LogUtils;

public class APIProvider extends ContentProvider {
    /**
     * Public URIs under the provider's authority. Their paths match the patterns registered in the
     * static block.
     */
    public static final Uri castsUri = Uri.parse("content://com.zenmelix.shou.provider.api/casts");
    public static final Uri usersUri = Uri.parse("content://com.zenmelix.shou.provider.api/users");
    public static final Uri followingUri = Uri.parse("content://com.zenmelix.shou.provider.api/following");
    public static final Uri followersUri = Uri.parse("content://com.zenmelix.shou.provider.api/followers");

    /**
     * The placeholders pair with the names below by position, so a new column needs a type
     * fragment and a name in the same place. user_id, username, biography and the three avatar
     * columns are NOT NULL. _id, declared INTEGER PRIMARY KEY, is the row id that insert returns.
     */
    static final String usersTableSql =
            String.format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s TEXT," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT," +
                            "%s INTEGER);",
                    "users",
                    "_id",
                    "user_id",
                    "user_token",
                    "web_url",
                    "email",
                    "username",
                    "display_name",
                    "biography",
                    "avatar_small",
                    "num_views",
                    "num_videos",
                    "num_following",
                    "num_followers",
                    "is_followed_by",
                    "is_following",
                    "avatar_large",
                    "avatar_medium",
                    "firebase_jwt",
                    "archive_casts");

    /**
     * Same positional pairing as the users table. cast_id, cast_token, stage, thumbnail, the two
     * timestamps, user_avatar, app_icon and user_name must be supplied.
     */
    static final String castsTableSql =
            String.format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT," +
                            "%s INTEGER NOT NULL," +
                            "%s REAL," +
                            "%s INTEGER," +
                            "%s INTEGER," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s INTEGER," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s INTEGER," +
                            "%s TEXT);",
                    "casts",
                    "_id",
                    "user_id",
                    "cast_id",
                    "cast_token",
                    "cast_title",
                    "stage",
                    "duration",
                    "video_width",
                    "video_height",
                    "thumbnail",
                    "playback_url",
                    "created_at",
                    "updated_at",
                    "picks",
                    "user_avatar",
                    "app_icon",
                    "user_name",
                    "user_is_following",
                    "user_display_name");

    /**
     * Each row links from_id to to_id, and both are compared with users.user_id in the joins made
     * by query.
     */
    static final String followingTableSql =
            String.format("CREATE TABLE IF NOT EXISTS %s (" +
                            "%s INTEGER PRIMARY KEY," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL," +
                            "%s TEXT NOT NULL);",
                    "following",
                    "_id",
                    "from_id",
                    "to_id",
                    "followed_at");

    /**
     * Codes that uriMatcher returns and that every switch below branches on. FOLLOWERS has no
     * single-row form.
     */
    private static final int USERS = 0;
    private static final int USER_ID = 1;
    private static final int CASTS = 2;
    private static final int CAST_ID = 3;
    private static final int FOLLOWING = 4;
    private static final int FOLLOWERS = 5;
    private static final int FOLLOWING_ID = 6;

    private static final UriMatcher uriMatcher;

    static{
        // A URI that matches none of the patterns yields NO_MATCH and falls into the default
        // branches, which throw. Because "#" matches only a numeric segment, the id that the row
        // branches take from path segment 1 is always digits.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.zenmelix.shou.provider.api", "users", USERS);
        uriMatcher.addURI("com.zenmelix.shou.provider.api", "users/#", USER_ID);
        uriMatcher.addURI("com.zenmelix.shou.provider.api", "casts", CASTS);
        uriMatcher.addURI("com.zenmelix.shou.provider.api", "casts/#", CAST_ID);
        uriMatcher.addURI("com.zenmelix.shou.provider.api", "following", FOLLOWING);
        uriMatcher.addURI("com.zenmelix.shou.provider.api", "followers", FOLLOWERS);
        uriMatcher.addURI("com.zenmelix.shou.provider.api", "following/#", FOLLOWING_ID);
    }

    /**
     * Set in onCreate. Every method reaches the database through it.
     */
    private DatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Kept after the switch to decide whether the followers URI must be notified as well.
        int table = uriMatcher.match(uri);
        int count;
        String id;

        switch (table) {
            case USERS:
                count = db.delete("users", selection, selectionArgs);
                break;
            case USER_ID:
                // The row id is combined with any caller selection. For example, users/7 with the
                // selection "username=?" becomes "_id=7 AND (username=?)".
                id = uri.getPathSegments().get(1);
                count = db.delete("users",
                        "_id=" + id +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                        selectionArgs);
                break;
            case CASTS:
                count = db.delete("casts", selection, selectionArgs);
                break;
            case CAST_ID:
                id = uri.getPathSegments().get(1);
                count = db.delete("casts",
                        "_id=" + id +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                        selectionArgs);
                break;
            case FOLLOWING:
                count = db.delete("following", selection, selectionArgs);
                break;
            case FOLLOWING_ID:
                id = uri.getPathSegments().get(1);
                count = db.delete("following",
                        "_id=" + id +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers hear about a change only when at least one row was removed. The false argument
        // asks for no network sync.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null, false);
            if (table == FOLLOWING || table == FOLLOWING_ID){
                // The followers URI is derived by text replacement. For example, .../following/5
                // becomes .../followers/5, and .../following becomes .../followers.
                Uri followers = Uri.parse(uri.toString().replace("/following", "/followers"));
                getContext().getContentResolver().notifyChange(followers, null, false);
            }
        } else {
            // Removing zero rows is logged as an error but still returns 0, so clearing an already
            // empty table, as signOut can do, ends up here.
            LogUtils.error("APIProvider", "Error %d in delete(%s, %s)", count, uri, selection);
        }

        return (count);
    }

    @Override
    public String getType(Uri uri){
        String contentType;

        // No MIME type exists for FOLLOWERS, so this method throws for that URI.
        switch (uriMatcher.match(uri)) {
            case USERS:
                contentType = "vnd.android.cursor.dir/vnd.com.oxa7.users";
                break;
            case USER_ID:
                contentType = "vnd.android.cursor.item/vnd.com.oxa7.user";
                break;
            case CASTS:
                contentType = "vnd.android.cursor.dir/vnd.com.oxa7.casts";
                break;
            case CAST_ID:
                contentType = "vnd.android.cursor.item/vnd.com.oxa7.cast";
                break;
            case FOLLOWING:
                contentType = "vnd.android.cursor.dir/vnd.com.oxa7.following";
                break;
            case FOLLOWING_ID:
                contentType = "vnd.android.cursor.item/vnd.com.oxa7.following";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return (contentType);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        Uri resultUri;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case USERS:
                // CONFLICT_IGNORE skips a row that would break a unique index, such as a repeated
                // user_id or username, rather than throwing. Only a positive row id produces a
                // result URI and a notification, and otherwise the method returns null.
                id = db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id > 0){
                    resultUri = ContentUris.withAppendedId(usersUri, id);
                    getContext().getContentResolver().notifyChange(resultUri, null, false);
                }else{
                    resultUri = null;
                    LogUtils.error("APIProvider", "Error %d in insert(%s)", id, uri);
                }
                break;
            case CASTS:
                id = db.insertWithOnConflict("casts", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id > 0){
                    resultUri = ContentUris.withAppendedId(castsUri, id);
                    getContext().getContentResolver().notifyChange(resultUri, null);
                }else{
                    resultUri = null;
                    LogUtils.error("APIProvider", "Error %d in insert(%s)", id, uri);
                }
                break;
            case FOLLOWING:
                id = db.insertWithOnConflict("following", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                if (id > 0){
                    // A new follow changes both lists, so both URIs are notified and the following
                    // URI of the row is returned.
                    Uri following = ContentUris.withAppendedId(followingUri, id);
                    getContext().getContentResolver().notifyChange(following, null);
                    Uri followers = ContentUris.withAppendedId(followersUri, id);
                    getContext().getContentResolver().notifyChange(followers, null);

                    resultUri = following;
                }else
                    resultUri = null;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return (resultUri);
    }

    @Override
    public boolean onCreate(){
        // Only builds the helper. SQLiteOpenHelper opens or creates the file on the first
        // getWritableDatabase or getReadableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return (true);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder){
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case USERS:
                queryBuilder.setTables("users");
                break;
            case USER_ID:
                queryBuilder.setTables("users");
                // SQLiteQueryBuilder ANDs the appended clause with the caller's selection, so a
                // row URI narrows whatever the caller asks for.
                queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case CASTS:
                queryBuilder.setTables("casts");
                break;
            case CAST_ID:
                queryBuilder.setTables("casts");
                queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case FOLLOWING:
                // Joining on to_id returns the users being followed. The FOLLOWERS join on from_id
                // returns the users who follow. Because the join is inner, a link with no matching
                // users row is left out. Both tables have an _id column, so selections and
                // projections must qualify it, as the row case does with following._id.
                queryBuilder.setTables("following INNER JOIN users ON (following.to_id = users.user_id)");
                break;
            case FOLLOWERS:
                queryBuilder.setTables("following INNER JOIN users ON (following.from_id = users.user_id)");
                break;
            case FOLLOWING_ID:
                queryBuilder.setTables("following INNER JOIN users ON (following.to_id = users.user_id)");
                queryBuilder.appendWhere("following._id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs,
                null, null, sortOrder);
        // The notifyChange calls on this uri then reach the cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return (cursor);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int table = uriMatcher.match(uri);
        int count;
        String id;

        switch (table) {
            case USERS:
                // With CONFLICT_IGNORE, a change that would break a unique index is skipped
                // instead of raising an error, and the returned count reflects that.
                count = db.updateWithOnConflict("users",
                        values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case USER_ID:
                id = uri.getPathSegments().get(1);
                count = db.updateWithOnConflict("users", values,
                        "_id=" + id +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" +
                                        selection + ")"), selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case CASTS:
                count = db.updateWithOnConflict("casts",
                        values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case CAST_ID:
                id = uri.getPathSegments().get(1);
                count = db.updateWithOnConflict("casts", values,
                        "_id=" + id +
                                (TextUtils.isEmpty(selection) ? "" : " AND (" +
                                        selection + ")"), selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case FOLLOWING:
                count = db.updateWithOnConflict("following",
                        values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case FOLLOWING_ID:
                id = uri.getPathSegments().get(1);
                count = db.updateWithOnConflict("following", values,
                        "_id=" +
                                id + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection +
                                ")"), selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Same notification rule as delete: the URI itself, plus the followers form for writes to
        // following.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            if (table == FOLLOWING || table == FOLLOWING_ID){
                Uri followers = Uri.parse(uri.toString().replace("/following", "/followers"));
                getContext().getContentResolver().notifyChange(followers, null);
            }
        } else {
            // An update that changed no rows is logged and returns 0.
            LogUtils.error("APIProvider", "Error %d in update(%s, %s)", count, uri, selection);
        }

        return (count);
    }

}
