/*
 * Holds the result of spending cash on the server: a cash value and a status code, where 0 means
 * success, 1 a shortage and 2 an error.
 */
package com.zenmelix.shou.api.model;

public class ShouCashConsume {

    /**
     * ShouCash消耗的返回状态code
     */
    public static final int SHOUCASH_CONSUME_CODE_SUCCESS = 0;
    public static final int SHOUCASH_CONSUME_CODE_SHORTAGE = 1;
    public static final int SHOUCASH_CONSUME_CODE_ERROR = 2;


    /**
     * ShouCash对应的shou cash值
     */
    public int shoucash;

    /**
     * Shou后台服务器消费ShouCash时，
     * 0（成功消耗）1（表示shecash不足），2（出现错误）
     */
    public int code;
}
