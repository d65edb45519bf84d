package com.zenmelix.shou;

import com.zenmelix.shou.api.UserAPI;

import rx.functions.Action1;

class BroadcastActivity$3 implements Action1 {
    final BroadcastActivity this$0;

    BroadcastActivity$3(BroadcastActivity activity) {
        this.this$0 = activity;
    }

    public void handleError(Throwable throwable) {
        // Dismissing also finishes the activity through the dismiss listener.
        if (this.this$0.progressDialog != null) {
            this.this$0.progressDialog.dismiss();
        }
        UserAPI.handlerError(throwable, this.this$0);
    }

    @Override
    public void call(Object object) {
        handleError((Throwable) object);
    }
}
