// Stand-in for the Play in-app billing helper library (io.vec.util.billing): the product details and the
// owned (not yet consumed) purchases found by one inventory query, by SKU.
package io.vec.util.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<>();
    final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** The owned purchase of this SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
