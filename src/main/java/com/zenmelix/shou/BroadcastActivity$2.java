package com.zenmelix.shou;

import android.text.TextUtils;

import com.zenmelix.shou.api.model.Server;
import com.zenmelix.shou.service.ScreenWorkerService;

import io.vec.util.DeviceUtils;

import rx.functions.Action1;

class BroadcastActivity$2 implements Action1 {
    final BroadcastActivity this$0;

    BroadcastActivity$2(BroadcastActivity activity) {
        this.this$0 = activity;
    }

    public void handleServer(Server server) {
        // With no usable address, dismissing the dialog ends the activity through
        // BroadcastActivity$4.
        if (server == null || TextUtils.isEmpty(server.address)) {
            if (this.this$0.progressDialog != null) {
                this.this$0.progressDialog.dismiss();
            }
            return;
        }
        // The title and app parts begin with "&", so the parts before them must already open the
        // query string.
        String url = server.address + DeviceUtils.toQueryString(this.this$0) + Settings.buildQueryString(this.this$0) + this.this$0.getTitleParam() + this.this$0.getAppParams();
        // Assumes a signed-in account. getAccount() must be non-null.
        ScreenWorkerService.startLiveStream(this.this$0, this.this$0.userAPI.getAccount().username, url);
    }

    @Override
    public void call(Object object) {
        handleServer((Server) object);
    }
}
