package com.zenmelix.shou.service;

import android.os.Binder;

/**
 * The binder BubbleService returns to a client in this process.
 */
public class BubbleService$LocalBinder extends Binder {
    final BubbleService service;

    BubbleService$LocalBinder(BubbleService service) {
        this.service = service;
    }
}
