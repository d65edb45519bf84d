/*
 * Shows a grid of casts fetched through CastAPI, loaded when the view is first created, on
 * pull-to-refresh and on retry. updateColumnCount derives the column count and cell width from the
 * screen width. It must run before cells are built, because getView sizes each cell from
 * columnWidth, and it runs again on configuration changes. Snapshots load through a Volley
 * ImageLoader owned by this fragment and avatars through Picasso. Tapping a cell opens the video
 * player, and tapping an avatar opens the poster's profile.
 */
package com.zenmelix.shou;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.base.PullListFragment;
import com.zenmelix.shou.route.user.ProfileActivity;
import com.squareup.picasso.Picasso;

import io.vec.util.ConvertUtils;
import io.vec.util.DeviceUtils;
import io.vec.util.ImageMemoryCache;
import io.vec.util.StringUtils;

public class FeedFragment extends PullListFragment<Cast> implements AdapterView.OnItemClickListener {
    CastAPI castAPI;
    private GridView gridView;
    private int columnWidth;
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    public static FeedFragment newInstance(String username) {
        FeedFragment fragment = new FeedFragment();
        Bundle arguments = new Bundle();
        arguments.putString("UserId", username);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Fits as many 280dp columns as the screen allows, with at least one, then divides what is
     * left after (columnCount + 1) gaps of 8dp. Example: if the screen is 1920px and 280dp
     * converts to 840px, columnCount is 2 and the gaps total 24dp; if that converts to 72px,
     * columnWidth is (1920 - 72) / 2 = 924.
     */
    private void updateColumnCount() {
        int screenWidth = DeviceUtils.getScreenSize(getActivity()).x;
        int minColumnWidth = ConvertUtils.dpToPx(getActivity(), 280f);
        int columnCount = screenWidth / minColumnWidth;
        if (columnCount == 0) {
            columnCount = 1;
        }
        int columnSpacing = ConvertUtils.dpToPx(getActivity(), (columnCount + 1) * 8);
        columnWidth = (screenWidth - columnSpacing) / columnCount;
        // gridView is null until onViewCreated, so an earlier call only updates columnWidth.
        if (gridView != null) {
            gridView.setNumColumns(columnCount);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        fetchList(castAPI.casts());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewGroup.LayoutParams params;
        if (view == null) {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.view_feed, parent, false);
            // Cells keep a 16:10 ratio using integer division, so a 924px width gives a 577px
            // height.
            params = new AbsListView.LayoutParams(columnWidth, columnWidth * 10 / 16);
            view.setLayoutParams(params);
        } else {
            params = view.getLayoutParams();
            if (params != null && params.width != columnWidth) {
                params.width = columnWidth;
                params.height = columnWidth * 10 / 16;
            }
        }
        NetworkImageView preview = findAdapterViewById(view, R.id.preview);
        TextView title = findAdapterViewById(view, R.id.title);
        TextView live = findAdapterViewById(view, R.id.badge_text_live);
        TextView views = findAdapterViewById(view, R.id.badge_text);
        final ImageView avatar = findAdapterViewById(view, R.id.avatar);
        final Cast cast = getItem(position);
        // The default image is set first, so a cast without a snapshot, which passes a null URL,
        // shows the placeholder.
        preview.setDefaultImageResId(R.drawable.placeholder_snapshot);
        preview.setImageUrl(cast.snapshot != null ? cast.snapshot.medium_url : null, imageLoader);
        title.setText(cast.title);
        // Stage 1 shows the live badge; a view count of zero hides the count badge rather than
        // showing zero.
        if (cast.stage == 1) {
            live.setVisibility(View.VISIBLE);
        } else {
            live.setVisibility(View.GONE);
        }
        if (cast.num_views == 0) {
            views.setVisibility(View.GONE);
        } else {
            views.setVisibility(View.VISIBLE);
            views.setText(getString(R.string.unit_views, StringUtils.formatCount(cast.num_views)));
        }
        Picasso.with(getActivity())
                .load(cast.user.avatar.medium_url)
                .placeholder(R.drawable.placeholder_normal)
                .fit()
                .into(avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the username as the shown name when the display name is null or empty.
                ProfileActivity.start(getActivity(), cast.user.id, cast.user.username, TextUtils.isEmpty(cast.user.display_name) ? cast.user.username : cast.user.display_name);
            }
        });
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColumnCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castAPI = new CastAPI(getActivity());
        requestQueue = Volley.newRequestQueue(getActivity());
        imageLoader = new ImageLoader(requestQueue, ImageMemoryCache.INSTANCE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads end with the fragment.
        requestQueue.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        Cast cast = getItem(position);
        VideoPlayerActivity.startWithUser(getActivity(), cast.user, cast.token);
        ShouApplication.logEvent(getActivity(), "Content consumption", "Video selected", "Feed");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base class's list view must be a GridView in fragment_feed, or this cast fails.
        // Columns are sized right after, so the first fetch fills a grid that is already sized.
        gridView = (GridView) mListView;
        updateColumnCount();
        mListView.setOnItemClickListener(this);
        setEmptyText(R.string.text_empty_feed);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchList(castAPI.casts());
            }
        });
        fetchList(castAPI.casts());
    }
}
