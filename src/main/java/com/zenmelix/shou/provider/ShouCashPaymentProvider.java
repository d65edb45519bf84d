/*
 * Exposes the local shoucashpayments table as an Android content provider and adds static helpers
 * for top-up records. The UriMatcher maps the collection path to code 10 and a numeric-id path to
 * code 11. query, update and delete accept both codes, narrowing to one _id for code 11, while
 * insert accepts only the collection. The static helpers go through the ContentResolver, so they
 * need a non-null Context and quietly do nothing, or return empty results, when it is null.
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
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zenmelix.shou.api.model.ShouCashPayment;

import io.vec.util.billing.Purchase;

import java.util.ArrayList;

public class ShouCashPaymentProvider extends ContentProvider {

    private ShouCashDbHelper dbHelper;


    private static final String TAG = ShouCashPaymentProvider.class.getName();

    /**
     * The static helpers use this collection URI; appending a row id gives the single-row form
     * that matches code 11.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zenmelix.shou.provider.shoucashpayment/shoucashpayments");

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // '#' matches only digits, so when code 11 matches, path segment 1 is a numeric row id.
        URI_MATCHER.addURI("com.zenmelix.shou.provider.shoucashpayment", "shoucashpayments", 10);
        URI_MATCHER.addURI("com.zenmelix.shou.provider.shoucashpayment", "shoucashpayments/#", 11);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new ShouCashDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case 10:
                builder.setTables("shoucashpayments");
                break;
            case 11:
                builder.setTables("shoucashpayments");
                // builder.query still applies the caller's selection on top of this id
                // restriction, joining the two with AND.
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return builder.query(dbHelper.getReadableDatabase(),
                projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 10:
                return "vnd.android.cursor.dir/vnd.com.oxa7.shou.shoucashpayment";
            case 11:
                return "vnd.android.cursor.item/vnd.com.oxa7.shou.shoucashpayment";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues value) {
        // A single-row URI is rejected for insert; only the collection URI is accepted.
        boolean insertFlag = URI_MATCHER.match(uri) == 10;
        if (!insertFlag) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped and -1 is returned
        // instead of an exception, and the check below then turns that into an SQLException.
        long rowId = db.insertWithOnConflict("shoucashpayments", null, value,
                SQLiteDatabase.CONFLICT_IGNORE
        );
        // On success, row id 7 gives CONTENT_URI with /7 appended, and observers of that row URI
        // are notified.
        if (rowId > 0) {
            Uri inserUrl = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(inserUrl, null);
            return inserUrl;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;
        switch (URI_MATCHER.match(uri)) {
            case 10:
                count = db.delete("shoucashpayments", selection, selectionArgs);
                break;
            case 11:
                // With id 5 and selection "payment_state = ?", the clause becomes _id=5 AND
                // (payment_state = ?).
                count = db.delete("shoucashpayments",
                        "_id="
                                + uri.getPathSegments().get(1)
                                + (TextUtils.isEmpty(selection) ? "" : " AND ("
                                + selection + ')'), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified on the given URI, and only when at least one row changed.
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues value, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count = 0;

        switch (URI_MATCHER.match(uri)) {
            case 10:
                count = db.update("shoucashpayments", value, selection, selectionArgs);
                break;
            case 11:
                count = db.update("shoucashpayments", value,
                        "_id="
                                + uri.getPathSegments().get(1)
                                + (TextUtils.isEmpty(selection) ? "" : " AND ("
                                + selection + ')'), selectionArgs
                );
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    /**
     * 插入新的 充值 item
     */
    public static void insertPayment(
            Context context
            , ShouCashPayment val
    ) {
        // id is not put, so the stored _id comes from the database; the column names must match
        // those the ShouCashPayment Cursor constructor reads.
        ContentValues values = new ContentValues();
        values.put("order_id", val.orderId);
        values.put("package_name", val.packageName);
        values.put("product_id", val.productId);
        values.put("purchase_time", val.purchaseTime);

        values.put("purchase_state", val.purchaseState);
        values.put("developer_payload", val.developerPayload);
        values.put("purchase_token", val.purchaseToken);

        values.put("shou_sys_id", val.shouSysId);
        values.put("add_database_time", val.addDatabaseTime);
        values.put("payment_state", val.paymentState);


        // Any SQLException from the provider's insert is not caught here and reaches the caller.
        if (context != null) {
//            通过内容提供者获得内容解析者，去操作数据库
            context.getContentResolver().insert(CONTENT_URI, values);
            Log.d(TAG, "values==" + values);
        }
    }

    /**
     * 根据充值item的  shousysid 和 shou充值状态（shou内系统消耗状态），
     * 获取本地库 对应shousysid的 shou充值item列表
     */
    public static ArrayList<ShouCashPayment> queryPayments(Context context
            , String shouSysId
            , int paymentState) {
        // Returns the newest purchases first; the list is empty, never null, when there is no
        // context, no cursor or no matching row.
        ArrayList<ShouCashPayment> results = new ArrayList<>();
        if (context != null) {
            // String.valueOf turns a null shouSysId into the text "null", which then matches only
            // rows holding that literal text, not SQL NULL.
            Cursor cursor = context.getContentResolver().query(CONTENT_URI, null
                    , "shou_sys_id = ? AND payment_state = ?"
                    , new String[]{String.valueOf(shouSysId), String.valueOf(paymentState)}
                    , "purchase_time desc"
            );

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ShouCashPayment payment = new ShouCashPayment(cursor);
                    results.add(payment);
                }
                cursor.close();
            }
        }

        return results;
    }


    /**
     * 更新 充值item的状态
     */
    public static int updatePaymentState(Context context
            , Purchase shouCash
            , int paymentState
            , String shouSysId) {
        // Only a move to the consumed state first checks that a row exists; for any other state
        // the update below runs alone and changes nothing if no row has this order id.
        if (paymentState == ShouCashPayment.SHOUCASHPAYMENT_STATE_CONSUMED) {
            // 0 未消费， 1已消费(on Shou System)
            // 充值已消费的状态
            if (context != null) {
                // Only unconsumed rows count here, so an order whose row is already consumed or
                // validated also leads to an insert attempt. A null cursor skips the insert
                // entirely.
                Cursor cursor = context.getContentResolver().query(CONTENT_URI, null
                        , "order_id = ? AND payment_state = ?"
                        , new String[]{String.valueOf(shouCash.getOrderId()),
                                String.valueOf(ShouCashPayment.SHOUCASHPAYMENT_STATE_UNCONSUME)}
                        , "purchase_time desc"
                );
                // 在充值-已消费的 逻辑下（区别于已验证状态），如果本地数据库已经被清空，先把对应本item插入表里
                if (cursor != null && cursor.getCount() == 0) {
                    cursor.close();
                    Log.d(TAG, "this item is not exists ,create it!  db has deleted");
                    insertPayment(context
                            , ShouCashPayment.initConvertToShouCashPayment(shouCash, shouSysId)
                    );
                } else if (cursor != null) {
                    cursor.close();
                }
            }

        }

        // Updates payment_state on every row with this order id and returns how many changed, or 0
        // without a context. For example, consuming an order that has one unconsumed row inserts
        // nothing, moves that row from 0 to 1 and returns 1.
        ContentValues values = new ContentValues();
        values.put("payment_state", paymentState);
        return context != null ?
                context.getContentResolver().update(CONTENT_URI, values
                        , "order_id = ?"
                        , new String[]{String.valueOf(shouCash.getOrderId())})

                : 0;
    }


}
