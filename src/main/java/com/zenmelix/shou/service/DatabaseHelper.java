/*
 * Opens devices.db at version 1 and, on first use, creates its table from AirPlayProvider's SQL.
 */
package com.zenmelix.shou.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind AirPlayProvider: its single "devices" table.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
        // Raising the version makes onUpgrade run on existing databases, and as written that call
        // changes nothing.
        super(context, "devices.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(AirPlayProvider.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
