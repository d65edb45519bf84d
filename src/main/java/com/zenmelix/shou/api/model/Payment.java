/*
 * Carries a status flag with cash and cost amounts as plain public fields.
 */
package com.zenmelix.shou.api.model;

public class Payment {
    /**
     * 状态
     */
    public boolean status;

    public int cash;

    /**
     * 价格 cash
     */
    public int cost;
}
