/*
 * Shows a grid of in-app currency packs, either as a dialog or as plain content inside
 * ShouCashActivity, and runs the buy flow for a tapped pack. Billing setup success triggers an
 * inventory query, whose listener turns each found SKU detail into a ShouCash grid item. A tap
 * stores pendingProductId and launches the purchase. A matching result is saved locally, consumed,
 * then sent to the account server, with the local record set to state 1 after consumption and 2
 * after server confirmation. The async listeners share billingHelper, user and the view fields,
 * and re-check several for null.
 */
package com.zenmelix.shou;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Payment;
import com.zenmelix.shou.api.model.PurchaseWrapper;
import com.zenmelix.shou.api.model.ShouCash;
import com.zenmelix.shou.api.model.ShouCashPayment;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.provider.ShouCashPaymentProvider;

import io.vec.util.LogUtils;
import io.vec.util.StringDecoder;
import io.vec.util.ToastUtils;
import io.vec.util.billing.IabResult;
import io.vec.util.billing.Inventory;
import io.vec.util.billing.OnConsumeFinishedListener;
import io.vec.util.billing.OnIabPurchaseFinishedListener;
import io.vec.util.billing.OnIabSetupFinishedListener;
import io.vec.util.billing.Purchase;
import io.vec.util.billing.QueryInventoryFinishedListener;
import io.vec.util.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

/**
 * Acts as its own grid click listener; whether it sizes and dismisses itself as a dialog depends
 * on whether the hosting context is a ShouCashActivity.
 */
public class ShouCashFragment extends android.support.v4.app.DialogFragment implements AdapterView.OnItemClickListener {
    static String TAG = ShouCashFragment.class.getName();
    private AccountAPI accountApi;
    io.vec.util.billing.IabHelper billingHelper;
    Context context;
    ShouCashAdapter adapter;
    /**
     * Read from a dimension resource in onCreateView and applied to the dialog window in onResume.
     */
    private int dialogWidth;
    /**
     * Starts as an empty subscription so onDestroyView can unsubscribe even when no payment
     * request was ever made.
     */
    private Subscription subscription = Subscriptions.empty();
    User user;
    /**
     * The SKUs queried and the order they are shown in; the inventory listener walks this list,
     * not the inventory.
     */
    List<String> skuIds = new ArrayList<>();
    /**
     * Set on tap; the purchase listener ignores any result whose SKU differs from it.
     */
    String pendingProductId;
    @Bind(R.id.shoucash_grid_view) GridView gridView;
    @Bind(R.id.shoucash_grid_info) TextView shoucashInfo;
    @Bind(R.id.retry_btn) TextView retryView;
    @Bind(R.id.error_container ) View mErrorContainer;
    @Bind(R.id.content ) View mContent;
    @Bind(R.id.cash_progress ) View mCashLoading;
    static int[] moneyIconResIds = new int[]{
            R.drawable.ic_money_1,
            R.drawable.ic_money_2,
            R.drawable.ic_money_3,
            R.drawable.ic_money_4,
            R.drawable.ic_money_5,
            R.drawable.ic_money_6,
            R.drawable.ic_money_7,
            R.drawable.ic_money_8
    };

    public static ShouCashFragment newInstance() {
        return new ShouCashFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached hosting activity; later steps test its type to choose dialog or embedded
        // behaviour.
        context = getActivity();
        accountApi = new AccountAPI(context);
        UserAPI userAPI = new UserAPI(context);
        user = userAPI.getAccount();
        skuIds = ShouCash.initSkuIdList();
        billingHelper = new io.vec.util.billing.IabHelper(context, StringDecoder.decode("",137));

        // Setup is asynchronous; a failed setup only logs and never queries, so the grid stays
        // empty.
        billingHelper.startSetup(new OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    return;
                }

                // The fragment may be destroyed, which disposes and nulls billingHelper, before
                // setup finishes.
                if (billingHelper == null) return;
                queryInventory();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, responseCode, data)) {
            // not handled by the helper, so pass it on
            Log.d(TAG,"cleared the launch flow");
            super.onActivityResult(requestCode, responseCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Nulling the field after disposal lets the setup listener, retry button and consume
        // listener detect a torn-down fragment.
        if (billingHelper != null) billingHelper.dispose();
        billingHelper = null;
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before the dialog's content is set, so it is done
        // here on the new dialog before returning it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        // Only when shown as a dialog does the window get the fixed width from resources, with
        // height wrapping its content.
        if (context != null && !(context instanceof ShouCashActivity)) {
            getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending payment request so its callbacks stop touching views of the destroyed
        // layout.
        subscription.unsubscribe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_shoucash_list, container, false);
        // Fills the @Bind fields through the generated ViewBinder; they must be bound before any
        // listener below touches them.
        ButterKnife.bind(this, view);
        dialogWidth = getResources()
                .getDimensionPixelSize(R.dimen.fragment_dialog_shoucash_list_root_width);
        if (context != null) {
            // The info text is hidden when embedded in ShouCashActivity.
            if (context instanceof ShouCashActivity) {
                shoucashInfo.setVisibility(View.GONE);
            }
        }
        adapter = new ShouCashAdapter(this,context);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // Retry re-runs the inventory query, which hides the error container and shows the spinner
        // again.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (billingHelper == null) return;
                queryInventory();
            }
        });
        return view;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShouCash shouCash = (ShouCash)adapter.getItem(position);
        //TO Purchase
        if (!TextUtils.isEmpty(shouCash.productId) && user != null) {
            pendingProductId = shouCash.productId;
            startPurchase(pendingProductId, user.id);
        }
    }

    final void queryInventory() {
        // Shows the spinner and hides any earlier error before the async query; the inventory
        // listener hides the spinner on both outcomes.
        mCashLoading.setVisibility(View.VISIBLE);
        mErrorContainer.setVisibility(View.GONE);
        billingHelper.queryInventoryAsync(true, skuIds, inventoryListener);
    }

    io.vec.util.billing.QueryInventoryFinishedListener inventoryListener = new QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            //Check Iab error
            if (result.isFailure()) {
                Log.d(TAG, "result error  "+ result.getMessage());
                // On failure the error container with the retry button is shown instead of new
                // items.
                mCashLoading.setVisibility(View.GONE);
                mErrorContainer.setVisibility(View.VISIBLE);
                return;
            }
            //SKU detail data
            List<ShouCash> productDetails = new ArrayList<>();

            // Walks skuIds rather than the inventory, so grid order follows that list; with three
            // ids where the second has no details, two items are shown, first then third.
            for (int i = 0; i < skuIds.size(); i++) {
                SkuDetails skuDetails = inventory.getSkuDetails(skuIds.get(i));
                if (skuDetails != null) {
                    LogUtils.log(TAG,skuDetails.toString());
                    // Gson fills only ShouCash fields whose names match keys in the raw detail
                    // JSON, including the productId the tap handler needs.
                    ShouCash shouCash = new Gson().fromJson(skuDetails.getJson(), ShouCash.class);
                    // Create the shou cash
                    productDetails.add(shouCash);
                }
            }
            mCashLoading.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.GONE);
            mContent.setVisibility(View.VISIBLE);
            adapter.setItems(productDetails);
            adapter.notifyDataSetChanged();
        }
    };

    public void startPurchase(String productId ,String userId) {
        // Needs both an attached context and a live billing helper, otherwise the purchase is not
        // launched; the cast to Activity holds because the context came from getActivity.
        if (context != null && billingHelper != null) {
            billingHelper.launchPurchaseFlow((Activity) context, productId, 10001, purchaseFinishedListener,userId);
        }
    }

    io.vec.util.billing.OnIabPurchaseFinishedListener purchaseFinishedListener = new OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Spinner shows while the result is processed; the failure branch hides it again.
            mCashLoading.setVisibility(View.VISIBLE);
            if (result.isFailure()) {
                // Failure makes the dialog cancelable again, undoing the lock set on a successful
                // purchase.
                setCancelable(true);
                if (getDialog() != null) getDialog().setCanceledOnTouchOutside(true);
                ShouApplication.trackBillingResult(context,result);
                Log.d(TAG, "OnIabPurchaseFinishedListener error" + result.getMessage() + " response==" + result.getResponse());
                mCashLoading.setVisibility(View.GONE);
                ToastUtils.showToast(context, Toast.LENGTH_SHORT, getString(R.string.toast_msg_buy_shou_cash_status, getString(R.string.toast_msg_buy_shou_cash_status_value_error)), 0);

            } else if (purchase.getSku().equals(pendingProductId) && user != null) {
                if (getDialog() != null) getDialog().setCanceledOnTouchOutside(false);
                setCancelable(false);
                ShouCashPayment shouCashPayment = ShouCashPayment.initConvertToShouCashPayment(purchase, user.id);
                // The payment is stored locally before consumption, so a record exists even if
                // consumption or server verification later fails.
                ShouCashPaymentProvider.insertPayment(context, shouCashPayment);
                // We made the purchase.
                billingHelper.consumeAsync(purchase,consumeFinishedListener);
                // Purchase is complete
                // Consume the item and offer it for purchase again.
            }
        }
    };

    /**
     * Sends the consumed purchase to the account server, wrapped with its platform type, through
     * AppObservable.bindFragment; the subscription is kept in the field so onDestroyView can
     * cancel it.
     */
    final void verifyPurchase(Purchase receipt) {
        // Final copy so the result callback can update the stored payment for this receipt.
        final Purchase pen = receipt;
        PurchaseWrapper purchaseWrapper = new PurchaseWrapper();
        purchaseWrapper.receipt = receipt;
        purchaseWrapper.type ="android";
        subscription = AppObservable.bindFragment(this, accountApi.payment(purchaseWrapper))
                .subscribe(new Action1() {
                    //Payment Result DO
                    @Override
                    public void call(Object o) {
                        onPaymentResult((Payment) o);
                    }

                    public void onPaymentResult(Payment result) {
                        mCashLoading.setVisibility(View.GONE);
                        // A true status moves the record to state 2 and shows the cost and cash
                        // from the result; false only logs and toasts an error, leaving the record
                        // at state 1.
                        if (result.status) {
                            if (user != null) {
                                ShouCashPaymentProvider.updatePaymentState(context,pen, 2, user.id);
                                ShouApplication.logEvent(context,"User pay", "Charge", "Charge success");
                            }
                            String successMsg = String.format(getString(R.string.fragment_shou_cash_success_msg), result.cost, result.cash);
                            ToastUtils.showToast(context, Toast.LENGTH_SHORT, successMsg, 0);
                        } else {
                            String errorMsg = getString(R.string.toast_msg_buy_shou_cash_status_value_error);
                            ShouApplication.logEvent(context,"User pay", "Charge", "Charge  error Shou.TV server error");
                            ToastUtils.showToast(context, Toast.LENGTH_SHORT, getString(R.string.toast_msg_buy_shou_cash_status, errorMsg), 0);
                        }
                        // Runs on both outcomes; it only closes the fragment when it is shown as a
                        // dialog.
                        dismissDialog();
                    }
                }, new Action1() {
                    @Override
                    public void call(Object o) {
                        onPaymentError((Throwable) o);
                    }

                    public void onPaymentError(Throwable error) {
                        // The error path hides the spinner and toasts but does not dismiss, and
                        // the record stays at state 1.
                        mCashLoading.setVisibility(View.GONE);
                        ToastUtils.showToast(context, Toast.LENGTH_SHORT, getString(R.string.toast_msg_buy_shou_cash_status, getString(R.string.toast_msg_buy_shou_cash_status_value_error)), 0);
                        AccountAPI.handlerError(error, context);
                    }
                });
    }

    final void dismissDialog() {
        // Inside ShouCashActivity the fragment is page content rather than a dialog, so it stays.
        if (context != null && !(context instanceof ShouCashActivity)) {
            dismiss();
        }
    }

    OnConsumeFinishedListener consumeFinishedListener = new OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            // A destroyed fragment (helper nulled) or a missing user drops the result.
            if (billingHelper == null || user == null) return;
            if (result.isSuccess()) {
                // provision the in-app purchase to the user
                Log.d(TAG, "Consumption successful. Provisioning.");
                // State 1 is written after consumption succeeds and before verification, which may
                // then advance it to 2.
                ShouCashPaymentProvider.updatePaymentState(context,purchase, 1, user.id);
                verifyPurchase(purchase);
            }  else {
                // On consumption failure the locally saved payment is not advanced, and the
                // spinner is hidden.
                mCashLoading.setVisibility(View.GONE);
                ToastUtils.showToast(context, Toast.LENGTH_SHORT, getString(R.string.toast_msg_buy_shou_cash_status, getString(R.string.toast_msg_buy_shou_cash_status_value_error)), 0);
                ShouApplication.trackBillingResult(context, result);
                Log.d(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * Holds one grid cell's views; the constructor binds them through the generated holder binder,
     * so the cell layout must contain all three ids.
     */
    static class ViewHolder {

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        @Bind(R.id.shoucash_item_count)
        TextView shouCashCount;
        @Bind(R.id.shoucash_item_img)
        ImageView shouCashImageView;
        @Bind(R.id.shoucash_item_money)
        TextView shouCashMoney;
    }
}
