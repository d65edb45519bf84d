package com.zenmelix.shou.service;

import android.os.Binder;

/**
 * Binder that ChatService hands to clients in its own process.
 */
public class ChatService$LocalBinder extends Binder {
    final ChatService service;

    public ChatService$LocalBinder(ChatService service) {
        this.service = service;
    }
}
