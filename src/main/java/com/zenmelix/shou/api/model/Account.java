package com.zenmelix.shou.api.model;

/**
 * Request body of sign-up and profile edit. avatar_base64 is null when the avatar is unchanged.
 */
public class Account {
    public Device device;
    public String email;
    public String username;
    public String password;
    public String display_name;
    public String biography;
    public String avatar_base64;
    public boolean archive_casts;
}
