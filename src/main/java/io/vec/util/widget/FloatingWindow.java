/*
 * Puts an avatar bubble in a system overlay window pinned to the top-end corner, and owns a
 * MsgListWindow whose visibility the bubble's clicks toggle. show() refreshes the avatar and badge
 * and adds the view on first use. detach() removes the bubble only for the user it was last shown
 * for. release() hides the chat, removes the bubble and nulls the views, so show() must not be
 * called afterwards. The attached flag guards every addView and removeView, so repeated show or
 * detach calls neither add the view twice nor remove it when it is absent.
 */
package io.vec.util.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenmelix.shou.R;

/**
 * The bubble shown over other apps while broadcasting: the user's avatar with a "live" badge. A tap
 * shows or hides the user's floating chat; it goes with the bubble.
 */
public class FloatingWindow {

    private final Context context;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private View view;
    private ImageView avatar;
    private TextView badge;
    private String userId;
    private boolean attached;
    private final MsgListWindow chat;

    public FloatingWindow(Context context, String userId) {
        this.context = context;
        this.userId = userId;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for overlays, so the type is
        // chosen by API level; FLAG_NOT_FOCUSABLE leaves key input with the app beneath.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        // Starts a quarter of the way down: on a 1920px-tall display, y is 480.
        params.y = context.getResources().getDisplayMetrics().heightPixels / 4;
        view = LayoutInflater.from(context).inflate(R.layout.view_floating_window, null);
        avatar = (ImageView) view.findViewById(R.id.floating_avatar);
        badge = (TextView) view.findViewById(R.id.floating_badge);
        chat = new MsgListWindow(context, userId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat.isShowing()) {
                    chat.hide();
                } else {
                    chat.show(null);
                }
            }
        });
    }

    public void show(String userId, String logoUrl, boolean live) {
        this.userId = userId;
        // A null or empty URL leaves the previous avatar in place rather than clearing it.
        if (!TextUtils.isEmpty(logoUrl)) {
            Picasso.with(context).load(logoUrl).into(avatar);
        }
        badge.setVisibility(live ? View.VISIBLE : View.GONE);
        if (!attached) {
            windowManager.addView(view, params);
            attached = true;
        }
    }

    /**
     * Takes the bubble of this user off the screen.
     */
    public void detach(String userId) {
        // A different user id is ignored, so a late detach for an earlier user cannot remove the
        // bubble now shown for another; two null ids count as equal.
        if (attached && TextUtils.equals(this.userId, userId)) {
            chat.hide();
            windowManager.removeView(view);
            attached = false;
        }
    }

    public void release() {
        chat.hide();
        if (attached) {
            windowManager.removeView(view);
            attached = false;
        }
        // Cancels any pending Picasso load so it cannot write into the avatar view after teardown.
        Picasso.with(context).cancelRequest(avatar);
        view = null;
        avatar = null;
        badge = null;
    }

    /**
     * Keeps the bubble inside the screen after a rotation.
     */
    public void updateConfiguration(Configuration newConfig) {
        // The cap is half the display height read after the rotation: on a 1080px-tall landscape
        // display, y is clamped to 540.
        int maxY = context.getResources().getDisplayMetrics().heightPixels / 2;
        if (params.y > maxY) {
            params.y = maxY;
        }
        if (attached) {
            windowManager.updateViewLayout(view, params);
        }
    }
}
