package com.zenmelix.shou.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database behind ShouCashPaymentProvider: the local ledger of cash purchases, one row per purchase
 * and state change. order_id is not unique: updatePaymentState may insert an order again.
 */
public class ShouCashDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "shoucashpayment.db";
    private static final int DATABASE_VERSION = 1;

    public ShouCashDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE shoucashpayments ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "order_id TEXT,"
                + "package_name TEXT,"
                + "product_id TEXT,"
                + "purchase_time INTEGER,"
                + "purchase_state INTEGER,"
                + "developer_payload TEXT,"
                + "purchase_token TEXT,"
                + "shou_sys_id TEXT,"
                + "add_database_time INTEGER,"
                + "payment_state INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema.
    }
}
