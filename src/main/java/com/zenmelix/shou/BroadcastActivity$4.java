package com.zenmelix.shou;

import android.content.DialogInterface;

class BroadcastActivity$4 implements DialogInterface.OnDismissListener {
    final BroadcastActivity this$0;

    BroadcastActivity$4(BroadcastActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Every dismissal finishes the activity, including the one made in onDestroy.
        this.this$0.finish();
    }
}
