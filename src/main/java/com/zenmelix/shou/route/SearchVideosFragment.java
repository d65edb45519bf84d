/*
 * Lists video (cast) search results with a snapshot, title, view count, age, and either a duration
 * or a live badge. Unlike the other search tabs it receives no query at creation and shows the
 * empty view until a query arrives through search, which stores it in mQuery, clears the list and
 * fetches. The API and time formatter are created in onCreate, before any view work. Tapping a row
 * opens the video player for that cast's user and token and logs the selection.
 */
package com.zenmelix.shou.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelix.shou.R;
import com.zenmelix.shou.ShouApplication;
import com.zenmelix.shou.VideoPlayerActivity;
import com.zenmelix.shou.api.SearchAPI;
import com.zenmelix.shou.api.model.Cast;
import com.squareup.picasso.Picasso;

import io.vec.util.StringUtils;
import io.vec.util.TimeAgo;
import io.vec.util.TimeUtils;

public class SearchVideosFragment extends SearchListFragment<Cast>
        implements AdapterView.OnItemClickListener {

    private TimeAgo timeAgo;

    SearchAPI searchApi;

    /**
     * Takes no query, so a fresh instance always starts empty.
     */
    public static SearchVideosFragment newInstance() {
        SearchVideosFragment searchVideosFragment = new SearchVideosFragment();
        return searchVideosFragment;
    }

    @Override
    public void search(String query) {
        this.mQuery = query;

        clear();
        mListView.setAdapter(null);

        fetchList(searchApi.searchVideos(query));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.cell_cast, parent, false);
        }

        ImageView castImageView = (ImageView) findAdapterViewById(convertView, R.id.icon);
        TextView viewsText = (TextView) findAdapterViewById(convertView, R.id.cast_view);
        TextView timeText = (TextView) findAdapterViewById(convertView, R.id.cast_time);
        TextView liveBadge = (TextView) findAdapterViewById(convertView, R.id.video_CC);
        TextView titleText = (TextView) findAdapterViewById(convertView, R.id.cast_title);
        TextView durationText = (TextView) findAdapterViewById(convertView, R.id.cast_duration);
        Cast cast = getItem(position);

        // The snapshot is loaded without a null check on cast.snapshot, with a placeholder shown
        // while the image loads.
        Picasso.with(getActivity())
                .load(cast.snapshot.small_url).placeholder(R.drawable.ic_snapshot_list_place_holer)
                .into(castImageView);

        titleText.setText(cast.title);
        viewsText.setText(getString(R.string.cast_view_template, StringUtils.formatCount(cast.num_views)));
        // The created_at string is parsed into a date and shown as a relative age from the TimeAgo
        // built in onCreate.
        timeText.setText(timeAgo.format(TimeUtils.parseDate(cast.created_at)));
        // The duration is cast to whole seconds before formatting.
        durationText.setText(TimeUtils.formatSeconds((long) cast.video_duration));

        // A live cast shows the liveBadge view instead of the duration. Both branches set
        // visibility because rows are recycled.
        if (cast.stage == Cast.STAGE_LIVE) {
            liveBadge.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.GONE);
        } else {
            liveBadge.setVisibility(View.GONE);
            durationText.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchApi = new SearchAPI(getActivity());
        timeAgo = new TimeAgo(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_videos, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows count as adapter positions, so their number is subtracted to map the click
        // to the item; a null item is ignored.
        Cast cast = getItem(position - getListView().getHeaderViewsCount());
        if (cast != null) {
            VideoPlayerActivity.startWithUser(getActivity(), cast.user, cast.token);

            ShouApplication.logEvent(getActivity(),
                    "Content consumption", "Video selected", cast.title);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView.setOnItemClickListener(this);
        setEmptyText(R.string.app_found_videos);
        setEmptyImage(R.drawable.no_content);
        // A retry repeats mQuery, which search sets.
        setRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchList(searchApi.searchVideos(mQuery));
            }
        });

        // Always starts on the empty view, even when a query is known, because results appear only
        // after search is called.
        setEmptyViewShow();
    }
}
