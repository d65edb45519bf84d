package com.zenmelix.shou.event;

import com.zenmelix.shou.api.model.Image;

/**
 * A user's profile changed. Type 0 is the video count, 1 the following count, 2 the follower
 * count (each in count) and 3 an edit of the profile fields.
 */
public class ProfileChangedEvent {
    public String userId;
    public int type;
    public int count;
    public String username;
    public String displayName;
    public String biography;
    public Image avatar;

    public ProfileChangedEvent(String userId, int type, int count) {
        this.userId = userId;
        this.type = type;
        this.count = count;
    }

    public ProfileChangedEvent(String userId, int type, String username, String displayName,
                               String biography, Image avatar) {
        this.userId = userId;
        this.type = type;
        this.username = username;
        this.displayName = displayName;
        this.biography = biography;
        this.avatar = avatar;
    }
}
