package com.zenmelix.shou;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenmelix.shou.api.ServerAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.base.BaseActivity;

import io.vec.util.NetworkUtils;
import io.vec.util.ToastUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.subscriptions.Subscriptions;

public class BroadcastActivity extends BaseActivity {
    ProgressDialog progressDialog;

    private SharedPreferences packagePreferences;
    private boolean receiverRegistered;
    private BroadcastReceiver statusReceiver = new BroadcastActivity$1(this);

    private ServerAPI serverAPI = null;
    UserAPI userAPI = null;

    /**
     * Non-null from the start so onDestroy can call it even when no request was made, for example
     * when offline.
     */
    private Subscription subscription = Subscriptions.empty();

    private SharedPreferences titlePreferences;

    private void showProgress(int message) {
        progressDialog = new ProgressDialog(this);
        // Not cancelable. Any dismissal finishes the activity through BroadcastActivity$4.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(message));
        progressDialog.setOnDismissListener(new BroadcastActivity$4(this));
        progressDialog.show();
    }

    private void startBroadcast() {
        if (NetworkUtils.isOffline(this)) {
            ToastUtils.showToast(this, 0, getString(R.string.network_error), 1);
            // When offline, no receiver is registered and no request is made.
            finish();
        } else {
            String region = Settings.getServerRegion(this);
            // An unset region is requested as "auto".
            if (TextUtils.isEmpty(region)) {
                region = "auto";
            }

            ShouApplication.logEvent(this, "Content saving sharing", "Broadcast", region);

            // Guarded because onDestroy unregisters only when this flag is set. Unregistering a
            // receiver that was never registered throws.
            if (!receiverRegistered) {
                registerReceiver(statusReceiver, new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED"));
                receiverRegistered = true;
            }

            subscription = AppObservable.bindActivity(this, serverAPI.getServerAddress(region))
                    .subscribe(new BroadcastActivity$2(this), new BroadcastActivity$3(this));
        }
    }

    final String getTitleParam() {
        String title = titlePreferences.getString("TITLE", "");
        // Returns "" when no title is stored.
        return !TextUtils.isEmpty(title) ? "&title=" + Uri.encode(title) : title;
    }

    final String getAppParams() {
        String packageName = packagePreferences.getString("preference_key_package_name", "");
        String appLabel = packagePreferences.getString("preference_key_label", "");
        // Both the package name and the label are required. Only the label is URI-encoded.
        return !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appLabel) ? "&app_package_name=" + packageName + "&app_label=" + Uri.encode(appLabel) : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is shown before anything can fail, so every exit path can end by dismissing
        // it.
        showProgress(R.string.text_establishing);
        packagePreferences = getSharedPreferences("games", 0);
        titlePreferences = getSharedPreferences("native_daemon", 0);

        serverAPI = new ServerAPI(this);
        userAPI = new UserAPI(this);

        // Preferences and APIs must exist first, because the result callbacks read them.
        startBroadcast();
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Unsubscribes so no result arrives after the activity is gone.
        subscription.unsubscribe();

        super.onDestroy();

    }
}
