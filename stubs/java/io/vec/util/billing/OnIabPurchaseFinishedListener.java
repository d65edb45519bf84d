// Stand-in for the Play in-app billing helper library (io.vec.util.billing): callback of IabHelper.launchPurchaseFlow.
package io.vec.util.billing;

public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
}
