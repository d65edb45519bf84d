/*
 * Reconciles in-app billing purchases of a virtual currency with the account server. A start
 * command carrying the "check" extra posts two messages to a background handler thread: the first
 * sets up billing if needed and queries the inventory for the known SKUs, and the second resubmits
 * locally stored payments still at state 1. Each owned purchase is consumed, recorded locally as
 * state 1, then posted to the account API and marked state 2 when the server reports success. The
 * billing helper, the loaded user and the SKU list are created in onCreate and shared by every
 * step; onDestroy disposes the helper, after which listener callbacks return early.
 */
package com.zenmelix.shou.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Payment;
import com.zenmelix.shou.api.model.PurchaseWrapper;
import com.zenmelix.shou.api.model.ShouCash;
import com.zenmelix.shou.api.model.ShouCashPayment;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.provider.ShouCashPaymentProvider;

import io.vec.util.StringDecoder;
import io.vec.util.billing.IabHelper;
import io.vec.util.billing.IabResult;
import io.vec.util.billing.Inventory;
import io.vec.util.billing.OnConsumeFinishedListener;
import io.vec.util.billing.OnIabSetupFinishedListener;
import io.vec.util.billing.Purchase;
import io.vec.util.billing.QueryInventoryFinishedListener;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class ShouCashService extends Service {
    final static String TAG = ShouCashService.class.getName();

    /**
     * Looper of the background HandlerThread started in onCreate; the handler below runs on it.
     */
    private volatile Looper looper;
    private volatile ShouCashHandler handler;
    IabHelper iabHelper;
    AccountAPI accountAPI;
    private UserAPI userAPI;
    User user;

    /**
     * Stays null until onCreate fills it; the inventory query and purchaseListener both read it.
     */
    List<String> skuIdList = null;

    /**
     * Holds only the most recent payment request, because each submitPayment replaces it;
     * onDestroy unsubscribes that one.
     */
    private Subscription subscription = Subscriptions.empty();

    private IBinder binder = new ShouCashBinder(this);

    QueryInventoryFinishedListener purchaseListener = new QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query ends the flow, so nothing is consumed or submitted on this pass.
            if (result.isFailure()) {
                Log.d(TAG, "result error  " + result.getMessage());
                return;
            }

            // Looks up each known SKU in the returned inventory; a SKU with no owned purchase
            // yields null and is skipped.
            for (int i = 0; i < skuIdList.size(); i++) {
                Purchase purchase = inventory.getPurchase(skuIdList.get(i));
                if (purchase != null)
                    iabHelper.consumeAsync(purchase, consumeListener);
            }
        }
    };

    OnConsumeFinishedListener consumeListener = new OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // The helper is nulled in onDestroy, and with no loaded account there is no user id to
            // record the payment under, so both cases stop here.
            if (iabHelper == null || user == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                // Records the consumed purchase locally as state 1 before sending it, so
                // consumePayments can resend it if the server call does not reach state 2.
                ShouCashPaymentProvider.updatePaymentState(ShouCashService.this, purchase, 1, user.id);
                submitPayment(purchase);
            } else {
                Log.d(TAG, "Error while consuming: " + result);
                ShouApplication.trackBillingResult(ShouCashService.this, result);
            }

            Log.d(TAG, "End consumption flow.");
        }
    };
    OnIabSetupFinishedListener setupListener = new OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            if (!result.isSuccess()) {
                Log.d(TAG, "Problem setting up In-app Billing: " + result);
                return;
            }

            // Setup completes asynchronously, so the service may already have been destroyed by
            // the time it reports success.
            if (iabHelper == null)
                return;

            queryInventory();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread("ShouCashService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        handler = new ShouCashHandler(this, this, looper);

        accountAPI = new AccountAPI(this);
        userAPI = new UserAPI(this);
        user = userAPI.getAccount();

        skuIdList = ShouCash.initSkuIdList();

        // The helper is only constructed here; checkInventory starts its setup on first use.
        iabHelper = new IabHelper(this, StringDecoder.decode("", 137));
    }

    private void submitPayment(final Purchase receipt) {
        PurchaseWrapper wrapper = new PurchaseWrapper();
        wrapper.receipt = receipt;
        wrapper.type = "android";
        // The request runs on the IO scheduler and its result is delivered on the main thread.
        subscription = accountAPI.payment(wrapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Payment>() {
                    @Override
                    public void call(Payment payment) {
                        onPaymentResult(payment);
                    }

                    public void onPaymentResult(Payment payment) {
                        // Only a true status from the server promotes the local record to state 2;
                        // a false status leaves it at state 1 for a later retry.
                        if (payment.status) {
                            if (user != null) {
                                ShouCashPaymentProvider.updatePaymentState(ShouCashService.this, receipt, 2, user.id);
                                ShouApplication.logEvent(ShouCashService.this, "User pay", "Charge", "Charge success");
                            }
                        } else
                            ShouApplication.logEvent(ShouCashService.this, "User pay", "Charge", "Charge  error Shou.TV server error");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable e) {
                        AccountAPI.handlerError(e, ShouCashService.this);
                    }
                });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Work is queued only when Play services report SUCCESS, the intent is non-null and its
        // "shoucash" extra equals "check"; any other start does nothing.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if (intent != null) {
                if (TextUtils.equals(intent.getStringExtra("shoucash"), "check")) {
                    // Message 0 (inventory check) is queued before message 1 (resubmission), so
                    // both run in that order on the background thread.
                    handler.sendEmptyMessage(0);
                    handler.sendEmptyMessage(1);
                }
            }
        }
        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        subscription.unsubscribe();
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Maps message 0 to checkInventory and 1 to consumePayments; other values are ignored.
     */
    synchronized void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                checkInventory();
                break;
            case 1:
                consumePayments();
                break;
        }
    }

    private void checkInventory() {
        // Before setup completes, the query is deferred to setupListener, which calls
        // queryInventory once setup succeeds.
        if (iabHelper.isSetupDone())
            queryInventory();
        else
            iabHelper.startSetup(setupListener);
    }

    void queryInventory() {
        // Passing true asks for product details as well as owned purchases; results arrive in
        // purchaseListener.
        iabHelper.queryInventoryAsync(true, skuIdList, purchaseListener);
    }

    private void consumePayments() {
        if (user == null) return;

        // Loads this user's payments still at state 1, that is, consumed but not confirmed by the
        // server.
        List<ShouCashPayment> shouCashPayments = ShouCashPaymentProvider.queryPayments(ShouCashService.this, user.id, 1);
        List<Purchase> purchases = toPurchases(shouCashPayments);
        for (Purchase purchase : purchases) {
            submitPayment(purchase);
        }
    }

    private List<Purchase> toPurchases(List<ShouCashPayment> shouCashPayments) {
        // Null or empty input yields an empty list, so consumePayments submits nothing; for two
        // stored rows it returns two Purchase objects with their fields copied one to one.
        List<Purchase> purchases = null;
        if (shouCashPayments == null || shouCashPayments.size() == 0)
            purchases = new ArrayList<>();
        else {
            purchases = new ArrayList<Purchase>();
            for (ShouCashPayment payment : shouCashPayments) {
                Purchase purchase = new Purchase();
                purchase.setOrderId(payment.orderId);
                purchase.setPackageName(payment.packageName);
                purchase.setProductId(payment.productId);
                purchase.setPurchaseTime(payment.purchaseTime);
                purchase.setPurchaseState(payment.purchaseState);
                purchase.setDeveloperPayload(payment.developerPayload);
                purchase.setToken(payment.purchaseToken);
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ShouCashService.class);
        // This extra is the one onStartCommand checks before queuing any work.
        intent.putExtra("shoucash", "check");
        context.startService(intent);
    }
}
