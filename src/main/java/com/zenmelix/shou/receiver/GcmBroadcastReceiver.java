package com.zenmelix.shou.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zenmelix.shou.service.GcmIntentService;

/**
 * Receives push messages (com.google.android.c2dm.intent.RECEIVE) and hands each to
 * GcmIntentService while holding a wake lock; the service completes the wakeful intent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(component));
    }
}
