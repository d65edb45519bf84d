package com.zenmelix.shou.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.android.volley.Response;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Avatar success callback. It posts only if pending is still true and then clears it, so at most
 * one of this and the error callback posts. A null or recycled bitmap falls back to the resource
 * icon.
 */
class GcmIntentService$2 implements Response.Listener<Bitmap> {
    final GcmIntentService service;
    final AtomicBoolean pending;
    final NotificationCompat.Builder builder;
    final int notificationId;

    GcmIntentService$2(GcmIntentService service, AtomicBoolean pending, NotificationCompat.Builder builder, int notificationId) {
        this.service = service;
        this.pending = pending;
        this.builder = builder;
        this.notificationId = notificationId;
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        if (pending.get()) {
            pending.set(false);

            if (bitmap != null && !bitmap.isRecycled()) {
                builder.setLargeIcon(bitmap);
            } else {
                builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), 2130903040));
            }

            service.notificationManager.notify(notificationId, builder.build());
        }
    }
}
