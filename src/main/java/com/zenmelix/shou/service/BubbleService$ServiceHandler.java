package com.zenmelix.shou.service;

import android.os.Looper;
import android.os.Message;

import io.vec.util.WeakHandler;

/**
 * Messages go to getReference(), which is built from the second constructor argument. The first
 * argument is kept in service and is not used for dispatch.
 */
final class BubbleService$ServiceHandler extends WeakHandler<BubbleService> {
    public BubbleService$ServiceHandler(BubbleService bubbleservice, BubbleService bubbleservice1, Looper looper) {
        super(bubbleservice1, looper);
        this.service = bubbleservice;
    }

    final BubbleService service;

    @Override
    public void handleMessage(Message message) {
        BubbleService s = getReference();
        if (s != null) {
            s.handleServiceMessage(message);
        }
    }
}
