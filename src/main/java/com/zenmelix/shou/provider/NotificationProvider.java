/*
 * Keeps push notifications in a local SQLite table and serves them through one content URI. The
 * static insert helper copies a Notification into ContentValues and sends it through the
 * ContentResolver, which reaches insert(Uri, ContentValues) below. That insert adds the row and
 * notifies the new row's URI. query reads rows newest first by default and registers its cursor on
 * NOTIFICATIONS_URI. A child-URI change notifies observers of that parent, so an open cursor hears
 * about each insert. The database file opens lazily on the first query or insert.
 */
package com.zenmelix.shou.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.zenmelix.shou.api.model.Notification;

/**
 * Stores every received push message, one row each, in the column order that
 * Notification(Cursor) reads (PROJECTION).
 */
public class NotificationProvider extends ContentProvider {
    /**
     * The ContentResolver routes content URIs with this authority here only if the manifest
     * declares the same authority for this provider.
     */
    public static final String AUTHORITY = "com.zenmelix.shou.provider.notification";
    public static final Uri NOTIFICATIONS_URI = Uri.parse("content://" + AUTHORITY + "/notifications");

    /**
     * Column indexes follow this order, e.g. 0 is _id, 13 is timestamp and 14 is status.
     */
    public static final String[] PROJECTION = { "_id", "type", "title", "description", "user_id", "user_name",
            "user_display_name", "user_avatar", "cast_title", "cast_token", "cast_snapshot", "app_icon", "app_label",
            "timestamp", "status" };

    private static final String TABLE = "notifications";
    /**
     * Only the collection path maps to code 0; anything else, e.g. NOTIFICATIONS_URI/5, gives
     * NO_MATCH and is rejected by query, insert and getType.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "notifications", 0);
    }

    private SQLiteOpenHelper dbHelper;

    /**
     * _id is left out so AUTOINCREMENT assigns it. The call goes through the resolver, not the
     * database, so the provider's insert runs and sends the change notification.
     */
    public static void insert(Context context, Notification notification) {
        ContentValues values = new ContentValues();
        values.put("type", notification.type);
        values.put("title", notification.title);
        values.put("description", notification.description);
        values.put("user_id", notification.user_id);
        values.put("user_name", notification.user_name);
        values.put("user_display_name", notification.user_display_name);
        values.put("user_avatar", notification.user_avatar);
        values.put("cast_title", notification.cast_title);
        values.put("cast_token", notification.cast_token);
        values.put("cast_snapshot", notification.cast_snapshot);
        values.put("app_icon", notification.app_icon);
        values.put("app_label", notification.app_label);
        values.put("timestamp", notification.timestamp);
        values.put("status", notification.status);
        context.getContentResolver().insert(NOTIFICATIONS_URI, values);
    }

    @Override
    public boolean onCreate() {
        // Nothing opens here: SQLiteOpenHelper creates the file and runs onCreate on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new SQLiteOpenHelper(getContext(), "notifications.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The columns match PROJECTION one for one; timestamp and status are INTEGER and
                // the rest TEXT.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, title TEXT,"
                        + " description TEXT, user_id TEXT, user_name TEXT, user_display_name TEXT, user_avatar TEXT,"
                        + " cast_title TEXT, cast_token TEXT, cast_snapshot TEXT, app_icon TEXT, app_label TEXT,"
                        + " timestamp INTEGER, status INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Returning true reports the provider as loaded; problems opening the database surface
        // later, at the first query or insert.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        // The URI is checked before any database access, so a bad URI never opens the file.
        if (URI_MATCHER.match(uri) != 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // With no caller sort order, rows come newest first, e.g. timestamp 200 before 100.
        Cursor cursor = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
                sortOrder == null ? "timestamp DESC" : sortOrder);
        // The cursor watches the collection URI, so the row notification from insert reaches it
        // and a loader can requery.
        cursor.setNotificationUri(getContext().getContentResolver(), NOTIFICATIONS_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (URI_MATCHER.match(uri) != 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The directory MIME type fits because only the collection URI is accepted.
        return "vnd.android.cursor.dir/vnd.com.zenmelix.shou.notification";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure, which becomes an SQLException for the
        // caller.
        long rowId = dbHelper.getWritableDatabase().insert(TABLE, null, values);
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        // Example: row 7 yields NOTIFICATIONS_URI/7, and that URI is what observers are notified
        // with.
        Uri rowUri = ContentUris.withAppendedId(NOTIFICATIONS_URI, rowId);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    /**
     * Rows are only added and read; nothing deletes or edits them.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update call fails with this exception, whatever its arguments.
        throw new UnsupportedOperationException("update " + uri);
    }
}
