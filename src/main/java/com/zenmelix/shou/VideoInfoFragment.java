/*
 * Shows the details panel of a video player screen: the viewer count, like and hate counters with
 * toggles, the streamer's biography, and the cast's app with a launch or store button. newInstance
 * packs the user and cast into the arguments, onViewCreated reads them back, and bindDetails wires
 * the clicks once both are known. Like and hate toggles send a CastAPI request, and the returned
 * Cast goes through setCast, which redraws the counters and rebinds the details. setStreamInfo
 * sets the viewer text and the action, and a bus event then updates the live count while the
 * action is live.
 */
package com.zenmelix.shou;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Bind;

import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.base.BaseEventFragment;
import com.zenmelix.shou.event.ViewerChangedEvent;
import com.zenmelix.shou.route.app.AppActivity;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.vec.util.ContextUtils;
import io.vec.util.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Used as its own click listener, so onClick switches on view ids for the user panel, the like and
 * hate counters, the app panel and the app action button.
 */
public class VideoInfoFragment extends BaseEventFragment implements View.OnClickListener {


    /**
     * Kept so setStreamInfo can reveal the whole panel and bindDetails can find the user panel,
     * which has no binding.
     */
    private View rootView;

    @Bind(R.id.appPanel)
    View appPanelView;

    @Bind(R.id.viewers)
    TextView viewersView;

    /**
     * Each counter has a progress view that replaces it while a request runs, and updateReactions
     * swaps them back.
     */
    @Bind(R.id.like)
    TextView likersView;

    @Bind(R.id.mLikeProgress)
    View likeProgress;

    @Bind(R.id.hate)
    TextView hatersView;

    @Bind(R.id.mHatersProgress)
    View hatersProgress;

    @Bind(R.id.appIcon)
    ImageView appIconView;

    @Bind(R.id.appName)
    TextView appNameText;

    @Bind(R.id.mBiographyText)
    TextView biographyText;

    @Bind(R.id.mAppActionView)
    Button appActionView;

    /**
     * user and cast come from the arguments and can be replaced later by setStreamInfo and
     * setCast.
     */
    private User user;
    private Cast cast;
    /**
     * Cached by bindApp and read by onClick, so the button's behaviour matches the label it shows.
     */
    private boolean appInstalled;

    CastAPI castApi;
    /**
     * Only setStreamInfo sets this, so until it runs the live viewer events are ignored.
     */
    private String action;

    /**
     * The keys used here must match the getParcelable calls in onViewCreated.
     */
    public static VideoInfoFragment newInstance(User user, Cast cast, String action){
        VideoInfoFragment fragment = new VideoInfoFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("user", user);
        arguments.putParcelable("cast", cast);
        arguments.putString("action", action);

        fragment.setArguments(arguments);
        return fragment;
    }

    public VideoInfoFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before any view exists, because the toggles and their callbacks use it.
        castApi = new CastAPI(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info_video_player, container, false);
        // Fills the @Bind fields from the inflated layout, so every bound view is null before this
        // runs.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An install made in the store shows when the screen comes back.
        bindDetails();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read here rather than in onCreate because bindDetails needs the bound views.
        user = getArguments().getParcelable("user");
        cast = getArguments().getParcelable("cast");

        bindDetails();

        // newInstance never stores this key, so the default of -1 applies and the text is left
        // unchanged unless a caller adds it.
        int viewerCount = getArguments().getInt("viewers", -1);

        if (viewerCount >= 0){
            viewersView.setText(getString(R.string.n_live_viewers, String.valueOf(viewerCount)));
        }
    }

    /**
     * A null cast is ignored, so the current counters and bindings stay.
     */
    public void setCast(Cast cast) {
        if (cast != null) {
            this.cast = cast;
            updateReactions();
            bindDetails();
        }
    }

    /**
     * Needs the view to exist, since it writes to viewersView and rootView. Example: for a live
     * action with liveViewers 12, "12" is formatted into n_live_viewers and viewers is not used.
     */
    public void setStreamInfo(String action, User user, int liveViewers, int viewers){
        this.action = action;
        this.user = user;

        if (TextUtils.equals(this.action, VideoPlayerActivity.ACTION_LIVE)){
            viewersView.setText(getString(R.string.n_live_viewers, String.valueOf(liveViewers)));
        } else {
            // Outside a live stream, the hosting activity is cast to VideoPlayerActivity and its
            // header is shown.
            viewersView.setText(getString(R.string.n_viewers, String.valueOf(viewers)));
            ((VideoPlayerActivity)getActivity()).setHeaderVisibility(View.VISIBLE);
        }

        // The panel becomes visible here.
        rootView.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onViewerChanged(ViewerChangedEvent event){

        // The count changes only when the event names this fragment's user and the action is live,
        // and user must already be set.
        if (TextUtils.equals(event.viewerName, user.id) && TextUtils.equals(action, VideoPlayerActivity.ACTION_LIVE)){
            viewersView.setText(getString(R.string.n_live_viewers, String.valueOf(event.viewerCount)));
        }
    }

    @Override
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.user_panel:
                // Only reachable after bindDetails, which sets this listener once user is
                // non-null.
                ProfileActivity.start(getActivity(), user.id, user.username, user.display_name);
                break;

            case R.id.like:
                toggleLike();
                break;

            case R.id.hate:
                toggleHate();
                break;

            case R.id.appPanel:
                // The icon extra reads cast.app.icon directly, while the poster extra is only
                // added when a poster exists.
                Intent intent = new Intent(getActivity(), AppActivity.class);
                intent.putExtra("appId", cast.app.id);
                intent.putExtra("appName", cast.app.label);
                if (cast.app.poster != null) {
                    intent.putExtra("detail:header:image", cast.app.poster.medium_url);
                }
                intent.putExtra("icon", cast.app.icon.medium_url);
                startActivity(intent);

                // Logged after the activity starts, using the app label as the event value.
                ShouApplication.logEvent(getActivity(), "Content consumption", "Game viewed", cast.app.label);
                break;
            case R.id.mAppActionView:
                // Launch or store page is chosen by appInstalled as read at the last bindApp, which
                // onResume repeats.
                if (cast.app != null) {
                    ShouApplication.logEvent(getActivity(), "Content consumption", "Game opened", cast.app.package_name);

                    if (appInstalled){
                        ContextUtils.launchApp(getActivity(), cast.app.package_name);
                    } else {
                        ContextUtils.openMarketPage(getActivity(), cast.app.package_name, cast.app.store_url);
                    }
                }
                break;
        }
    }

    /**
     * Hides the count and shows progress until the request ends. The current is_liked_by flag
     * picks unlike or like. On success the server's Cast replaces the local one through setCast.
     * On failure updateReactions redraws the unchanged cast and removes the progress. isAdded
     * guards callbacks that arrive after the fragment is detached.
     */
    private void toggleLike() {
        if (cast != null) {
            likersView.setVisibility(View.INVISIBLE);
            likeProgress.setVisibility(View.VISIBLE);

            if (cast.is_liked_by) {
                castApi.unlike(cast.token, new Callback<Cast>() {
                    @Override
                    public void success(Cast cast, Response response) {
                        if (isAdded()) {
                            setCast(cast);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isAdded()) {
                            CastAPI.handlerError(error, getActivity());
                            updateReactions();
                        }
                    }
                });
            } else {
                castApi.like(cast.token, new Callback<Cast>() {
                    @Override
                    public void success(Cast cast, Response response) {
                        if (isAdded()) {
                            setCast(cast);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isAdded()) {
                            CastAPI.handlerError(error, getActivity());
                            updateReactions();
                        }
                    }
                });
            }
        }
    }

    /**
     * Same flow as toggleLike, applied to the hate counter, using is_hated_by to choose between
     * unhate and hate.
     */
    private void toggleHate() {
        if (cast != null) {
            hatersView.setVisibility(View.INVISIBLE);
            hatersProgress.setVisibility(View.VISIBLE);

            if (cast.is_hated_by) {
                castApi.unhate(cast.token, new Callback<Cast>() {
                    @Override
                    public void success(Cast cast, Response response) {
                        if (isAdded()) {
                            setCast(cast);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isAdded()) {
                            CastAPI.handlerError(error, getActivity());
                            updateReactions();
                        }
                    }
                });
            } else {
                castApi.hate(cast.token, new Callback<Cast>() {
                    @Override
                    public void success(Cast cast, Response response) {
                        if (isAdded()) {
                            setCast(cast);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isAdded()) {
                            CastAPI.handlerError(error, getActivity());
                            updateReactions();
                        }
                    }
                });
            }
        }
    }

    /**
     * Redraws both counters from cast and always clears the progress views, so it also serves as
     * the undo after a failed request. Example: num_likers 5 with is_liked_by true shows "5" with
     * ic_like, and false shows it with ic_like_off.
     */
    final void updateReactions() {
        if (cast != null) {
            likersView.setVisibility(View.VISIBLE);
            likeProgress.setVisibility(View.GONE);
            hatersView.setVisibility(View.VISIBLE);
            hatersProgress.setVisibility(View.GONE);

            likersView.setText(String.valueOf(cast.num_likers));
            hatersView.setText(String.valueOf(cast.num_haters));

            if (cast.is_liked_by) {
                likersView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0);
            } else {
                likersView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_off, 0, 0, 0);
            }

            if (cast.is_hated_by) {
                hatersView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hate, 0, 0, 0);
            } else {
                hatersView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_hate_off, 0, 0, 0);
            }
        }
    }

    /**
     * Like, hate and the user panel become clickable only once both user and cast are known. bindApp assumes
     * cast.app and its icon are non-null.
     */
    private void bindDetails() {
        // Both values must be present, because each one arrives separately through the arguments,
        // setStreamInfo or setCast.
        if (user != null && cast != null) {
            likersView.setOnClickListener(this);
            hatersView.setOnClickListener(this);
            rootView.findViewById(R.id.user_panel).setOnClickListener(this);

            // An empty biography hides the view. Otherwise the text is parsed as HTML.
            if (StringUtils.isEmpty(user.biography)) {
                biographyText.setVisibility(View.GONE);
            } else {
                biographyText.setVisibility(View.VISIBLE);
                biographyText.setText(Html.fromHtml(user.biography));
            }

            // Bind app
            bindApp(cast.app);
        }
    }

    private void bindApp(App app) {
        // Runs again on every bindDetails call, including each onResume and each setCast.
        appNameText.setText(app.label);

        // The placeholder shows until the small icon loads, and fit sizes the image to
        // appIconView.
        Picasso.with(getActivity()).load(app.icon.small_url)
                .placeholder(R.drawable.image_app_default).fit().into(appIconView);

        // Bind Mobile App Action

        if ("android".equalsIgnoreCase(app.platform) && !TextUtils.isEmpty(app.package_name)) {
            // Only an android app with a package name gets the button, and the installed check is
            // what picks the play or store label.
            appInstalled = ContextUtils.isPackageInstalled(getActivity(), app.package_name);

            if (appInstalled){
                appActionView.setText(R.string.play);
            } else {
                appActionView.setText(R.string.play_store);
            }

            appActionView.setVisibility(View.VISIBLE);
            appActionView.setOnClickListener(this);
        } else {
            // Hidden for other platforms or a missing package name, and appInstalled keeps its
            // last value.
            appActionView.setVisibility(View.GONE);
        }

        // Set on every bind, while the app panel click reads cast.app at the moment it is tapped.
        appPanelView.setOnClickListener(this);
    }

}
