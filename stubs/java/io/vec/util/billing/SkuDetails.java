// Stand-in for the Play in-app billing helper library (io.vec.util.billing): one product's details, kept as
// the store's raw SKU JSON (productId, type, price, price_amount_micros, price_currency_code, title, description).
package io.vec.util.billing;

public class SkuDetails {
    private final String json;

    public SkuDetails(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
