// Stand-in for the Play in-app billing helper library (io.vec.util.billing, IabHelper). There is no Play Store
// here: this class plays the store's part in memory for the app's 8 "shoucashN" products. Setup succeeds
// without a key, queries return Play-shaped SKU JSON and the purchases still owned, and a purchase answers
// unpaid (USER_CANCELED) unless a test has called setPaidForTesting(true); then it returns an owned purchase
// that consumeAsync uses up. Every callback is posted to the Looper of the thread that made the call.
// The store keeps every purchase it sold: a server checks a receipt against them with isSold.
package io.vec.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** The store's catalogue: product id and the amount of cash it holds. */
    private static final String[] CATALOGUE = {"shoucash1", "shoucash2", "shoucash5", "shoucash10",
            "shoucash20", "shoucash35", "shoucash50", "shoucash100"};

    /** Purchases made and not yet consumed, by SKU; shared like the store on a device. */
    private static final Map<String, Purchase> owned = new HashMap<>();

    /** Every purchase the store sold, by order id. */
    private static final Map<String, Purchase> sold = new HashMap<>();

    private static volatile boolean paid;

    private final Context context;
    private boolean setupDone;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Makes later purchases answer paid (true) or unpaid (false, the default). Only tests call this. */
    public static void setPaidForTesting(boolean answerPaid) {
        paid = answerPaid;
    }

    /** The store's answer to a server checking a receipt: did it sell this order of this product with this token? */
    public static boolean isSold(String orderId, String sku, String purchaseToken) {
        synchronized (owned) {
            Purchase purchase = sold.get(orderId);
            return purchase != null && purchase.getSku().equals(sku)
                    && purchase.getPurchaseToken().equals(purchaseToken);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (owned) {
            inventory.purchaseMap.putAll(owned);
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                int amount = amountOf(sku);
                if (amount > 0) inventory.skuMap.put(sku, new SkuDetails(skuJson(sku, amount)));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        final IabResult result;
        Purchase purchase = null;
        synchronized (owned) {
            if (amountOf(sku) == 0) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku);
            } else if (owned.containsKey(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku);
            } else if (!paid) {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
            } else {
                purchase = new Purchase();
                purchase.setOrderId("GPA." + UUID.randomUUID());
                purchase.setPackageName(context.getPackageName());
                purchase.setProductId(sku);
                purchase.setPurchaseTime(System.currentTimeMillis());
                purchase.setPurchaseState(0);
                purchase.setDeveloperPayload(extraData);
                purchase.setToken(UUID.randomUUID().toString());
                owned.put(sku, purchase);
                sold.put(purchase.getOrderId(), purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            }
        }
        final Purchase bought = purchase;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, bought);
            }
        });
    }

    /**
     * No store screen is shown for a purchase (launchPurchaseFlow answers at once), so no activity
     * result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result;
        synchronized (owned) {
            Purchase mine = owned.get(purchase.getSku());
            if (mine != null && mine.getPurchaseToken() != null
                    && mine.getPurchaseToken().equals(purchase.getPurchaseToken())) {
                owned.remove(purchase.getSku());
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
    }

    private void post(final Runnable callback) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) callback.run();
            }
        });
    }

    private static int amountOf(String sku) {
        for (String product : CATALOGUE) {
            if (product.equals(sku)) return Integer.parseInt(sku.substring("shoucash".length()));
        }
        return 0;
    }

    /** Play's SKU details record; a product of N cash costs N US dollars less one cent. */
    private static String skuJson(String sku, int amount) {
        long micros = amount * 1000000L - 10000L;
        return String.format(Locale.US, "{\"productId\":\"%s\",\"type\":\"inapp\",\"price\":\"$%.2f\","
                        + "\"price_amount_micros\":%d,\"price_currency_code\":\"USD\",\"title\":\"%d Cash\","
                        + "\"description\":\"%d cash to send as gifts\"}",
                sku, micros / 1000000.0, micros, amount, amount);
    }
}
