/*
 * Backs the key-value session with a single SQLite table in session.db, exposed as a
 * ContentProvider so that callers in any process read and write the same rows. query, insert,
 * delete and update pass their selection straight to that table and ignore the Uri's path. Each
 * write then notifies contentUri, and every query cursor watches that Uri, so open cursors and
 * registered observers see each change.
 */
package io.vec.util.kv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's key-value session store: one table of (key, value) text pairs. Every change notifies
 * contentUri itself. delete(contentUri, null, null) removes every key.
 */
public class SessionProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zenmelix.shou.provider.session";
    public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/session");

    static final String TABLE = "session";
    static final String COLUMN_KEY = "key";
    static final String COLUMN_VALUE = "value";

    private SQLiteOpenHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "session.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // key is the primary key, so each key holds at most one row; insert depends on this to
            // replace a row rather than add a duplicate.
            db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
                    + COLUMN_VALUE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is made here; the database file is opened, or created, on the first
        // query or write.
        helper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
        // Ties the cursor to contentUri, the same Uri that notifyChange uses, so a loader holding
        // this cursor reloads after any write.
        cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.zenmelix.session";
    }

    /** Sets values' key to its value, replacing an earlier value of that key. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange();
        // The returned Uri is contentUri with the key appended as its last path segment.
        return Uri.withAppendedPath(contentUri, values.getAsString(COLUMN_KEY));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(contentUri, null);
    }
}
