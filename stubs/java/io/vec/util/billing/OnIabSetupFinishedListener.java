// Stand-in for the Play in-app billing helper library (io.vec.util.billing): callback of IabHelper.startSetup.
package io.vec.util.billing;

public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
}
