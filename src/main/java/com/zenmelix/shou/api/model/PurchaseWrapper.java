/*
 * Pairs a type string with a billing Purchase receipt, both as public fields.
 */
package com.zenmelix.shou.api.model;

import io.vec.util.billing.Purchase;

/**
 * Shou服务器针对Shou的充值callback wrapper类
 */
public class PurchaseWrapper {
    public String type;
    public Purchase receipt;
}
