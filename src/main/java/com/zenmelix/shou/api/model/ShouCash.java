/*
 * Describes one purchasable cash product: its id, type, price text, price in micros, currency
 * code, title and description, all kept as strings. A static list, built once when the class
 * loads, holds the eight known product ids and is handed out by initSkuIdList. Instances cross
 * Android Parcels: writeToParcel writes the seven fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 操纵ShouCash 的model
 */
public class ShouCash implements Parcelable {


    public static final String SKU_CASH_1 = "shoucash1";
    public static final String SKU_CASH_2 = "shoucash2";
    public static final String SKU_CASH_5 = "shoucash5";
    public static final String SKU_CASH_10 = "shoucash10";
    public static final String SKU_CASH_20 = "shoucash20";
    public static final String SKU_CASH_35 = "shoucash35";
    public static final String SKU_CASH_50 = "shoucash50";
    public static final String SKU_CASH_100 = "shoucash100";


    /**
     * 商品id
     */
    public String productId;

    /**
     * 商品类型
     */
    public String type;

    /**
     * 商品价格
     */
    public String price;

    /**
     * 商品价格的真正码值
     */
    public String price_amount_micros;

    /**
     * 商品价格的货币类型
     */
    public String price_currency_code;

    /**
     * 商品的大标题
     */
    public String title;

    /**
     * 商品详细内容
     */
    public String description;


    /**
     * Shou可享受的商品Id列表
     */
    public static List<String> mSkuProductIdList = null;

    /**
     * Returns the shared list itself, not a copy, so any change a caller makes is seen by every
     * later caller. It returns null only when the list is null or empty, which after static setup
     * can happen only if code elsewhere clears or replaces the public field.
     */
    public static List<String> initSkuIdList() {
        if (mSkuProductIdList == null || mSkuProductIdList.size() == 0) {
            return null;
        }

        return mSkuProductIdList;
    }


    static {
        // Ids go in ascending amount order, so index 0 is shoucash1 and index 7 is shoucash100.
        mSkuProductIdList = new ArrayList<>();
        mSkuProductIdList.add(SKU_CASH_1);
        mSkuProductIdList.add(SKU_CASH_2);
        mSkuProductIdList.add(SKU_CASH_5);
        mSkuProductIdList.add(SKU_CASH_10);
        mSkuProductIdList.add(SKU_CASH_20);
        mSkuProductIdList.add(SKU_CASH_35);
        mSkuProductIdList.add(SKU_CASH_50);
        mSkuProductIdList.add(SKU_CASH_100);


    }

    @Override
    public String toString() {
        return "ShouCash{" +
                "productId='" + productId + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", price_amount_micros='" + price_amount_micros + '\'' +
                ", price_currency_code='" + price_currency_code + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    public ShouCash() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value into the wrong field.
     */
    protected ShouCash(Parcel in) {
        productId = in.readString();
        type = in.readString();
        price = in.readString();
        price_amount_micros = in.readString();
        price_currency_code = in.readString();
        title = in.readString();
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(type);
        dest.writeString(price);
        dest.writeString(price_amount_micros);
        dest.writeString(price_currency_code);
        dest.writeString(title);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<ShouCash> CREATOR = new Parcelable.Creator<ShouCash>() {
        @Override
        public ShouCash createFromParcel(Parcel in) {
            return new ShouCash(in);
        }

        @Override
        public ShouCash[] newArray(int size) {
            return new ShouCash[size];
        }
    };

}
