/*
 * A chat panel for one room, drawn either as a draggable floating system window via show() and
 * hide(), or inside a host layout via embed() then start() and stop(). While active it registers
 * on the event bus and joins the room through RealtimeService, and onMsgChanged appends incoming
 * messages through MsgAdapter to the shared messages list. Sending builds a Msg from the signed-in
 * account and hands it to RealtimeService. The emojiShown flag is shared with the helper
 * listeners, which read and flip it to switch between emoji panel and soft keyboard.
 */
package io.vec.util.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.SimpleAnimationListener;
import com.zenmelix.shou.event.BusProvider;
import com.zenmelix.shou.event.MsgChangedEvent;
import com.zenmelix.shou.msg.Msg;
import com.zenmelix.shou.msg.MsgProfileWindow;
import com.zenmelix.shou.service.RealtimeService;
import com.squareup.otto.Subscribe;

import io.vec.util.TimeAgo;
import io.vec.util.UIUtils;

import java.util.ArrayList;

/**
 * Acts as its own touch listener only to drag the window by its input bar.
 */
public class MsgListWindow implements View.OnTouchListener {
    RecyclerView recyclerView;
    Context context;
    OnWindowListener listener;
    MsgProfileWindow profileWindow;
    MsgAdapter adapter;

    /**
     * Raw screen position of the finger at ACTION_DOWN; moves are measured from here.
     */
    private final PointF touchStart = new PointF();
    /**
     * Window offset at ACTION_DOWN, to which the finger's movement is added.
     */
    private final Point windowStart = new Point();
    /**
     * Display size read once in the constructor; its shorter side sizes the panel.
     */
    private final Point screenSize = new Point();
    UserAPI userApi;
    TimeAgo timeAgo;
    private final WindowManager windowManager;
    /**
     * Shared with MsgAdapter, which reads its width for non-chat rows; x and y change while
     * dragging.
     */
    WindowManager.LayoutParams params;
    private LayoutInflater inflater;
    /**
     * True between addView in show() and removeView in hide(); guards both against repeats and
     * drops drags while detached.
     */
    private boolean attached;
    private LinearLayout rootView;
    EditText inputField;
    private RelativeLayout inputBar;
    private LinearLayout bottomBar;
    private View placeholder;
    EmojiView emojiView;
    private ImageButton emojiToggleButton;
    private ImageButton sendButton;
    /**
     * Owned here but filled by MsgAdapter; emptied by hide() and stop() through adapter.clear().
     */
    protected ArrayList<Msg> messages = new ArrayList<>();
    private User account;
    /**
     * The room this panel reads and writes: the account's own, or the one MsgListFragment passes.
     */
    String roomId;
    /**
     * True while the emoji panel should be open; flipped by EmojiToggleListener, BackKeyListener,
     * hide() and closeEmoji(), and read by BlockTouchListener.
     */
    boolean emojiShown = false;
    /**
     * One listener serves both fade animations and tells them apart by identity.
     */
    private SimpleAnimationListener animationListener = new AnimationEndListener(this);
    Animation showEmojiAnim;
    Animation hideEmojiAnim;
    private EmojiView.EventListener emojiInputListener = new EmojiInputListener(this);
    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendMessage();
        }
    };
    private View.OnClickListener emojiToggleListener = new EmojiToggleListener(this);

    public MsgListWindow(Context context) {
        this(context, null);
    }

    @SuppressLint("InflateParams")
    public MsgListWindow(Context context, String roomId) {
        this.context = context;

        userApi = new UserAPI(context);
        timeAgo = new TimeAgo(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        params = createLayoutParams();
        // Square panel from the shorter screen side minus a margin: on 1080x1920 with a 48 px
        // margin, width and height are both 1032.
        int scaleSize = Math.min(screenSize.x, screenSize.y);
        params.width = scaleSize - UIUtils.getWindowMargin(context);
        params.height = params.width;

        account = new UserAPI(context).getAccount();
        // With no roomId given the panel uses the account's own id; with no account either, roomId
        // stays null.
        this.roomId = roomId == null && account != null ? account.id : roomId;

        inflater = LayoutInflater.from(context);
        adapter = new MsgAdapter(this);

        rootView = (LinearLayout) inflater.inflate(R.layout.msg_list_panel, null);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.msg_list);
        inputBar = (RelativeLayout) rootView.findViewById(R.id.msg_list_bottom_bar);
        bottomBar = (LinearLayout) rootView.findViewById(R.id.bottom_bar);
        placeholder = rootView.findViewById(R.id.placeholder);
        emojiView = (EmojiView) rootView.findViewById(R.id.msg_emoji);
        emojiView.setEventListener(emojiInputListener);
        emojiToggleButton = (ImageButton) rootView.findViewById(R.id.msg_input_emoji);
        emojiToggleButton.setOnClickListener(emojiToggleListener);
        inputField = (EditText) rootView.findViewById(R.id.msg_input_field);
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });
        // Both listeners depend on emojiShown; embed() removes the key listener again.
        inputField.setOnTouchListener(new BlockTouchListener(this));
        inputField.setOnKeyListener(new BackKeyListener(this));
        inputField.clearFocus();

        sendButton = (ImageButton) rootView.findViewById(R.id.msg_input_send);
        // Mirrors the send icon in right-to-left layouts.
        DrawableCompat.setAutoMirrored(sendButton.getDrawable(), true);
        sendButton.setOnClickListener(sendListener);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Dragging starts from the input bar; embed() removes this listener.
        inputBar.setOnTouchListener(this);
        rootView.findViewById(R.id.msg_list_panel_close).setOnClickListener(new CloseClickListener(this));

        showEmojiAnim = AnimationUtils.loadAnimation(context, R.anim.fast_fade_in);
        hideEmojiAnim = AnimationUtils.loadAnimation(context, R.anim.fast_fade_out);
        showEmojiAnim.setAnimationListener(animationListener);
        hideEmojiAnim.setAnimationListener(animationListener);
    }

    /**
     * updateViewLayout requires the view to be added to the window manager, so moves while
     * detached are dropped.
     */
    private void updatePosition(int x, int y) {
        if (!attached) return;
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(rootView, params);
    }

    public final void toggleKeyboard(boolean show) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (show) {
            inputMethodManager.showSoftInput(inputField, 0);
        } else {
            inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    }

    /**
     * TYPE_SYSTEM_ALERT floats the panel over other apps; FLAG_NOT_TOUCH_MODAL passes outside
     * touches to windows behind while the panel stays focusable for typing. Gravity CENTER makes x
     * and y offsets from the screen centre, which onTouch changes.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * Acts only while the list is GONE: swaps the placeholder for the list and bottom bar and
     * jumps to the last row; later calls do nothing.
     */
    private void showMessageList() {
        if (recyclerView.getVisibility() == View.GONE) {
            placeholder.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Blank text after trimming, or no signed-in account, sends nothing. The Msg is filled from
     * the account so it renders like received ones; this method itself does not add it to the
     * list, and the input is cleared right after handing it off.
     */
    final void sendMessage() {
        String text = inputField.getText().toString().trim();
        if (TextUtils.isEmpty(text) || account == null) return;
        sendButton.setEnabled(false);
        Msg msg = new Msg();
        msg.text = text;
        // The avatar is optional; without one the URL stays unset and the adapter shows its
        // placeholder image.
        if (account.avatar != null) msg.user_avatar_url = account.avatar.small_url;
        msg.user_id = account.id;
        msg.user_web_url = account.web_url;
        msg.user_name = account.username;
        msg.user_display_name = account.display_name;
        msg.platform = "Android";
        msg.type = "msg";
        RealtimeService.sendMessage(context, roomId, msg);
        inputField.setText("");
        sendButton.setEnabled(true);
        ShouApplication.logEvent(context, "Content saving sharing", "Chat", "FLOAT_SEND");
    }

    /**
     * Repeat calls while attached are ignored. The view is added and the list shown, then the bus
     * is registered, a code 2 MsgChangedEvent with an empty Msg is posted for this room, and
     * finally the room is joined.
     */
    public void show(OnWindowListener listener) {
        if (attached) return;
        this.listener = listener;
        windowManager.addView(rootView, params);
        attached = true;
        recyclerView.setAlpha(1.0f);
        showMessageList();
        BusProvider.getInstance().register(this);
        // Having just registered, this panel also receives this event, but onMsgChanged ignores
        // code 2.
        BusProvider.getInstance().post(new MsgChangedEvent(2, roomId, new Msg()));
        RealtimeService.join(context, roomId);
    }

    /**
     * Only starts the fade and swaps the button icon; visibility is set when the animation ends,
     * and callers keep emojiShown in step themselves.
     */
    public void toggleEmoji(boolean shown) {
        if (shown) {
            emojiView.startAnimation(showEmojiAnim);
            emojiToggleButton.setImageResource(R.drawable.ic_keyboard_white_24dp);
        } else {
            emojiView.startAnimation(hideEmojiAnim);
            emojiToggleButton.setImageResource(R.drawable.ic_emoji_symbolic_white);
        }
    }

    public boolean isShowing() {
        return attached;
    }

    /**
     * Closes the emoji panel first so the next show() starts with it closed. Messages are dropped,
     * and the bus and the room are left so no events arrive while detached. Does not call the
     * listener; callers that need onClosed() call it themselves.
     */
    public void hide() {
        if (!attached) return;
        if (emojiShown) {
            emojiShown = false;
            toggleKeyboard(false);
            toggleEmoji(false);
        }
        adapter.clear();
        windowManager.removeView(rootView);
        attached = false;
        BusProvider.getInstance().unregister(this);
        RealtimeService.leave(context, roomId);
    }

    /**
     * Same as hide(); the listener is not notified.
     */
    public void close() {
        hide();
    }

    /**
     * For a screen that shows the panel in its own layout (MsgListFragment) instead of show():
     * there the panel neither drags nor takes the back key, rows span its width, and the screen
     * calls start() and stop() instead of show() and hide().
     */
    public View embed() {
        inputBar.setOnTouchListener(null);
        inputField.setOnKeyListener(null);
        rootView.findViewById(R.id.msg_list_panel_close).setVisibility(View.GONE);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        return rootView;
    }

    /**
     * Embedded counterpart of show(): no window is added and no code 2 event is posted.
     */
    public void start() {
        showMessageList();
        BusProvider.getInstance().register(this);
        RealtimeService.join(context, roomId);
    }

    /**
     * Reverse of start(); unlike hide(), it leaves the emoji panel as it is.
     */
    public void stop() {
        BusProvider.getInstance().unregister(this);
        adapter.clear();
        RealtimeService.leave(context, roomId);
    }

    public boolean isEmojiShown() {
        return emojiShown;
    }

    /**
     * Closes an open emoji panel, as the back key does; false when none was open.
     */
    public boolean closeEmoji() {
        if (!emojiShown) return false;
        emojiShown = false;
        toggleKeyboard(false);
        toggleEmoji(false);
        return true;
    }

    /**
     * Sizes the emoji panel like the soft keyboard it replaces. 0 (not measured yet) keeps the
     * layout's height; an unchanged height asks for no new layout.
     */
    public void setEmojiHeight(int height) {
        ViewGroup.LayoutParams lp = emojiView.getLayoutParams();
        if (height > 0 && lp.height != height) {
            lp.height = height;
            emojiView.setLayoutParams(lp);
        }
    }

    @Subscribe
    public void onMsgChanged(MsgChangedEvent event) {
        // Only event code 1 for this panel's room is handled. A single msg takes priority over
        // msgList.
        if (event.eventCode != 1) return;
        if (!TextUtils.equals(event.roomId, roomId)) return;
        if (event.msg != null) {
            adapter.addMessage(event.msg);
        } else if (event.msgList != null) {
            adapter.addMessages(event.msgList);
        }
    }

    /**
     * Uses raw screen coordinates so the offset is unaffected by the window moving under the
     * finger: down at (300, 900) with the window at (0, 0), then a move to (340, 860), gives (40,
     * -40). Returns true for every action so the bar keeps receiving the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: // 按下
                windowStart.set(params.x, params.y);
                touchStart.set(event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_MOVE: // 移动
                int xDiff = (int) (event.getRawX() - touchStart.x);
                int yDiff = (int) (event.getRawY() - touchStart.y);
                updatePosition(windowStart.x + xDiff, windowStart.y + yDiff);
                break;
            case MotionEvent.ACTION_UP: // 抬起屏幕
                break;
        }
        return true;
    }

    /**
     * Told when the user closes the panel by its close button or the back key; hide() itself never
     * calls it.
     */
    public interface OnWindowListener {
        void onClosed();
    }
}
