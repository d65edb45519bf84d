package com.zenmelix.shou.service;

import android.os.Binder;

/**
 * Local binder returned by ShouCashService.onBind; gives a bound client the service itself.
 */
public class ShouCashBinder extends Binder {
    private final ShouCashService service;

    public ShouCashBinder(ShouCashService service) {
        this.service = service;
    }

    public ShouCashService getService() {
        return service;
    }
}
