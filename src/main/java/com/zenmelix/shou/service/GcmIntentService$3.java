package com.zenmelix.shou.service;

import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Avatar failure callback. It posts with the resource icon only while pending is still true, so a
 * cleared flag from a grouped update or from onDestroy suppresses it.
 */
class GcmIntentService$3 implements Response.ErrorListener {
    final GcmIntentService service;
    final AtomicBoolean pending;
    final NotificationCompat.Builder builder;
    final int notificationId;

    GcmIntentService$3(GcmIntentService service, AtomicBoolean pending, NotificationCompat.Builder builder, int notificationId) {
        this.service = service;
        this.pending = pending;
        this.builder = builder;
        this.notificationId = notificationId;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (pending.get()) {
            pending.set(false);

            builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), 2130903040));

            service.notificationManager.notify(notificationId, builder.build());
        }
    }
}
