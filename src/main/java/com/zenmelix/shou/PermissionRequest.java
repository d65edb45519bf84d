package com.zenmelix.shou;

import java.util.List;

/**
 * What a PermissionFragment shows: an optional title, text and icon, the permissions as items, and
 * the actions of its two buttons.
 */
public class PermissionRequest {

    /**
     * A button action. The fragment is null when the dialog was not shown because everything was
     * granted already.
     */
    public interface OnClickListener {
        void onClick(PermissionFragment fragment);
    }

    public CharSequence title;
    public CharSequence content;
    public int iconRes;
    public List<PermissionItem> items;
    public OnClickListener confirmListener;
    public OnClickListener cancelListener;
}
