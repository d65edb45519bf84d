package com.zenmelix.shou;

/**
 * One permission in a PermissionRequest, shown as a switch that is on when it is granted.
 */
public class PermissionItem {
    public CharSequence label;
    public int iconRes;
    public String permission;
    public boolean granted;
}
