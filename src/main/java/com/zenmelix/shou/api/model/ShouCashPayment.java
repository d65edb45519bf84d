/*
 * Records one cash top-up purchase as a local database row. It keeps the purchase's order,
 * package, product, time, state, payload and token, plus shouSysId, the time the record was stored
 * and a local consumption state. initConvertToShouCashPayment builds a fresh record from a billing
 * Purchase, ready for insertion, and the Cursor constructor rebuilds one from a stored row using
 * the same column names the provider writes. paymentState moves among 0 (unconsumed), 1 (consumed
 * on the Shou side) and 2 (validated).
 */
package com.zenmelix.shou.api.model;

import android.database.Cursor;
import android.util.Log;

import io.vec.util.billing.Purchase;

import java.util.Date;

/**
 * Shou应用 充值item的model数据
 */
public class ShouCashPayment {


    /**
     * 充值item的对应  数据库内的 _id
     */
    public long id;
    /**
     * 充值item的对应  orderid
     */
    public String orderId;
    /**
     * 充值item的对应  packageName
     */
    public String packageName;
    /**
     * 充值item的对应  productId
     */
    public String productId;
    /**
     * 充值item的对应  purchaseTime
     */
    public long purchaseTime;
    /**
     * 充值item的对应  purchaseState
     */
    public int purchaseState;
    /**
     * 充值item的对应  developerPayload
     */
    public String developerPayload;
    /**
     * 充值item的对应  purchaseToken
     */
    public String purchaseToken;
    /**
     * 充值item的对应  shouSysId
     */
    public String shouSysId;
    /**
     * 记录被加入到数据库的时间
     */
    public long addDatabaseTime;

    /**
     * 充值item  在Shou系统内的 消耗状态
     */
    public int paymentState;


    /**
     * 0 未消费， 1已消费(on Shou System)，2 已经被Google Validate
     */
    public static final int SHOUCASHPAYMENT_STATE_UNCONSUME = 0;
    /**
     * These numbers are what gets stored in the payment_state column and compared in provider
     * queries, so changing them would misread rows that are already stored.
     */
    public static final int SHOUCASHPAYMENT_STATE_CONSUMED = 1;
    public static final int SHOUCASHPAYMENT_STATE_VALIDATED = 2;

    @Override
    public String toString() {
        return "ShouCashPayment{" +
                "id=" + id +
                ", orderId='" + orderId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", productId='" + productId + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseState=" + purchaseState +
                ", developerPayload='" + developerPayload + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", shouSysId='" + shouSysId + '\'' +
                ", addDatabaseTime=" + addDatabaseTime +
                ", sysPaymentState=" + paymentState +
                '}';
    }


    /**
     * 初始化生成ShouCashPayment对象
     */
    public static ShouCashPayment initConvertToShouCashPayment(Purchase purchase
            , String shouSysId
    ) {
        ShouCashPayment shouCashPayment = new ShouCashPayment();
        // Copies each field from the Purchase; a null purchase throws NullPointerException here,
        // before anything is returned.
        shouCashPayment.orderId = purchase.getOrderId();
        shouCashPayment.packageName = purchase.getPackageName();
        shouCashPayment.productId = purchase.getProductId();
        shouCashPayment.purchaseTime = purchase.getPurchaseTime();

        shouCashPayment.purchaseState = purchase.getPurchaseState();
        shouCashPayment.developerPayload = purchase.getDeveloperPayload();
        shouCashPayment.purchaseToken = purchase.getPurchaseToken();
        shouCashPayment.shouSysId = shouSysId;

        // Stamps the current wall-clock time in milliseconds, kept apart from purchaseTime, which
        // comes from the Purchase.
        shouCashPayment.addDatabaseTime = new Date().getTime();
        // A new record always starts unconsumed, whatever the Purchase reports; the store's own
        // state stays separately in purchaseState.
        shouCashPayment.paymentState = SHOUCASHPAYMENT_STATE_UNCONSUME;

        return shouCashPayment;
    }


    public ShouCashPayment() {
    }


    /**
     * Sets every field, including the database id, in the order the fields are declared.
     */
    public ShouCashPayment(
            long id
            , String orderId
            , String packageName
            , String productId
            , long purchaseTime
            , int purchaseState
            , String developerPayload
            , String purchaseToken
            , String shouSysId
            , long addDatabaseTime
            , int paymentState
    ) {
        this.id = id;
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
        this.purchaseToken = purchaseToken;
        this.shouSysId = shouSysId;
        this.addDatabaseTime = addDatabaseTime;
        this.paymentState = paymentState;
    }


    /**
     * 根据数据库查询 创建 ShouCashPayment对象
     */
    public ShouCashPayment(
            Cursor cursor
    ) {
        // The cursor must sit on a row and contain all eleven columns, since each one is looked up
        // by name.
        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.orderId = cursor.getString(cursor.getColumnIndex("order_id"));
        this.packageName = cursor.getString(cursor.getColumnIndex("package_name"));
        this.productId = cursor.getString(cursor.getColumnIndex("product_id"));
        this.purchaseTime = cursor.getLong(cursor.getColumnIndex("purchase_time"));
        this.purchaseState = cursor.getInt(cursor.getColumnIndex("purchase_state"));
        this.developerPayload = cursor.getString(cursor.getColumnIndex("developer_payload"));
        this.purchaseToken = cursor.getString(cursor.getColumnIndex("purchase_token"));
        this.shouSysId = cursor.getString(cursor.getColumnIndex("shou_sys_id"));
        this.addDatabaseTime = cursor.getLong(cursor.getColumnIndex("add_database_time"));
        this.paymentState = cursor.getInt(cursor.getColumnIndex("payment_state"));

        // Logs every record built from a row at debug level.
        Log.d("ShouCashPayment", this.toString());
    }


}
