/*
 * Stores discovered devices in a single SQLite table behind a content provider, and offers static
 * helpers that read and write it through a ContentResolver. Rows are keyed by a unique key string:
 * saveDevice upserts by that key, queryStatus and queryValues read one row, and resetStatusByType
 * bulk-sets status to 3. Every insert, update and delete notifies the touched URI, and query
 * cursors watch the table URI, so observers of the device list see each change.
 */
package com.zenmelix.shou.service;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import io.vec.util.IOUtils;

public class AirPlayProvider extends ContentProvider {
	public static final Uri DEVICES_URI = Uri.parse("content://com.zenmelix.shou.provider/devices");

	/**
	 * Maps the table URI to 0 and the table URI with a numeric id segment to 1; anything else
	 * gives NO_MATCH, and the CRUD methods throw IllegalArgumentException for it.
	 */
	private static final UriMatcher URI_MATCHER;

	static final String CREATE_TABLE_SQL = String.format("CREATE TABLE IF NOT EXISTS %s ("
			+ "%s INTEGER PRIMARY KEY," + "%s INTEGER NOT NULL," + "%s INTEGER NOT NULL," + "%s TEXT UNIQUE NOT NULL,"
			+ "%s TEXT NOT NULL," + "%s TEXT," + "%s INTEGER" + ");", "devices", "_id", "status",
			"type", "key", "name", "host", "port");
	/**
	 * The column order here fixes the indices 0 to 6 that queryValues reads back.
	 */
	private static final String[] PROJECTION = { "_id", "status", "type",
			"key", "name", "host", "port" };

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.zenmelix.shou.provider", "devices", 0);
		URI_MATCHER.addURI("com.zenmelix.shou.provider", "devices/#", 1);
	}

	private DatabaseHelper dbHelper;

	/**
	 * Finds the row whose key matches the device key with SQL LIKE and returns its status. With no
	 * row, a null cursor or any exception, the result falls back to 3, the same value
	 * resetStatusByType writes.
	 */
	public static int queryStatus(ContentResolver resolver, AirDevice device) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(DEVICES_URI, new String[] { "status" },
					"key like ?", new String[] { device.getKey() },
					null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(cursor);
		}

		return 3;
	}

	public static ContentValues queryValues(ContentResolver resolver, long id) {
		Cursor cursor = null;
		try {
			// The id goes into the URI, so query takes the match-1 branch and restricts the result
			// to that row.
			cursor = resolver.query(ContentUris.withAppendedId(DEVICES_URI, id), PROJECTION, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("_id", cursor.getInt(0));
				values.put("status", cursor.getInt(1));
				values.put("type", cursor.getInt(2));
				values.put("key", cursor.getString(3));
				values.put("name", cursor.getString(4));
				values.put("host", cursor.getString(5));
				values.put("port", cursor.getString(6));
				return values;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		// Null means there is no row with that id or the query failed.
		return null;
	}

	public static void saveDevice(ContentResolver resolver, AirDevice device, int status) {
		Cursor cursor = null;
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("type", device.getType());
		values.put("key", device.getKey());
		values.put("name", device.getName());
		values.put("host", device.getHost());
		values.put("port", device.getPort());
		try {
			// Upsert: the row id is looked up by key first. A hit updates that row through its
			// item URI and a miss inserts a new row, so a device seen again replaces its earlier
			// row instead of adding one.
			cursor = resolver.query(DEVICES_URI, new String[] { "_id" },
					"key like ?", new String[] { values.getAsString("key") },
					null);
			if (cursor != null && cursor.moveToFirst()) {
				resolver.update(ContentUris.withAppendedId(DEVICES_URI, cursor.getInt(0)), values,
						null, null);
			} else {
				resolver.insert(DEVICES_URI, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Marks every row of the given type with status 3 in one update; failures are only printed.
	 */
	public static void resetStatusByType(Context context, int type) {
		try {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("status", 3);
			resolver.update(AirPlayProvider.DEVICES_URI, values, "type = ?",
					new String[] { String.valueOf(type) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (URI_MATCHER.match(uri)) {
		case 0:
			count = db.delete("devices", selection, selectionArgs);
			break;
		case 1:
			// For devices/7 with selection "status = ?", the clause becomes "_id=7 AND (status =
			// ?)"; the parentheses keep an OR in the caller's selection from escaping the id test.
			count = db.delete("devices", "_id=" + uri.getPathSegments().get(1)
					+ (TextUtils.isEmpty(selection) ? "" : new StringBuilder(" AND (").append(selection)
							.append(")").toString()), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The notification goes out whether or not any row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (URI_MATCHER.match(uri)) {
		case 0:
			type = "vnd.android.cursor.dir/vnd.com.oxa7.provider.devices";
			break;
		case 1:
			type = "vnd.android.cursor.item/vnd.com.oxa7.provider.devices";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (URI_MATCHER.match(uri) != 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowid = db.insert("devices", null, values);
		// SQLiteDatabase.insert returns -1 on failure, so only a real row id produces the item URI
		// and a notification; any other result makes the method throw.
		if (rowid > 0L) {
			Uri notifyUri = ContentUris.withAppendedId(DEVICES_URI, rowid);
			getContext().getContentResolver().notifyChange(notifyUri, null);
			return notifyUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; each CRUD method asks it for a database on its own.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case 0:
			qb.setTables("devices");
			break;
		case 1:
			qb.setTables("devices");
			// Item URIs add an id filter through appendWhere, which the builder ANDs with any
			// caller selection.
			qb.appendWhere(new StringBuilder("_id=").append(uri.getPathSegments().get(1))
					.toString());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Readers' cursors follow every change of the table.
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), DEVICES_URI);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		switch (URI_MATCHER.match(uri)) {
		case 0:
			count = db.update("devices", values, selection, selectionArgs);
			break;
		case 1:
			// Uses the same id-plus-selection clause as delete. The count is the number of rows
			// changed, and the URI is notified regardless of it.
			count = db.update("devices", values, "_id=" + uri.getPathSegments().get(1)
					+ (TextUtils.isEmpty(selection) ? "" : new StringBuilder(" AND (").append(selection)
							.append(")").toString()), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
