/*
 * Shows one video cast, live or recorded, for a user given by id or for a cast given by token.
 * onCreate sizes the player to a 16:9 strip and adds the player and info fragments. It then queues
 * one load message on StreamingHandler, which calls loadCastByToken when a token was passed and
 * loadLiveUser otherwise. Each loader re-queues itself every 2 seconds while the cast is live but
 * has no video URL yet. Load results fill the shared mUser, mCast and mAction fields, which
 * bindUser and the fragments then read. While live, a message list sits under the player;
 * onGlobalLayout moves it as a keyboard or emoji panel opens, and rotation swaps between that
 * split view and a full-size player.
 */
package com.zenmelix.shou;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.Device;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseEventActivity;
import com.zenmelix.shou.event.LiveChangedEvent;
import com.zenmelix.shou.msg.MsgListFragment;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.vec.util.DeviceUtils;
import io.vec.util.WeakHandler;
import io.vec.util.widget.FollowButton;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;

public class VideoPlayerActivity extends
        BaseEventActivity implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * mAction takes one of these two values once a load settles; both fragments receive it, and
     * onLiveChanged reacts only while it equals ACTION_LIVE.
     */
    public static final String ACTION_VOD = "com.zenmelix.shou.action.video.vod";
    public static final String ACTION_LIVE = "com.ox7.shou.action.video.live";
    private static final String EXTRA_USER_ID = "userId";
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_USER = "user";

    /**
     * The token may be null here, and onCreate then loads by user id instead. The parcelled user
     * reaches the info fragment at once, before any network load returns. With a null user no id
     * is put, so the id-based load gets a null id.
     */
    public static final void startWithUser(Context context, User user, String token) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_TOKEN, token);
        if (user != null) {
            intent.putExtra(EXTRA_USER_ID, user.id);
            intent.putExtra(EXTRA_USER, user);
        }
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. With a
     * non-empty token, onCreate always takes the token route.
     */
    public static final void startWithToken(Context context, String token) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_TOKEN, token);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    View mRoot;

    View mHeaderView;

    View mProgressContainer;

    FrameLayout mPlayerLayout;

    FrameLayout mInfoLayout;

    FrameLayout mMsgLayout;

    RelativeLayout mMsgContainer;

    ImageButton mVideoInfoView;

    ImageView mAvatarView;

    TextView mPlatformView;

    TextView mModelView;

    VideoPlayerFragment mPlayerFragment;
    VideoInfoFragment mInfoFragment;
    private MsgListFragment mMsgFragment;
    StreamingHandler mStreamingHandler;
    /**
     * Holds only the latest load; each loader call overwrites it, and onDestroy unsubscribes
     * whatever is held last.
     */
    private Subscription mSubscription;

    // 视屏高度
    private int mVideoHeight;

    /**
     * True when the message layout is the one in front. showMsgFragment sets it, showInfoFragment
     * clears it, and toggleMsgLayout flips it.
     */
    private boolean mMsgShown = true;

    UserAPI mUserAPI;
    private CastAPI mCastAPI;
    private String mUserId;
    private String mToken;
    /**
     * Passed unchanged to the info fragment; nothing in this class changes it.
     */
    int mSourceType = 1;
    User mUser;
    Cast mCast;
    String mAction;


    Animation mShowAnimation;
    Animation mHideAnimation;


    /**
     * Both layouts stay visible while a fade runs, and this listener hides the covered one when it
     * ends. When the fade-in of the info layout ends, the message layout goes; when its fade-out
     * ends, the info layout itself goes.
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == mShowAnimation) {
                mMsgLayout.setVisibility(View.GONE);
            } else if (animation == mHideAnimation) {
                mInfoLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Does nothing while mUser is null. Otherwise it fills the header with avatar, follow button
     * and name, and opens the profile on an avatar tap. Only in live mode does it show the button
     * that swaps messages and info. It runs again on every load response, so listeners and views
     * are simply set again.
     */
    final void bindUser(boolean isLive) {
        if (mUser != null) {
            Picasso.with(this)
                    .load(mUser.avatar.small_url)
                    .placeholder(R.drawable.ic_avatar_default_big)
                    .fit()
                    .into(mAvatarView);

            FollowButton followButton = (FollowButton)findViewById(R.id.btnFollow);
            followButton.bind(mUser, new UserAPI(this), this);

            TextView tvDisplayName = (TextView)findViewById(R.id.tv_display_name);
            // Falls back to the username when the display name is null or empty; a display name of
            // "" shows the username.
            tvDisplayName.setText(TextUtils.isEmpty(mUser.display_name) ? mUser.username : mUser.display_name);

            mAvatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.start(VideoPlayerActivity.this, mUser.id, mUser.username, mUser.display_name);
                }
            });

            if (isLive) {
                mVideoInfoView.setVisibility(View.VISIBLE);
                mVideoInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleMsgLayout();
                    }
                });
            } else {
                mVideoInfoView.setVisibility(View.GONE);
            }

            // Device icons come from the cast, so a null mCast leaves them unchanged.
            updateDeviceInfo(mCast == null ? null : mCast.device);
        }
    }

    /**
     * Any platform other than "android", compared without case, gets the iOS icons. Among those, a
     * model containing "iPad" gets the iPad icon and every other model gets the iPhone icon.
     */
    private void updateDeviceInfo(Device device) {
        if (device == null) {
            return;
        }
        if ("android".equalsIgnoreCase(device.platform)) {
            mPlatformView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.platform_android, 0, 0, 0);
            mModelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.model_android, 0, 0, 0);
        } else {
            mPlatformView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.platform_ios, 0, 0, 0);
            if (device.model.indexOf("iPad") != -1) {
                mModelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.model_ipad, 0, 0, 0);
            } else {
                mModelView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.model_iphone, 0, 0, 0);
            }
        }
        mPlatformView.setText(device.platform_release);
        mModelView.setText(device.model);
    }

    /**
     * Creates and adds the info fragment only once. The flag only decides whether the info layout
     * is brought to the front, yet mMsgShown is cleared in either case.
     */
    private void showInfoFragment(boolean show) {
        if (mInfoFragment == null) {
            mInfoFragment = VideoInfoFragment.newInstance(mUser, mCast, mAction);
            getSupportFragmentManager().beginTransaction().add(R.id.info_fragment_container, mInfoFragment).commit();
        }

        if (show) {
            mMsgLayout.setVisibility(View.GONE);
            mInfoLayout.setVisibility(View.VISIBLE);
        }
        mMsgShown = false;
    }

    /**
     * Full size fills the parent, as in landscape; otherwise the height returns to the 16:9 strip
     * computed in onCreate.
     */
    private void setPlayerSize(boolean isFull) {
        ViewGroup.LayoutParams p = mPlayerLayout.getLayoutParams();
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (isFull) {
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            p.height = mVideoHeight;
        }
        mPlayerLayout.setLayoutParams(p);
    }

    /**
     * Needs mVideoHeight from onCreate. The progress container gets a top margin equal to the
     * player height, so it starts right under the player; with a 1080-pixel-wide screen both
     * values are 607.
     */
    private void initPlayerLayout() {

        // 设置为16:9的电视尺寸
        ViewGroup.LayoutParams p = mPlayerLayout.getLayoutParams();
        p.height = mVideoHeight;
        mPlayerLayout.setLayoutParams(p);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                (FrameLayout.LayoutParams.MATCH_PARENT
                        , FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = mVideoHeight;
        mProgressContainer.setLayoutParams(lp);
    }

    /**
     * The fragment starts with no Uri; the stream reaches it later through bindCast. In landscape
     * the chat is removed and the player fills the screen from the start.
     */
    private void showPlayerFragment() {
        mPlayerFragment = VideoPlayerFragment.newInstance((Uri) null);
        getSupportFragmentManager().beginTransaction().add(R.id.player_fragment_container, mPlayerFragment).commit();

        // 横屏时移除聊天框
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            mMsgContainer.setVisibility(View.GONE);
            setPlayerSize(true);
        }
    }

    /**
     * commitAllowingStateLoss lets the add go through even when a load callback arrives after the
     * activity state was saved, where commit would throw. The fragment is created only once and
     * reused on later calls.
     */
    final void showMsgFragment() {
        mMsgLayout.setVisibility(View.VISIBLE);
        mInfoLayout.setVisibility(View.GONE);

        if (mMsgFragment == null) {
            mMsgFragment = MsgListFragment.newInstance(mUser, mAction);
            getSupportFragmentManager().beginTransaction().add(R.id.msg_fragment_container, mMsgFragment).commitAllowingStateLoss();
        }

        mMsgShown = true;
    }

    /**
     * Needs mToken, mCastAPI, mStreamingHandler and mPlayerFragment, all set in onCreate before
     * the first message is queued.
     */
    final void loadCastByToken() {

        mSubscription = AppObservable.bindActivity(this, mCastAPI.show(mToken))
                .subscribe(new Action1<Cast>() {
                    @Override
                    public void call(Cast cast) {
                        VideoPlayerActivity.this.mCast = cast;
                        VideoPlayerActivity.this.mUser = cast.user;
                        VideoPlayerActivity.this.mUserId = cast.user.id;
                        // A live cast without a URL is polled again 2000 ms later. mAction stays
                        // unset meanwhile, so onLiveChanged ignores events until the URL arrives.
                        if (TextUtils.isEmpty(cast.video_url) && cast.stage == 1) {
                            mStreamingHandler.sendEmptyMessageDelayed(StreamingHandler.MSG_GET_CAST_BY_TOKEN, 2000);
                        } else {
                            boolean isLive = cast.stage == 1;
                            VideoPlayerActivity.this.mAction = isLive ? ACTION_LIVE : ACTION_VOD;
                            if (isLive) {
                                showMsgFragment();

                                // The broadcast is limited to this app's own package and carries
                                // the streamer's id.
                                sendBroadcast(new Intent("NOTIFICATION_PLAYED")
                                        .setPackage(getPackageName())
                                        .putExtra("userId", mUser.id));
                            }
                            bindUser(isLive);
                            // Runs for recorded casts too; the info fragment is updated only if it
                            // already exists.
                            mPlayerFragment.bindCast(mAction, cast, cast.user);
                            if (mInfoFragment != null) {
                                mInfoFragment.setStreamInfo(mAction, cast.user, mSourceType, cast.num_views);
                                mInfoFragment.setCast(cast);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        // Failures go to the shared error handler, and no retry is queued.
                        UserAPI.handlerError(t, VideoPlayerActivity.this);
                    }
                });
    }

    /**
     * Always marks the screen as live before the request, whatever the user's cast turns out to
     * be.
     */
    final void loadLiveUser() {
        mAction = ACTION_LIVE;
        mSubscription = AppObservable.bindActivity(this, mUserAPI.show(mUserId))
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        VideoPlayerActivity.this.mUser = user;
                        VideoPlayerActivity.this.mCast = user.cast;
                        boolean isLive = mCast != null && mCast.stage == 1;
                        bindUser(isLive);
                        if (isLive) {
                            showMsgFragment();

                            sendBroadcast(new Intent("NOTIFICATION_PLAYED")
                                    .setPackage(getPackageName())
                                    .putExtra("userId", mUser.id));
                        }
                        // No cast means offline. A cast without a URL is polled again in 2 seconds
                        // only while stage is 1 and is shown offline otherwise. Only a cast with a
                        // URL is bound to the player.
                        if (mCast == null) {
                            mPlayerFragment.showOffline();
                        } else if (TextUtils.isEmpty(user.cast.video_url)) {
                            if (user.cast.stage == 1) {
                                mStreamingHandler.sendEmptyMessageDelayed(StreamingHandler.MSG_GET_LIVE_USER, 2000);
                            } else {
                                mPlayerFragment.showOffline();
                            }
                        } else {
                            mPlayerFragment.bindCast(mAction, user.cast, user);
                            if (mInfoFragment != null) {
                                mInfoFragment.setStreamInfo(mAction, user, mSourceType, user.cast.num_views);
                                mInfoFragment.setCast(user.cast);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        UserAPI.handlerError(t, VideoPlayerActivity.this);
                    }
                });
    }

    /**
     * The progress area is the opposite of the header: VISIBLE hides it, while INVISIBLE or GONE
     * shows it.
     */
    public void setHeaderVisibility(int visibility) {
        mProgressContainer.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        mHeaderView.setVisibility(visibility);
    }

    /**
     * mMsgShown flips at once, not when the fade ends. Going to info swaps the icon, hides the
     * keyboard if the message fragment is attached and fades the info layout in over the messages.
     * Going back makes the messages visible first, then fades the info layout out.
     */
    public void toggleMsgLayout() {
        if (mMsgShown) {
            // 切换
            mVideoInfoView.setImageResource(R.drawable.ic_action_btn_info_write);

            // 顺便隐藏键盘
            if (mMsgFragment != null && mMsgFragment.isAdded()) {
                mMsgFragment.showKeyboard(false);
            }

            // 显示
            mInfoLayout.setVisibility(View.VISIBLE);
            mInfoLayout.startAnimation(mShowAnimation);

        } else {

            // 切换
            mVideoInfoView.setImageResource(R.drawable.ic_action_btn_write);

            // 显示
            mMsgLayout.setVisibility(View.VISIBLE);
            mInfoLayout.startAnimation(mHideAnimation);

        }

        mMsgShown = !mMsgShown;
    }

    /**
     * The message fragment handles back first; if it returns true, the activity stays. Otherwise
     * the layout listener is removed before the activity leaves.
     */
    @Override
    public void onBackPressed() {
        boolean result = false;
        if (mMsgFragment != null) {
            result = mMsgFragment.onBackPressed();
        }
        if (!result) {
            mRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Skipped while finishing, when the views are being torn down.
        if (!isFinishing()) {
            // Landscape hides the chat and progress area and lets the player fill the screen.
            // Portrait restores the chat and returns the player to its strip height.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mMsgContainer.setVisibility(View.GONE);
                mProgressContainer.setVisibility(View.GONE);
                setPlayerSize(true);
            } else {
                mMsgContainer.setVisibility(View.VISIBLE);
                // The progress area comes back only when the header is GONE; an INVISIBLE header
                // keeps it hidden here.
                if (mHeaderView.getVisibility() == View.GONE) {
                    mProgressContainer.setVisibility(View.VISIBLE);
                } else {
                    mProgressContainer.setVisibility(View.GONE);
                }
                setPlayerSize(false);
            }
            mRoot.invalidate();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on for as long as the video screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                    , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mShowAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mShowAnimation.setAnimationListener(mAnimationListener);
        mHideAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mHideAnimation.setAnimationListener(mAnimationListener);

        // The shorter side sets the height, so both orientations give the same strip. For
        // 1080x1920 or 1920x1080 the height is 1080 * 9 / 16 = 607, since integer division drops
        // the .5.
        int displayWidth = DeviceUtils.getDisplaySize(this).x;
        int displayHeight = DeviceUtils.getDisplaySize(this).y;
        if (displayWidth < displayHeight) {
            mVideoHeight = displayWidth * 9 / 16;
        } else {
            mVideoHeight = displayHeight * 9 / 16;
        }

        // The views must be bound before initPlayerLayout and the fragment helpers touch them, and
        // mVideoHeight must already be known.
        setContentView(R.layout.activity_video_player);
        ButterKnife.bind(this);
        initPlayerLayout();

        mUserId = getIntent().getStringExtra(EXTRA_USER_ID);
        mToken = getIntent().getStringExtra(EXTRA_TOKEN);
        mUser = getIntent().getParcelableExtra(EXTRA_USER);
        mStreamingHandler = new StreamingHandler(this);
        mUserAPI = new UserAPI(this);
        mCastAPI = new CastAPI(this);
        // Both fragments are added before the first load message, since the load callbacks call
        // mPlayerFragment.
        showPlayerFragment();
        showInfoFragment(true);

        // A null or empty token picks the user-id route.
        if (TextUtils.isEmpty(mToken)) {
            mStreamingHandler.sendEmptyMessage(StreamingHandler.MSG_GET_LIVE_USER);
        } else {
            mStreamingHandler.sendEmptyMessage(StreamingHandler.MSG_GET_CAST_BY_TOKEN);
        }

        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            mProgressContainer.setVisibility(View.GONE);
        }
        // Registered last, once every view field it reads is bound.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending polls end with the activity.
        mStreamingHandler.removeCallbacksAndMessages(null);

        // Only the most recent load subscription is cancelled.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * emojiHeight is the last measured height of a panel above baseOffset, and baseOffset is the
     * gap seen while no panel was open.
     */
    private int emojiHeight = 0; //表情面板高度
    private int baseOffset = 0; //键盘与软键盘的基准高度

    @Override
    public void onGlobalLayout() {
        // offsets above 220px are taken as a keyboard or emoji panel being shown
        int rootHeight = mRoot.getHeight();
        // Gap between the whole window and this activity's root. For a 1920-pixel window and a
        // 1800-pixel root the gap is 120, which becomes baseOffset; if the root later shrinks to
        // 1000, the gap of 920 gives emojiHeight 800. A gap of exactly 220 updates emojiHeight,
        // yet the check below still treats it as no panel.
        int offset = mRoot.getRootView().getHeight() - rootHeight;
        if (offset < 220) {
            baseOffset = offset;
        } else {
            emojiHeight = offset - baseOffset;
        }
        int playerHeight = mPlayerLayout.getHeight();
        float x = mPlayerLayout.getX();
        float y = mPlayerLayout.getY();
        boolean isEmojiShown = false;
        // The message fragment gets the panel height on every pass, and its own emoji state also
        // counts as a panel being open.
        if (mMsgFragment != null) {
            mMsgFragment.setEmojiHeight(emojiHeight);
            isEmojiShown = mMsgFragment.isEmojiShown();
        }
        // With no panel, the chat takes the height left under the player and is moved to start
        // just below it. With a panel open, the chat takes the full root height and moves to the
        // player's own position, covering it.
        if (offset <= 220 && !isEmojiShown) {
            ViewGroup.LayoutParams params = mMsgContainer.getLayoutParams();
            // Only a changed height is set: setting it asks for another layout pass, which calls
            // this listener again.
            if (params.height != rootHeight - playerHeight) {
                params.height = rootHeight - playerHeight;
                mMsgContainer.setLayoutParams(params);
            }
            mMsgContainer.setTranslationX(x);
            mMsgContainer.setTranslationY(playerHeight + y);
        } else {
            ViewGroup.LayoutParams params = mMsgContainer.getLayoutParams();
            if (params.height != rootHeight) {
                params.height = rootHeight;
                mMsgContainer.setLayoutParams(params);
            }
            mMsgContainer.setTranslationX(x);
            mMsgContainer.setTranslationY(y);
        }
    }

    /**
     * Reacts only while mAction is live and only for events about this screen's user.
     */
    @Subscribe
    public void onLiveChanged(LiveChangedEvent event) {
        // Reacts only in live mode and only for the same user id.
        if (TextUtils.equals(mAction, ACTION_LIVE)
                && TextUtils.equals(mUserId, event.userId)) {
            // Going offline stops the player view at once. Coming back online reloads the user
            // only when the player is showing offline, so a running stream is left alone.
            if (!event.live) {
                mPlayerFragment.showOffline();
            } else if (mPlayerFragment.getState() == VideoPlayerFragment.State.OFFLINE) {
                loadLiveUser();
            }
        }
    }

    /**
     * The toolbar home button closes the screen; every other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (android.R.id.home == item.getItemId()) {
            finish();
            result = true;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Runs the delayed load retries. onDestroy removes the pending ones, and a message that finds
     * getReference() null is dropped.
     */
    static class StreamingHandler extends WeakHandler<VideoPlayerActivity> {
        /**
         * Values for msg.what: the first reloads the cast by token, the second reloads the user by
         * id.
         */
        public static final int MSG_GET_CAST_BY_TOKEN = 0;
        public static final int MSG_GET_LIVE_USER = 1;

        public StreamingHandler(VideoPlayerActivity ref) {
            super(ref);
        }

        /**
         * Unknown message codes are ignored, and so is any message that arrives after the activity
         * has been collected.
         */
        @Override
        public void handleMessage(Message msg) {
            VideoPlayerActivity activity = getReference();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_GET_CAST_BY_TOKEN:
                        activity.loadCastByToken();
                        break;
                    case MSG_GET_LIVE_USER:
                        activity.loadLiveUser();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
