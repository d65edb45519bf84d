// Stand-in for the Play in-app billing helper library (io.vec.util.billing): callback of IabHelper.consumeAsync.
package io.vec.util.billing;

public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
}
