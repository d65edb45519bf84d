package com.zenmelix.shou.service;

import android.os.Looper;
import android.os.Message;

import io.vec.util.WeakHandler;

/**
 * Dispatches to the service returned by getReference. When that is null, the message is dropped.
 */
final class AirPlayService$ServiceHandler extends WeakHandler<AirPlayService> {
    public AirPlayService$ServiceHandler(AirPlayService airplayservice, Looper looper) {
		super(airplayservice, looper);
	}

	@Override
    public void handleMessage(Message message) {
    	AirPlayService s = getReference();
        if (s != null) {
            s.handleServiceMessage(message);
        }
    }
}
