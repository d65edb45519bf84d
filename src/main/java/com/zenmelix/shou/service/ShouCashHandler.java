package com.zenmelix.shou.service;

import android.os.Looper;
import android.os.Message;

import io.vec.util.WeakHandler;

/**
 * Runs ShouCashService's work messages (0 check inventory, 1 resend consumed payments) on the
 * service's worker thread. Messages go to getReference(), built from the second constructor
 * argument; the first is kept in service.
 */
final class ShouCashHandler extends WeakHandler<ShouCashService> {
    public ShouCashHandler(ShouCashService service, ShouCashService reference, Looper looper) {
        super(reference, looper);
        this.service = service;
    }

    final ShouCashService service;

    @Override
    public void handleMessage(Message message) {
        ShouCashService s = getReference();
        if (s != null) {
            s.handleMessage(message);
        }
    }
}
