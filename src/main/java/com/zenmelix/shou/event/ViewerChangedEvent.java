/*
 * Carries one viewer's name together with a viewer count, both set at construction.
 */
package com.zenmelix.shou.event;

public class ViewerChangedEvent {
    public String viewerName;
    public long viewerCount;

    public ViewerChangedEvent(String viewerName, long viewerCount) {
        this.viewerName = viewerName;
        this.viewerCount = viewerCount;
    }
}
