/*
 * Starts a live broadcast behind a non-cancelable progress dialog and finishes once that dialog is
 * dismissed. onCreate shows the dialog, opens two preference files and the API objects, then asks
 * ServerAPI for a server address for the stored region. On success the address is joined with
 * device, settings, title and app query parameters and passed to ScreenWorkerService; on an error
 * or an empty address the dialog is dismissed. A receiver for worker status broadcasts dismisses
 * the dialog on certain statuses. Apart from the offline path, which finishes directly, the
 * dialog's dismiss listener is what ends the activity.
 */
package com.zenmelix.shou;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenmelix.shou.api.ServerAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Server;
import com.zenmelix.shou.base.BaseActivity;
import com.zenmelix.shou.service.ScreenWorkerService;

import io.vec.util.DeviceUtils;
import io.vec.util.NetworkUtils;
import io.vec.util.ToastUtils;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class BroadcastActivity extends BaseActivity {
    /**
     * Read by the receiver and by both Rx actions, each of which dismisses it to end the activity.
     */
    ProgressDialog progressDialog;

    private SharedPreferences packagePreferences;
    private boolean receiverRegistered;
    /**
     * Registered at most once, guarded by receiverRegistered; onDestroy unregisters it only when
     * that flag is set.
     */
    private BroadcastReceiver statusReceiver = new StatusReceiver(this);

    private ServerAPI serverAPI = null;
    UserAPI userAPI = null;

    /**
     * Starts as an empty subscription, so onDestroy can unsubscribe even when startBroadcast took
     * the offline path.
     */
    private Subscription subscription = Subscriptions.empty();

    private SharedPreferences titlePreferences;

    private void showProgress(int message) {
        progressDialog = new ProgressDialog(this);
        // Not cancelable. Any dismissal finishes the activity through FinishOnDismissListener.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(message));
        progressDialog.setOnDismissListener(new FinishOnDismissListener(this));
        progressDialog.show();
    }

    private void startBroadcast() {
        // When offline, a toast is shown and the activity finishes, with no receiver registered
        // and no server request made.
        if (NetworkUtils.isOffline(this)) {
            ToastUtils.showToast(this, 0, getString(R.string.network_error), 1);
            finish();
        } else {
            String region = Settings.getServerRegion(this);
            // An empty stored region is sent as "auto".
            if (TextUtils.isEmpty(region)) {
                region = "auto";
            }

            ShouApplication.logEvent(this, "Content saving sharing", "Broadcast", region);

            if (!receiverRegistered) {
                registerReceiver(statusReceiver, new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED"));
                receiverRegistered = true;
            }

            // bindActivity delivers the result on the main thread, where both actions touch the
            // dialog; the first action handles the server, the second any error.
            subscription = AppObservable.bindActivity(this, serverAPI.getServerAddress(region))
                    .subscribe(new StartLiveStreamAction(this), new ServerErrorAction(this));
        }
    }

    final String getTitleParam() {
        String title = titlePreferences.getString("TITLE", "");
        // A stored title "My game" yields "&title=My%20game"; an empty title returns the empty
        // string itself.
        return !TextUtils.isEmpty(title) ? "&title=" + Uri.encode(title) : title;
    }

    final String getAppParams() {
        String packageName = packagePreferences.getString("preference_key_package_name", "");
        String appLabel = packagePreferences.getString("preference_key_label", "");
        // Both the package name and the label must be present. Package "a.b" with label "X Y"
        // gives "&app_package_name=a.b&app_label=X%20Y"; only the label is encoded.
        return !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(appLabel) ? "&app_package_name=" + packageName + "&app_label=" + Uri.encode(appLabel) : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is shown before startBroadcast, so the server and status paths always have a
        // dialog to dismiss.
        showProgress(R.string.text_establishing);
        packagePreferences = getSharedPreferences("games", 0);
        titlePreferences = getSharedPreferences("native_daemon", 0);

        serverAPI = new ServerAPI(this);
        userAPI = new UserAPI(this);

        startBroadcast();
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the flag.
        if (receiverRegistered) {
            unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }

        if (progressDialog != null) {
            // Dismissing here also runs FinishOnDismissListener.
            progressDialog.dismiss();
        }

        // Drops a pending server request, so its actions do not run after destroy.
        subscription.unsubscribe();

        super.onDestroy();

    }

    /**
     * Worker status: once the broadcast has started (2) or failed to (4, 5), the progress dialog
     * goes away, and its dismiss listener (FinishOnDismissListener) finishes the activity.
     */
    static class StatusReceiver extends BroadcastReceiver {
        final BroadcastActivity activity;

        StatusReceiver(BroadcastActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            // Any other status is ignored, including the default 0 when the extra is missing.
            if (status == 2 || status == 4 || status == 5) {
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
            }
        }
    }

    static class StartLiveStreamAction implements Action1 {
        final BroadcastActivity activity;

        StartLiveStreamAction(BroadcastActivity activity) {
            this.activity = activity;
        }

        public void handleServer(Server server) {
            // With no usable address, dismissing the dialog ends the activity through
            // FinishOnDismissListener.
            if (server == null || TextUtils.isEmpty(server.address)) {
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
                return;
            }
            // The parts are appended in this fixed order after the address; the title and app
            // parts each start with "&" and are empty when unset.
            String url = server.address + DeviceUtils.toQueryString(activity) + Settings.buildQueryString(activity) + activity.getTitleParam() + activity.getAppParams();
            // The dialog stays up after this; StatusReceiver dismisses it later when the worker
            // reports one of its statuses.
            ScreenWorkerService.startLiveStream(activity, activity.userAPI.getAccount().username, url);
        }

        @Override
        public void call(Object object) {
            // Action1 is used raw here, so the value is cast; this action expects a Server.
            handleServer((Server) object);
        }
    }

    static class ServerErrorAction implements Action1 {
        final BroadcastActivity activity;

        ServerErrorAction(BroadcastActivity activity) {
            this.activity = activity;
        }

        public void handleError(Throwable throwable) {
            // The dialog is dismissed before the error is reported, which finishes the activity
            // through the dismiss listener.
            if (activity.progressDialog != null) {
                activity.progressDialog.dismiss();
            }
            UserAPI.handlerError(throwable, activity);
        }

        @Override
        public void call(Object object) {
            // The error action expects a Throwable, so the raw value is cast.
            handleError((Throwable) object);
        }
    }

    static class FinishOnDismissListener implements DialogInterface.OnDismissListener {
        final BroadcastActivity activity;

        FinishOnDismissListener(BroadcastActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Every dismissal ends up here: from the receiver, from either action, or from
            // onDestroy.
            activity.finish();
        }
    }
}
