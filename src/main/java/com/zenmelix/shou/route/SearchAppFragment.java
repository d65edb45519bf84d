/*
 * Shows app search results in a grid whose column count and cell size follow the display width.
 * The query comes from the fragment arguments at view creation, and a new one arrives through
 * search, which clears the list and fetches again. Results are requested through SearchAPI and
 * rendered by getView. Thumbnails load through a Volley ImageLoader whose queue exists from
 * onCreate to onDestroy. Tapping a cell opens the app's detail screen with a shared-element
 * transition on its icon view.
 */
package com.zenmelix.shou.route;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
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
import com.zenmelix.shou.R;
import com.zenmelix.shou.api.SearchAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.route.app.AppActivity;

import io.vec.util.ConvertUtils;
import io.vec.util.DeviceUtils;
import io.vec.util.ImageMemoryCache;

public class SearchAppFragment extends SearchListFragment<App>
        implements AdapterView.OnItemClickListener {
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;
    /**
     * Pixel width of one grid cell; cell height is derived from it at a 16:10 ratio.
     */
    private int columnWidth;

    private GridView gridView;

    SearchAPI searchApi;

    /**
     * Kept here and used by the retry listener, so a retry repeats the last query seen by this
     * fragment.
     */
    String query;

    public static SearchAppFragment newInstance(String query) {
        SearchAppFragment searchAppFragment = new SearchAppFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        searchAppFragment.setArguments(args);

        return searchAppFragment;
    }

    private void updateColumnCount() {
        Point displaySize = DeviceUtils.getDisplaySize(getActivity());
        // Fits as many 280dp columns as the width allows, with at least one; at 1920px and density
        // 2 that gives 1920 / 560 = 3 columns.
        int numColumns = displaySize.x / ConvertUtils.dpToPx(getActivity(), 280);
        if (numColumns == 0) numColumns = 1;

        // Takes away 8dp of gutter for each of numColumns + 1 gaps and splits the rest; continuing
        // the example, (1920 - 64) / 3 = 618px per cell and 618 * 10 / 16 = 386px height.
        columnWidth = (displaySize.x - ConvertUtils.dpToPx(getActivity(), (numColumns + 1) * 8)) / numColumns;
        // May run before the view exists; columnWidth is still stored for later cells.
        if (gridView != null)
            gridView.setNumColumns(numColumns);
    }

    @Override
    public void search(String query) {
        this.query = query;

        // Old results are cleared and the adapter detached before the new request, so stale cells
        // are not shown while the request runs.
        clear();
        mListView.setAdapter(null);

        fetchList(searchApi.searchApps(query));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;

            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Recycled cells are resized only when the column width has changed, for example after
            // a rotation.
            if (params != null && params.width != columnWidth) {
                params.width = columnWidth;
                params.height = (columnWidth * 10) / 16;
            }
        }
        else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_list_category, parent, false);
            view.setLayoutParams(new AbsListView.LayoutParams(columnWidth, (columnWidth * 10) / 16));
        }

        NetworkImageView thumb = (NetworkImageView) findAdapterViewById(view, R.id.iconView);
        TextView labelView = (TextView) findAdapterViewById(view, R.id.titleView);

        App app = getItem(position);
        // The placeholder is set on every bind so it applies to recycled cells too.
        thumb.setDefaultImageResId(R.drawable.world_app_place_holder);

        // With no poster the url is null, so a recycled cell drops the previous image and shows the
        // default placeholder set above.
        thumb.setImageUrl(app.poster != null ? app.poster.medium_url : null, imageLoader);
        labelView.setText(app.label);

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
        // Each fragment owns its own request queue, while the image cache is a shared singleton.
        requestQueue = Volley.newRequestQueue(getActivity());
        imageLoader = new ImageLoader(requestQueue, ImageMemoryCache.INSTANCE);
        searchApi = new SearchAPI(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue's dispatcher threads end with the fragment.
        requestQueue.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_apps, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The icon view is the shared element, and its transition name matches the extra key below
        // so the detail screen can pair the two.
        View poster = view.findViewById(R.id.iconView);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                getActivity(),
                Pair.create(poster, "detail:header:image"));

        Intent intent = new Intent(getActivity(), AppActivity.class);
        intent.putExtra("appId", getItem(position).id);
        intent.putExtra("appName", getItem(position).label);

        App selected = getItem(position);
        // The header image extra is added only when a poster exists, so the detail screen can see
        // it missing.
        if (selected.poster != null) {
            intent.putExtra("detail:header:image", selected.poster.medium_url);
        }
        intent.putExtra("icon", selected.icon.medium_url);
        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The base class's list view must be a GridView in this layout; it is stored before
        // updateColumnCount so the column count applies.
        gridView = (GridView) mListView;
        query = getArguments().getString("query");
        updateColumnCount();
        mListView.setOnItemClickListener(this);
        setEmptyText(R.string.app_found_apps);
        setEmptyImage(R.drawable.no_content);
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchList(searchApi.searchApps(query));
            }
        });

        // With an empty or null query no request is made and the empty view is shown.
        if (TextUtils.isEmpty(query)) {
            setEmptyViewShow();
        } else {
            fetchList(searchApi.searchApps(query));
        }
    }
}
