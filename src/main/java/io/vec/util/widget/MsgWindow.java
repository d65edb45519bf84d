/*
 * Shows chat messages of one user's room as right-to-left scrolling danmaku text in a 100 dp strip
 * across the top of the screen, above other apps. The constructor sets the shared danmaku style
 * and prepares the view with an empty parser, and DanmakuCallback starts it. show() attaches the
 * strip, registers on the bus and joins the room; onMsgChanged turns each plain chat message into
 * one danmaku, and hide() undoes these steps and releases the view.
 */
package io.vec.util.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenmelix.shou.R;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.MsgChangedEvent;
import com.zenmelix.shou.msg.Msg;
import com.zenmelix.shou.service.RealtimeService;
import com.squareup.otto.Subscribe;

import io.vec.util.ChatUtils;
import io.vec.util.ConvertUtils;
import io.vec.util.StringUtils;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;
import master.flame.danmaku.ui.widget.DanmakuView;

@SuppressLint("HandlerLeak")
public class MsgWindow {
    private Context context;
    private String userId;
    DanmakuView danmakuView;

    private BaseDanmakuParser parser;
    private final Point screenSize = new Point();

    private final WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private LayoutInflater inflater;
    private FrameLayout rootView;

    /**
     * Pixel size from the danmaku_text_size dimension, used for every item.
     */
    private float textSize;
    /**
     * True only between show() and hide(); gates both adding items and event handling.
     */
    private boolean shown;

    @SuppressLint("InflateParams")
    public MsgWindow(Context context, String userId) {
        this.context = context;
        this.userId = userId;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        params = createLayoutParams();
        inflater = LayoutInflater.from(context);
        textSize = context.getResources().getDimension(R.dimen.danmaku_text_size);
        rootView = (FrameLayout) inflater.inflate(R.layout.msg_danmaku, null);
        danmakuView = (DanmakuView) rootView.findViewById(R.id.danmakuView);
        // The window is laid out in the whole screen, so a status bar's height of top padding
        // keeps the text below the status bar.
        rootView.setPadding(0, statusBarHeight(), 0, 0);

        // DanmakuGlobalConfig.DEFAULT is shared, so these settings reach every view using it:
        // shadowed bold text, no duplicate merging, 1.5 times scroll speed and a visible-size
        // limit of 3.
        DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(DanmakuGlobalConfig.DANMAKU_STYLE_SHADOW, 3.0F).setDanmakuBold(true)
                .setDuplicateMergingEnabled(false).setScrollSpeedFactor(1.5F).setMaximumVisibleSizeInScreen(3);

        parser = createParser();
        danmakuView.setCallback(new DanmakuCallback(this));
        // Playback starts from DanmakuCallback.prepared(), not here.
        danmakuView.prepare(parser);
        danmakuView.enableDanmakuDrawingCache(true);
    }

    @SuppressLint("InflateParams")
    private void showDanmaku(Msg msg) {
        if (!shown) return;
        BaseDanmaku danmaku = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null) return;
        danmaku.text = ChatUtils.replaceEmojiCodes(context, msg.text);
        danmaku.priority = 1;
        danmaku.time = danmakuView.getCurrentTime() + 200L;
        danmaku.textSize = textSize;
        danmaku.textColor = Color.WHITE;
        danmaku.textShadowColor = Color.BLACK;
        danmakuView.addDanmaku(danmaku);
    }

    /**
     * Reads the platform status_bar_height dimension; if that resource is not found it falls back
     * to 25 dp, so density 2.0 gives 50 px and 1.5 gives ceil(37.5) = 38 px.
     */
    private int statusBarHeight() {
        int statusBarHeight = -1;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            statusBarHeight = (int) Math.ceil(25 * context.getResources().getDisplayMetrics().density);
        }
        return statusBarHeight;

    }

    private BaseDanmakuParser createParser() {
        return new DanmakuParserImpl(this);
    }

    /**
     * Not focusable and not touchable, so the strip takes no input and touches reach whatever lies
     * beneath; FLAG_LAYOUT_NO_LIMITS lets it extend past the screen edges.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = ConvertUtils.dpToPx(context, 100.0F);
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        return params;
    }

    /**
     * Repeat calls are ignored, and the bus is registered and the user's room joined only while
     * attached.
     */
    public void show() {
        if (shown) return;
        windowManager.addView(rootView, params);
        shown = true;
        BusProvider.getInstance().register(this);
        RealtimeService.join(context, userId);
    }

    /**
     * Only refreshes screenSize; params and layout are left as they were.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    public void hide() {
        if (!shown) return;
        danmakuView.release();
        rootView.removeAllViews();
        windowManager.removeView(rootView);
        shown = false;
        BusProvider.getInstance().unregister(this);
        RealtimeService.leave(context, userId);
    }

    /**
     * Takes only code 1 events for this user's room that carry a single msg of type "msg" or
     * empty; msgList batches and ban or unban notices produce no danmaku.
     */
    @Subscribe
    public void onMsgChanged(MsgChangedEvent event) {
        if (!shown) return;
        if (event.eventCode != 1) return;
        if (!TextUtils.equals(event.roomId, userId)) return;
        if (event.msg != null && (StringUtils.isEmpty(event.msg.type) || "msg".equals(event.msg.type))) {
            showDanmaku(event.msg);
        }
    }
}
