/*
 * Shows a grid of games fetched through AppAPI, each cell with a poster image and a label, and
 * opens a detail screen when a cell is tapped. The column count and cell size are computed from
 * the screen width when the view is created and on every configuration change, and getView applies
 * that width to both new and recycled cells. Posters load through a Volley ImageLoader over a
 * shared memory cache; the request queue is created in onCreate and stopped in onDestroy. The list
 * is fetched when the view is created, on refresh and on retry.
 */
package com.zenmelix.shou;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.base.PullListFragment;
import com.zenmelix.shou.route.app.AppActivity;

import io.vec.util.ConvertUtils;
import io.vec.util.DeviceUtils;
import io.vec.util.ImageMemoryCache;

public class AppFragment extends PullListFragment<App> implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreate; onViewCreated, onRefresh and RetryClickListener all fetch through it.
     */
    AppAPI appApi;

    private int columnWidth;

    private GridView gridView;

    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    public static AppFragment newInstance(String userId) {
        AppFragment f = new AppFragment();
        Bundle b = new Bundle();
        b.putString("UserId", userId);
        f.setArguments(b);
        return f;
    }

    private void updateColumns() {
        int screenWidth = DeviceUtils.getDisplaySize(getActivity()).x;
        // One column per full 280dp of screen width, and never fewer than one. For example, a 1080
        // px screen where 280dp is 840 px gives 1080 / 840 = 1 column.
        int numColumns = screenWidth / ConvertUtils.dpToPx(getActivity(), 280.0F);
        if (numColumns == 0) {
            numColumns = 1;
        }

        // Subtracts one 8dp gap per column plus one, then splits the rest evenly. Continuing the
        // example, where 16dp is 48 px: (1080 - 48) / 1 = 1032 px per column.
        columnWidth = (screenWidth - ConvertUtils.dpToPx(getActivity(), (numColumns + 1) * 8)) / numColumns;
        // gridView is null until onViewCreated; the width is stored anyway, so getView can use it.
        if (gridView != null) {
            gridView.setNumColumns(numColumns);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        fetchList(appApi.getApps());
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_app, parent, false);
            // Cells keep a 16:10 shape: a 1032 px column gives 1032 * 10 / 16 = 645 px of height.
            convertView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth * 10 / 16));
        } else {
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // A recycled cell built before a rotation still carries the old width, so its size is
            // rewritten to the current column width.
            if (params != null && params.width != columnWidth) {
                params.width = columnWidth;
                params.height = columnWidth * 10 / 16;
            }
        }

        NetworkImageView poster = findAdapterViewById(convertView, R.id.poster);
        TextView label = findAdapterViewById(convertView, R.id.label);

        App app = getItem(i);
        // Volley's NetworkImageView shows this placeholder while an image loads and when the URL
        // is null, as it is for apps without a poster.
        poster.setDefaultImageResId(R.drawable.bg_game_placeholder);

        poster.setImageUrl(app.poster != null ? app.poster.medium_url : null, imageLoader);

        label.setText(app.label);

        return convertView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateColumns();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One queue per fragment; onDestroy stops it.
        requestQueue = Volley.newRequestQueue(getActivity());
        imageLoader = new ImageLoader(requestQueue, ImageMemoryCache.INSTANCE);
        appApi = new AppAPI(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads end with the fragment.
        requestQueue.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        View poster = view.findViewById(R.id.poster);
        App app = getItem(position);
        // The poster view and the "detail:header:image" name form the shared element for the
        // transition into AppActivity; the same string is also the extra key for the header image
        // URL.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), Pair.create(poster, "detail:header:image"));
        Intent intent = new Intent(getActivity(), AppActivity.class);
        intent.putExtra("appId", app.id);
        intent.putExtra("appName", app.label);
        intent.putExtra("icon", app.icon.medium_url);
        if (app.poster != null) {
            // Tablets get the large poster URL and other devices the medium one; with no poster
            // the extra is left out.
            if (DeviceUtils.isTablet(getActivity())) {
                intent.putExtra("detail:header:image", app.poster.large_url);
            } else {
                intent.putExtra("detail:header:image", app.poster.medium_url);
            }
        }
        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
        ShouApplication.logEvent(getActivity(), "Content consumption", "Game viewed", app.label);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view from the base class is cast to GridView here, so this layout must supply a
        // GridView.
        gridView = (GridView) mListView;
        // Runs before the first fetch, so getView already has a column width.
        updateColumns();
        mListView.setOnItemClickListener(this);
        setEmptyText(R.string.empty_app);
        setRetryClickListener(new RetryClickListener(this));
        fetchList(appApi.getApps());
    }

    /**
     * Retry on the games grid: fetches the app list again.
     */
    static class RetryClickListener implements View.OnClickListener {
        final AppFragment owner;

        RetryClickListener(AppFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            owner.fetchList(owner.appApi.getApps());
        }
    }
}
