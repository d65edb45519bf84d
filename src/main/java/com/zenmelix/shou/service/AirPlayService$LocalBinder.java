package com.zenmelix.shou.service;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class AirPlayService$LocalBinder extends Binder {
    private final AirPlayService service;

    AirPlayService$LocalBinder(AirPlayService service) {
        this.service = service;
    }

    public AirPlayService getService() {
        return service;
    }
}
