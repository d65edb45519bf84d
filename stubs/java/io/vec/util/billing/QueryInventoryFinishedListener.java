// Stand-in for the Play in-app billing helper library (io.vec.util.billing): callback of IabHelper.queryInventoryAsync.
package io.vec.util.billing;

public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
}
