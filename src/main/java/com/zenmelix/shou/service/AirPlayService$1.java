package com.zenmelix.shou.service;

import android.content.ContentResolver;

import java.util.List;

/**
 * Keeps the AirPlay rows (type 0) of AirPlayProvider's table equal to the discovered list, then
 * hands the list on to the listener set on the service, if any.
 */
class AirPlayService$1 implements AirPlay$OnDeviceRefreshListener {
    final AirPlayService service;

    AirPlayService$1(AirPlayService service) {
        this.service = service;
    }

    @Override
    public void onDeviceRefresh(List<AirDevice> devices) {
        ContentResolver resolver = service.getContentResolver();
        AirPlayProvider.resetStatusByType(service, 0);
        for (AirDevice device : devices) {
            AirPlayProvider.saveDevice(resolver, device, 0);
        }

        AirPlay$OnDeviceRefreshListener listener = service.refreshListener;
        if (listener != null) {
            listener.onDeviceRefresh(devices);
        }
    }
}
