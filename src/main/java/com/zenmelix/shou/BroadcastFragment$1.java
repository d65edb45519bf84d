package com.zenmelix.shou;

import io.vec.ngl.ScreenCallback;

/**
 * Result of starting native capture. Only a capture started in the background (no media
 * projection) decides the next screen.
 */
class BroadcastFragment$1 implements ScreenCallback {
    final BroadcastFragment this$0;
    final boolean isBackground;

    BroadcastFragment$1(BroadcastFragment fragment, boolean isBackground) {
        this.this$0 = fragment;
        this.isBackground = isBackground;
    }

    @Override
    public void onSuccess() {
        if (isBackground) {
            this$0.showStreamingOrLive();
        }
    }

    @Override
    public void onFailure() {
        if (isBackground && this$0.isAdded()) {
            this$0.showNoPermission();
        }
    }
}
