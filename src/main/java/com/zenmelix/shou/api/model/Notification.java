/*
 * Notification model filled either from a stored database row or from a push message Bundle, with
 * helpers that pick display text by the type string. The Bundle path reads plain fields for "link"
 * and otherwise parses JSON strings chosen by type, while the Cursor path relies on a fixed column
 * order.
 */
package com.zenmelix.shou.api.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.zenmelix.shou.R;

import io.vec.util.LogUtils;
import io.vec.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    private static final String TAG = "[Notification]";

    public int status;
    public long timestamp;

    // Various type of nofication
    public String type;
    public String title;
    public String description;
    public String target;

    public String user_id;
    public String user_name;
    public String user_display_name;
    public String user_avatar;

    public String cast_token;
    public String cast_title;
    public String cast_snapshot;

    public String app_label;
    public String app_icon;

    public long id;

    public Notification() {

    }

    /**
     * Columns are read by position: 0 id, 1 type, 2 title, 3 description, 4 to 7 user fields, 8 to
     * 10 cast title, token and snapshot, 11 app icon, 12 app label, 13 timestamp, 14 status.
     * target is not read.
     */
    public Notification(Cursor cursor) {
        id = cursor.getLong(0);
        type = cursor.getString(1);
        title = cursor.getString(2);
        description = cursor.getString(3);
        user_id = cursor.getString(4);
        user_name = cursor.getString(5);
        user_display_name = cursor.getString(6);
        user_avatar = cursor.getString(7);
        cast_title = cursor.getString(8);
        cast_token = cursor.getString(9);
        cast_snapshot = cursor.getString(10);
        app_icon = cursor.getString(11);
        app_label = cursor.getString(12);
        timestamp = cursor.getLong(13);
        status = cursor.getInt(14);
    }

    public Notification(Bundle bundle) {

        type = bundle.getString("type");

        // The timestamp is the time of arrival on the device, not a value from the message.
        timestamp = System.currentTimeMillis();

        if ("link".equals(type)) {
            title = bundle.getString("title");
            description = bundle.getString("description");
            target = bundle.getString("target");
        } else {

            // The type decides which JSON objects are parsed: user for live, like and follow; cast
            // for live, like and pick; app only for live. For example a like fills the user and
            // cast fields but leaves app_label and app_icon null.
            boolean isLive = isLive();
            boolean isPick = isPick();
            boolean isLike = isLike();
            boolean isFollow = isFollow();

            // A JSONException in any block is logged and skips the blocks after it, so fields
            // already parsed keep their values. optString gives an empty string for a missing key.
            try {
                if (isLive || isLike || isFollow) {
                    JSONObject user = new JSONObject(bundle.getString("user"));

                    if (user != null) {
                        user_id = user.optString("id");
                        user_name = user.optString("username");
                        user_display_name = user.optString("display_name");
                        user_avatar = user.optString("avatar_url");
                    }
                }

                if (isLive || isLike || isPick) {
                    JSONObject cast = new JSONObject(bundle.getString("cast"));

                    if (cast != null) {
                        cast_title = cast.optString("title");
                        cast_token = cast.optString("token");
                        cast_snapshot = cast.optString("snapshot_url");
                    }
                }

                if (isLive) {
                    JSONObject app = new JSONObject(bundle.getString("app"));

                    if (app != null) {
                        app_label = app.optString("label");
                        app_icon = app.optString("icon_url");
                    }
                }

            } catch (JSONException e) {
                LogUtils.logException(TAG, e);
            }
        }
    }

    /**
     * Equal only when the other object is a Notification with the same non-null user_name; a null
     * user_name returns false even for the same object.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (user_name != null) {
            return user_name.equals(((Notification) o).user_name);
        }

        return false;
    }


    /**
     * Any type other than live, like and follow, including pick and link, falls through to the
     * category_pick string formatted with user_name.
     */
    public String getContentText(Context context) {

        if (isLive()) {
            return cast_title;
        }

        if (isLike()) {
            return context.getString(R.string.noti_like_text);
        }

        if (isFollow()) {
            return context.getString(R.string.noti_follow_text);
        }

        return context.getString(R.string.category_pick, user_name);
    }

    /**
     * With useActivityLabel a live title includes the app label; without it the app slot gets an
     * empty string and follow or like titles are just the display name. Other types give an empty
     * title.
     */
    public String getContentTitle(Context context, boolean useActivityLabel) {
        if (useActivityLabel) {

            if (isLive()) {
                return context.getString(R.string.noti_live_by, getDisplayName(), app_label);
            } else if (isFollow()) {
                return context.getString(R.string.noti_follow_by, getDisplayName());
            } else if (isLike()) {
                return context.getString(R.string.noti_like_by, getDisplayName());
            }

        } else {

            if (isLive()) {
                return context.getString(R.string.noti_live_by, getDisplayName(), "");
            } else if (isFollow()) {
                return getDisplayName();
            } else if (isLike()) {
                return getDisplayName();
            }
        }

        return "";
    }

    public String getDisplayName() {

        if (StringUtils.isEmpty(user_display_name)) {
            return user_name;
        }

        return user_display_name;
    }

    public boolean isFollow() {
        return "follow".equals(type);
    }

    public boolean isLike() {
        return "like".equals(type);
    }

    public boolean isLink() {
        return "link".equals(type);
    }

    public boolean isLive() {
        return "live".equals(type);
    }

    public boolean isPick() {
        return "pick".equals(type);
    }
}
