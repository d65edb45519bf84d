package com.zenmelix.shou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Worker status: once the broadcast has started (2) or failed to (4, 5), the progress dialog goes
 * away, and its dismiss listener (BroadcastActivity$4) finishes the activity.
 */
class BroadcastActivity$1 extends BroadcastReceiver {
    final BroadcastActivity this$0;

    BroadcastActivity$1(BroadcastActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra("status", 0);
        if (status == 2 || status == 4 || status == 5) {
            if (this.this$0.progressDialog != null) {
                this.this$0.progressDialog.dismiss();
            }
        }
    }
}
