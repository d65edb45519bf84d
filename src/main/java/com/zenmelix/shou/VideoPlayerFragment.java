/*
 * Plays an HLS video stream in a fragment through an ExoMediaPlayer that draws onto a TextureView,
 * with fading controls, a seek bar, video rotation, a fullscreen toggle and sharing. A caller
 * passes a cast to bindCast, which stores the URL and action, builds and prepares the player, and
 * attaches the surface if the texture already exists. Player callbacks map each playback state to
 * the State field, and applyState turns that state into view changes. One handler carries delayed
 * messages that hide the controls after 3 seconds, refresh progress and reapply the system UI
 * flags, and a Timer runs a seek bar task while video plays. Pausing the fragment releases the
 * player and keeps its position, unless a share is open, and resuming either restarts the paused
 * player or rebuilds it through bindCast.
 */
package com.zenmelix.shou;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseFragment;
import com.zenmelix.shou.player.EventLogger;
import com.zenmelix.shou.player.ExoMediaPlayer;
import com.zenmelix.shou.player.HlsRendererBuilder;

import io.vec.util.LogUtils;
import io.vec.util.TimeUtils;
import io.vec.util.WeakHandler;

import java.net.SocketTimeoutException;
import java.util.Timer;

/**
 * Acts as its own surface, click and player listener, so all callbacks land here and share the
 * state, player and view fields below.
 */
public class VideoPlayerFragment extends BaseFragment
        implements TextureView.SurfaceTextureListener, View.OnClickListener, ExoMediaPlayer.Listener {
    // =========================================================================
    // Inner Classes
    // =========================================================================
    public enum  State {
        /**
         * Set only when the fragment has no video URL; it shows the loading indicator alone.
         */
        UNKNOWN,
        IDLE,
        PREPARING,
        BUFFERING,
        PLAYING,
        PAUSED,
        END,
        /**
         * Entered from onError; tapping the play button in this state rebinds the same cast.
         */
        ERROR,
        /**
         * Set only through showOffline, which also releases the player.
         */
        OFFLINE,
    }

    /**
     * Runs delayed messages on the fragment's behalf and drops them once the fragment is gone or
     * no longer added.
     */
    static class PlayerHandler extends WeakHandler<VideoPlayerFragment> {

        public PlayerHandler(VideoPlayerFragment owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference is null once the owner has been collected, so a late message does
            // nothing.
            VideoPlayerFragment owner = getReference();
            if (owner == null || !owner.isAdded()) {
                return;
            }

            owner.dispatchPlayerMessage(msg);

        }
    }

    // =========================================================================
    // Fields
    // =========================================================================

    private Timer seekTimer;

    /**
     * Created in onCreate; message 1000 refreshes progress, 1001 hides the controls and 1002
     * reapplies the system UI flags.
     */
    PlayerHandler handler;

    /**
     * Loaded in initViews; all four share animationListener, which sets the final visibility when
     * each ends.
     */
    Animation controlsFadeIn;
    Animation controlsFadeOut;
    Animation infoFadeIn;
    Animation infoFadeOut;
    /**
     * Kept from onAttach so EventLogger and the analytics calls have a context.
     */
    private Activity activity;

    // =========================================================================
    // View binding
    // =========================================================================

    TextureView textureView;
    /**
     * Shown only in the OFFLINE state and hidden by UNKNOWN and PREPARING.
     */
    ImageView cover;
    View wholePanel;
    View controllers;
    View infoPanel;
    View loading;
    SeekBar seekBar;
    TextView titleView;
    TextView startText;
    TextView endText;
    ImageView playPause;
    TextView errorText;
    ImageView liveView;
    ImageButton rotateView;
    ImageButton shareView;
    ImageButton fullscreenButton;

    // =========================================================================
    // Vars
    // =========================================================================

    private String videoUrl;
    /**
     * Set only by bindCast; isLive compares it with the live action, and onResume rebinds only
     * when it is non-empty.
     */
    private String action;

    private User user;
    private Cast cast;
    ExoMediaPlayer player;
    /**
     * True for a new player or after an error; preparePlayer calls prepare once and clears it.
     */
    private boolean needsPrepare;
    State state;
    private long duration;
    /**
     * Saved by releasePlayer from the current position, and a new non-live player seeks to it
     * before prepare, so playback resumes where it stopped. It starts at 0.
     */
    private long resumePosition;
    private EventLogger eventLogger;

    /**
     * Zero until the first size callback; onConfigurationChanged skips the aspect fix while either
     * is zero.
     */
    int videoWidth = 0;
    int videoHeight = 0;
    /**
     * Degrees, taken from the cast and cycled by rotateVideo in 90 degree steps.
     */
    private int rotation = 0;

    /**
     * A Configuration orientation value, read in onCreateView and updated on each configuration
     * change.
     */
    private int orientation = 0;
    /**
     * Flips as soon as an animation starts, before the views reach their final visibility.
     */
    boolean controlsShown;
    /**
     * Set while the share chooser is open, so onPause pauses the player instead of releasing it.
     */
    private boolean shareLaunched = false;

    // =========================================================================
    // Static Methods
    // =========================================================================

    public static VideoPlayerFragment newInstance(Uri uri) {
        // A null uri is stored as an empty string, which onActivityCreated treats as no video and
        // shows the UNKNOWN state.
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putString("uri", uri == null ? "" : uri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    // =========================================================================
    // Methods
    // =========================================================================
    private void applyAspectRatio(int videoWidth, int videoHeight) {
        // Fits the video inside the view with its aspect ratio kept, centres it, then applies
        // rotation. Example with a 1080x1920 view and a 1280x720 video: the ratio is 0.5625 and
        // 1080 * 0.5625 = 607, which is under 1920, so the size is 1080x607 and deltaY is (1920 -
        // 607) / 2 = 656.5.
        int width = textureView.getWidth();
        int height = textureView.getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;

        float newWidth;
        float newHeight;

        // If the video at full width is shorter than the view, it fills the width; otherwise it
        // fills the height. Example with a 1920x1080 view and a 720x1280 video: 1920 * 1.778 =
        // 3413 exceeds 1080, so the width becomes 1080 / 1.778 = 607 and deltaX is 656.5.
        if (height > (int) (width * aspectRatio)) {
            newWidth = width;
            newHeight = (int) (width * aspectRatio);
        } else {
            newWidth = (int) (height / aspectRatio);
            newHeight = height;
        }

        float deltaX = (width - newWidth) / 2;
        float deltaY = (height - newHeight) / 2;

        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        // The scale is relative to the view size, so 607 / 1920 gives about 0.316 on the y axis in
        // the first example.
        matrix.setScale(newWidth / width, newHeight / height);
        matrix.postTranslate(deltaX, deltaY);
        textureView.setTransform(matrix);
        // A quarter turn swaps the fitted width and height, so the whole view is scaled by their
        // ratio. In the first example 607 / 1080 gives about 0.562.
        if (rotation == 90 || rotation == 270) {
            textureView.setScaleX(newHeight / newWidth);
            textureView.setScaleY(newHeight / newWidth);
        } else {
            textureView.setScaleX(1);
            textureView.setScaleY(1);
        }
        textureView.setRotation(rotation);
    }

    final void cancelProgressTimer() {
        // A null timer means none has been started yet; a cancelled Timer cannot be scheduled
        // again, which is why startProgressTimer makes a new one.
        if (seekTimer != null) {
            seekTimer.cancel();
        }
    }

    private void dispatchPlayerMessage(Message msg) {
        switch (msg.what) {
        case 1000:
            // The player may already be released when a queued message arrives.
            if (player != null) {
                updateProgress(player.getCurrentPosition(), duration);
            }
            break;
        case 1001:
            hideControls();
            break;
        case 1002:
            applySystemUiVisibility();
            break;
        }
    }

    /**
     * Only sets views for the given state; it never changes the state field. IDLE leaves the views
     * as they are, and PAUSED only ends the loading indicator.
     */
    private void applyState(State state) {
        // Each state that hides or shows controls goes through the fade animations, so visibility
        // changes finish only when they end.
        switch (state) {
        case UNKNOWN:
            hideControls();
            cover.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            playPause.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            break;
        case PREPARING:
            hideControls();
            cover.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            playPause.setImageResource(R.drawable.ic_player_pause);
            playPause.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            break;
        case BUFFERING:
            // The duration is known once the player is prepared, so it is first read once
            // buffering starts.
            loadDuration();
            loading.setVisibility(View.VISIBLE);
            playPause.setImageResource(R.drawable.ic_player_pause);
            playPause.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            break;
        case PLAYING:
            loading.setVisibility(View.GONE);
            startProgressTimer();
            break;
        case PAUSED:
            loading.setVisibility(View.GONE);
            break;
        case END:
            // Pending hide messages are dropped so the controls stay up on the finished screen.
            handler.removeMessages(1001);
            showControls();
            loading.setVisibility(View.GONE);
            playPause.setImageResource(R.drawable.ic_player_replay);
            playPause.setVisibility(View.VISIBLE);
            break;
        case ERROR:
            handler.removeMessages(1001);
            showControls();
            loading.setVisibility(View.GONE);
            playPause.setImageResource(R.drawable.ic_player_replay);
            playPause.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.VISIBLE);
            break;
        case OFFLINE:
            cover.setVisibility(View.VISIBLE);
            showControls();
            loading.setVisibility(View.GONE);
            playPause.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            // Going offline stops playback and saves the position through releasePlayer.
            releasePlayer();
            break;
        }
    }

    private void setPortraitOrientation(boolean portrait) {
        // Requests a fixed orientation; onConfigurationChanged then gets the new one and updates
        // the UI flags and button.
        if (portrait) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void applyPlayButtonState(State state) {
        // Other states leave the button as applyState set it.
        switch (state) {
        case PLAYING:
            playPause.setImageResource(R.drawable.ic_player_pause);
            // isShown is true only if the controls and all their parents are visible, so the
            // button is not revealed while the controls are hidden.
            if (controllers.isShown()) {
                playPause.setVisibility(View.VISIBLE);
            }
            break;
        case PAUSED:
            playPause.setImageResource(R.drawable.ic_player_play);
            break;
        }
    }

    private void preparePlayer() {
        // The player and its event logger are created together, so releasePlayer can rely on both
        // being non-null at once.
        if (player == null) {
            player = new ExoMediaPlayer(new HlsRendererBuilder(HlsRendererBuilder.getUserAgent(), videoUrl));
            player.addListener(this);
            // Live streams start at the live edge, so the saved position applies only to on-demand
            // video.
            if (!isLive()) {
                player.seekTo(resumePosition);
            }
            needsPrepare = true;
            eventLogger = new EventLogger(activity);
            eventLogger.start();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
        }
        // Called again after an error, this re-prepares the existing player because onError set
        // needsPrepare.
        if (needsPrepare) {
            player.prepare();
            needsPrepare = false;
        }
        // If the texture is not ready yet, onSurfaceTextureAvailable attaches the surface and
        // starts playback later.
        if (textureView.getSurfaceTexture() != null) {
            player.setSurface(new Surface(textureView.getSurfaceTexture()));
            maybeStartPlayback();
        }
    }

    private void maybeStartPlayback() {
        // Playback starts only once the player holds a valid surface, so video never plays without
        // a target.
        if (player.getSurface().isValid()) {
            player.play();
        }
    }

    private void releasePlayer() {
        // The progress timer ends with the player; the next PLAYING state starts it again.
        cancelProgressTimer();
        if (player != null) {
            // The position is read before release, when the player can still report it.
            resumePosition = player.getCurrentPosition();
            player.release();
            player = null;
            eventLogger.end();
            eventLogger = null;
        }
    }

    private void setupSystemUiListener() {
        // Whenever the system bars come back, the immersive or visible flags are reapplied 3
        // seconds later through message 1002.
        getActivity().getWindow().getDecorView()
                .setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // A clear fullscreen bit means the bars are showing again.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    handler.sendEmptyMessageDelayed(1002,
                                            3000L
                                    );
                                }
                            }
                        }
                );
    }

    private void toggleImmersiveMode() {
        int uiOptions = getActivity().getWindow().getDecorView().getSystemUiVisibility();
        // The flag is set when OR-ing it in leaves the value unchanged; the result only chooses
        // the log message.
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            LogUtils.info("VideoPlayerFragment", "Turning immersive mode mode off. ");
        } else {
            LogUtils.info("VideoPlayerFragment", "Turning immersive mode mode on.");
        }

        // Starting from zero, each XOR sets its flag, so on API 19 and above the value hides
        // navigation, is fullscreen and is sticky immersive; older versions get fewer flags.
        int newUiOptions = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    private void initViews() {
        textureView.setSurfaceTextureListener(this);

        // The first of the four compound drawables is the left one; auto-mirroring flips it in
        // right-to-left layouts.
        Drawable[] drawables = titleView.getCompoundDrawables();

        if (drawables != null && drawables[0] != null) {
            DrawableCompat.setAutoMirrored(drawables[0], true);
        }
        titleView.setOnClickListener(this);

        loading.setVisibility(View.GONE);

        rotateView.setOnClickListener(this);

        // Hides the seek bar and end time for live video; it runs again in bindCast once the
        // action is known.
        reportPlaybackType();

        fullscreenButton.setOnClickListener(this);
        shareView.setOnClickListener(this);

        controlsFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.controllers_fade_in);
        controlsFadeIn.setAnimationListener(animationListener);
        controlsFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.controllers_fade_out);
        controlsFadeOut.setAnimationListener(animationListener);
        infoFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.info_fade_in);
        infoFadeIn.setAnimationListener(animationListener);
        infoFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.info_fade_out);
        infoFadeOut.setAnimationListener(animationListener);
    }

    private void updateFullscreenButton() {
        // The button shows a selected look in landscape, matching the fullscreen toggle in
        // onClick.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreenButton.setSelected(true);
        } else {
            fullscreenButton.setSelected(false);
        }
    }

    private void reportPlaybackType() {
        // Each call also logs one analytics event with the detected playback type.
        if (isLive()) {
            endText.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            liveView.setVisibility(View.VISIBLE);
            ShouApplication.logEvent(activity,
                    "Detect report", "Video playback type",
                    "Video playback live"
            );
        } else {
            ShouApplication.logEvent(activity,
                    "Detect report", "Video playback type",
                    "Video playback vod"
            );
        }
    }

    private boolean isLive() {
        // Comparing the constant with action is null-safe, so an unbound fragment counts as
        // on-demand.
        return VideoPlayerActivity.ACTION_LIVE.equals(action);
    }

    private void loadDuration() {
        if (player == null) {
            return;
        }

        // Only the first positive value is kept; later calls skip while duration > 0. Example: a
        // duration of 45000 ms sets the seek bar max to 45000.
        if (duration <= 0) {
            duration = player.getDuration();
            if (duration > 0) {
                endText.setText(TimeUtils.formatMillis(duration));
                seekBar.setMax((int) duration);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        // Each tap toggles the controls and, when showing them, schedules a hide in 3 seconds.
        wholePanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Is the player is in one of these states, it makes no sense to go on
                if (state == State.UNKNOWN || state == State.IDLE || state == State.END
                        || state == State.PREPARING || state == State.ERROR
                        || state == State.OFFLINE) {
                    // Consuming the touch leaves the controls as applyState set them in these
                    // states.
                    return true;
                }
                handler.removeMessages(1001);
                if (controlsShown) {
                    hideControls();
                } else {
                    showControls();
                    handler.sendEmptyMessageDelayed(1001, 3000L);
                }
                // Returning false lets the touch go on to other listeners.
                return false;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's buffered part is a share of the maximum. Example: a max of 45000 and
                // 40 percent buffered gives 40 * 45000 / 100 = 18000.
                if (player != null) {
                    startText.setText(TimeUtils.formatMillis(progress));
                    int percent = player.getBufferedPercentage();
                    seekBar.setSecondaryProgress(percent * seekBar.getMax() / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Timer updates are stopped while the thumb is dragged so they do not move it
                // back; the timer starts again when the player next reports PLAYING.
                cancelProgressTimer();

                handler.removeMessages(1001);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // The progress is in milliseconds, the same unit as the duration used as the
                    // maximum.
                    player.seekTo(seekBar.getProgress());
                    handler.sendEmptyMessageDelayed(1001, 3000L);
                }
            }
        });

        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
    }

    final void togglePlayPause() {
        // Called from the play button and from onPause and onResume, it moves between PAUSED and
        // PLAYING itself, without waiting for the player callback.
        switch (state) {
        case PAUSED:
            player.play();
            state = State.PLAYING;
            startProgressTimer();
            handler.sendEmptyMessageDelayed(1001, 3000L);
            break;
        case PLAYING:
            player.pause();
            state = State.PAUSED;
            cancelProgressTimer();
            handler.removeMessages(1001);
            break;
        case END:
            // Replays a finished video from the start.
            restartPlayback();
            startProgressTimer();
            handler.sendEmptyMessageDelayed(1001, 3000L);
            break;
        case ERROR:
            // Rebinds the same cast; onError set needsPrepare, so the existing player is prepared
            // again.
            bindCast(action, cast, user);
            break;
        default:
            // Any other state, such as BUFFERING or PREPARING, releases the player and keeps the
            // position.
            releasePlayer();
        }
        // The icon follows the updated state; END becomes PLAYING in restartPlayback.
        applyPlayButtonState(state);
    }

    private void restartPlayback() {
        player.play();
        player.seekTo(0);
        state = State.PLAYING;
        applyPlayButtonState(state);
    }

    /**
     * Sets final visibility when each fade ends, so views stay visible during a fade out and only
     * appear after a fade in.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == controlsFadeIn) {
                controllers.setVisibility(View.VISIBLE);
                // The play button stays hidden while buffering or offline, even when the controls
                // show.
                if (state == State.BUFFERING || state == State.OFFLINE) {
                    playPause.setVisibility(View.GONE);
                } else {
                    playPause.setVisibility(View.VISIBLE);
                }
            } else if (animation == controlsFadeOut) {
                controllers.setVisibility(View.GONE);
                playPause.setVisibility(View.GONE);
            } else if (animation == infoFadeIn) {
                infoPanel.setVisibility(View.VISIBLE);
            } else if (animation == infoFadeOut) {
                infoPanel.setVisibility(View.GONE);
            }
        }
    };

    final void showControls() {
        controlsShown = true;
        controllers.startAnimation(controlsFadeIn);
        infoPanel.startAnimation(infoFadeIn);
    }

    final void hideControls() {
        controlsShown = false;
        controllers.startAnimation(controlsFadeOut);
        infoPanel.startAnimation(infoFadeOut);
    }

    private void startProgressTimer() {
        // Cancelling first keeps a single timer. The task runs first after 100 ms and then every
        // second.
        cancelProgressTimer();
        seekTimer = new Timer();
        seekTimer.scheduleAtFixedRate(new VideoPlayerFragment$UpdateSeekBarTask(this), 100L,
                1000L
        );
    }

    private void shareVideo() {
        // With no cast bound there is nothing to share, and shareLaunched stays false.
        if (cast != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.share_cast, cast.title, getString(R.string.url, cast.token))
            );
            intent.setType("text/plain");
            // Request code 100 is matched in onActivityResult, which clears shareLaunched.
            startActivityForResult(intent, 100);
            shareLaunched = true;
        }
    }

    private void rotateVideo() {
        // Any other starting value, such as an odd cast rotation, is left unchanged, but the
        // aspect fit is still applied.
        switch (rotation) {
        case 0:
            rotation = 90;
            break;
        case 90:
            rotation = 180;
            break;
        case 180:
            rotation = 270;
            break;
        case 270:
            rotation = 0;
            break;
        }
        applyAspectRatio(videoWidth, videoHeight);
    }

    public void showOffline() {
        state = State.OFFLINE;
        applyState(state);
    }

    // =========================================================================
    // ExoMediaPlayer.Listener
    // =========================================================================

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // The size is stored so rotation and configuration changes can fit the video again.
        videoWidth = width;
        videoHeight = height;
        applyAspectRatio(width, height);
    }

    @Override
    public void onError(Exception e) {
        LogUtils.error("VideoPlayerFragment", e);

        needsPrepare = true;
        // A bad response code is itself an HttpDataSourceException, so it is checked first.
        if (e instanceof HttpDataSource.InvalidResponseCodeException) {
            // Messages go from most to least specific; any other failure gets the general playback
            // error text.
            errorText.setText(R.string.cast_invalid_data_error_text);
        } else if (e instanceof HttpDataSource.HttpDataSourceException
                || e instanceof SocketTimeoutException) {
            errorText.setText(R.string.cast_playback_not_available_error_text);
        } else {
            errorText.setText(R.string.playback_failed_error_text);
        }
        state = State.ERROR;
        applyState(state);
    }

    public void bindCast(String action, Cast cast, User user) {
        // Fields are set before preparePlayer, which reads videoUrl and uses action through
        // isLive.
        this.cast = cast;
        this.user = user;
        this.videoUrl = cast.video_url;
        this.action = action;
        rotation = cast.rotation;
        // An empty cast title falls back to the user's name.
        titleView.setText(TextUtils.isEmpty(cast.title) ? user.username : cast.title);
        reportPlaybackType();
        preparePlayer();
        // Applies whatever state was last set, since preparing the player reports new states
        // through onStateChanged.
        applyState(state);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
        case ExoPlayer.STATE_READY:
            // Ready while paused, as after a seek, stays paused.
            state = playWhenReady ? State.PLAYING : State.PAUSED;
            text += "ready";
            break;
        case ExoPlayer.STATE_BUFFERING:
            state = State.BUFFERING;
            text += "buffering";
            break;
        case ExoPlayer.STATE_PREPARING:
            state = State.PREPARING;
            text += "preparing";
            break;
        case ExoPlayer.STATE_IDLE:
            state = State.IDLE;
            text += "idle";
            break;
        case ExoPlayer.STATE_ENDED:
            state = State.END;
            text += "ended";
            break;
        // Unknown player states leave the state field unchanged, and it is applied again below.
        default:
            text += "unknown";
            break;
        }

        LogUtils.info("VideoPlayerFragment", "%s", text);
        applyState(state);
    }

    public State getState() {
        return state;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void applySystemUiVisibility() {
        // Landscape goes immersive; portrait shows the system bars and clears the window
        // fullscreen flag.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleImmersiveMode();
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // =========================================================================
    // Android Lifecycle Methods
    // =========================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hardware volume keys then change the media stream while this screen is open.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (TextUtils.isEmpty(videoUrl)) {
            state = State.UNKNOWN;
            applyState(state);
        }
        // With a URL given, no state has been set yet.
        if (state != null) {
            applyPlayButtonState(state);
        }
        setupListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the share chooser uses this code, so other results leave the share flag alone.
        if (requestCode == 100) {
            shareLaunched = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The reference is stored before super, so it is set before any other setup runs.
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The title acts as a back button.
        case R.id.title:
            getActivity().onBackPressed();
            break;
        case R.id.rotate:
            // Resets the 3 second hide timer so the controls stay while rotating.
            handler.removeMessages(1001);
            handler.sendEmptyMessageDelayed(1001, 3000L);
            rotateVideo();
            break;
        case R.id.fullscreen:
            // Landscape requests portrait and portrait requests landscape.
            setPortraitOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE);
            break;
        case R.id.share:
            shareVideo();
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        this.orientation = newConfig.orientation;
        applySystemUiVisibility();
        updateFullscreenButton();
        // The delay and the one-time layout listener wait for the view's new size, since the
        // aspect fit reads the view's width and height.
        textureView.postDelayed(new Runnable() {
            @Override
            public void run() {
                textureView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Both sizes must be known, because the ratio divides by the
                                // width.
                                if (videoWidth != 0 && videoHeight != 0) {
                                    applyAspectRatio(videoWidth, videoHeight);
                                }

                                // Removing the listener makes the fit run once per configuration
                                // change.
                                textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                );
            }
        }, 50);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate; the listener reaches handler only when the system UI changes.
        setupSystemUiListener();

        handler = new PlayerHandler(this);

        // Only a URL is read here; the action, cast and user come later through bindCast.
        if (getArguments() != null) {
            videoUrl = getArguments().getString("uri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);
        ButterKnife.bind(this, view);
        // Read before updateFullscreenButton so the button matches the starting orientation.
        orientation = getResources().getConfiguration().orientation;
        initViews();
        updateFullscreenButton();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Drops pending hide messages; PlayerHandler also ignores messages once the fragment is no
        // longer added.
        handler.removeMessages(1001);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a player that is set to play is affected; a paused one is left in place.
        if (player != null && player.getPlayWhenReady()) {
            if (shareLaunched) {
                // While sharing, this pauses and keeps the player if it is PLAYING; in other
                // states togglePlayPause releases it.
                togglePlayPause();
            } else {
                releasePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A kept but paused player, such as after a share, is resumed in place.
        if (player != null && !player.getPlayWhenReady()) {
            togglePlayPause();
        } else if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(action)) {
            // Rebuilds a released player. action is set only in bindCast, so this runs only after
            // a cast was bound, and cast and user hold those values.
            bindCast(action, cast, user);
        }
    }

    // =========================================================================
    // TextureView.SurfaceTextureListener
    // =========================================================================

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A player created before the texture existed gets its surface here.
        if (player != null) {
            player.setSurface(new Surface(surfaceTexture));
            maybeStartPlayback();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (player != null) {
            // The player stops drawing before the surface goes away.
            player.clearSurface();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    private void updateProgress(long currentMs, long totalLength) {
        // Millisecond values are cast to int for the seek bar, and the max is reset on each update
        // from the duration field.
        seekBar.setProgress((int) currentMs);
        seekBar.setMax((int) totalLength);
        startText.setText(TimeUtils.formatMillis(currentMs));
        endText.setText(TimeUtils.formatMillis(totalLength));
    }
}
