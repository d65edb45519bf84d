package com.zenmelix.shou.event;

/**
 * A user's live status (rooms/<userId>/live/status) changed.
 */
public class LiveChangedEvent {
    public String userId;
    public boolean live;

    public LiveChangedEvent(String userId, boolean live) {
        this.userId = userId;
        this.live = live;
    }
}
