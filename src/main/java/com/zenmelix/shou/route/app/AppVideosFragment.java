/*
 * Lists the videos (casts) of the app whose id arrives in the fragment arguments, as the first tab
 * of AppActivity's pager. newInstance stores the id, and onViewCreated reads it, wires row clicks,
 * the empty state and retry, then loads the list through fetchList. getView fills each recycled
 * row from a Cast with thumbnail, title, view count, relative date and either the duration or a
 * live notice. Tapping a row starts the video player with the cast's user and token and logs the
 * selection.
 */
package com.zenmelix.shou.route.app;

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
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.squareup.picasso.Picasso;

import io.vec.util.StringUtils;
import io.vec.util.TimeAgo;
import io.vec.util.TimeUtils;

public class AppVideosFragment extends BaseHeaderListFragment<Cast> implements AdapterView.OnItemClickListener {

  CastAPI castApi;
  private TimeAgo timeAgo;
  String appId;

  /**
   * The id goes in under "app_id" and is read back in onViewCreated, so instances are expected to
   * come from here.
   */
  public static AppVideosFragment newInstance(String appId) {
    AppVideosFragment fragment = new AppVideosFragment();
    Bundle args = new Bundle();
    args.putString("app_id", appId);
    fragment.setArguments(args);
    return fragment;
  }

  public AppVideosFragment() {
    // Required empty public constructor
  }

  @Override
  protected void fetchData() {
    // A pull repeats the first load's request.
    fetchList(castApi.listForApp(appId));
  }

  @Override
  public int getPageIndex() {
    // Logical tab 0, matching AppActivity's getItem case and the index that onScroll remaps.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Recycled rows are reused; a layout is inflated only when none is given.
    if (convertView == null) {
      convertView = LayoutInflater.from(getActivity()).inflate(R.layout.video_item, parent, false);
    }

    ImageView thumbnailView = (ImageView) findAdapterViewById(convertView, R.id.thumbnail);
    TextView viewCountView = (TextView) findAdapterViewById(convertView, R.id.view_count);
    TextView dateView = (TextView) findAdapterViewById(convertView, R.id.date);
    TextView liveView = (TextView) findAdapterViewById(convertView, R.id.live_notice);
    TextView titleView = (TextView) findAdapterViewById(convertView, R.id.title);
    TextView durationView = (TextView) findAdapterViewById(convertView, R.id.duration);

    Cast item = getItem(position);

    // The snapshot's small URL is loaded into the row, with a placeholder showing until it
    // arrives.
    Picasso.with(getActivity()).load(item.snapshot.small_url).placeholder(R.drawable.stream_placeholder).into(thumbnailView);
    titleView.setText(item.title);
    viewCountView.setText(getString(R.string.number_of_views, StringUtils.formatNumber(item.num_views)));
    // created_at is parsed, then shown as a relative time by timeAgo, which onCreate must have
    // built first.
    dateView.setText(timeAgo.format(TimeUtils.parseDate(item.created_at)));
    // The duration is cast to long seconds; for live casts the view is filled anyway and then
    // hidden below.
    durationView.setText(TimeUtils.formatSeconds((long) item.video_duration));
    // if cast is live - show live view and hide duration field
    if (item.stage == Cast.STAGE_LIVE) {
      liveView.setVisibility(View.VISIBLE);
      durationView.setVisibility(View.GONE);
    } else {
      // Both branches set both views because rows are recycled; otherwise a live notice from an
      // earlier row would stay on this one.
      liveView.setVisibility(View.GONE);
      durationView.setVisibility(View.VISIBLE);
    }
    return convertView;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    castApi = new CastAPI(getActivity());
    // Built from the activity context here so getView can use it once rows are drawn.
    timeAgo = new TimeAgo(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_list, container, false);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // List positions include header views, so their count is subtracted to get the adapter index.
    Cast item = getItem(position - getListView().getHeaderViewsCount());
    if (item != null) {
      // Only the cast's user and token are passed to the player.
      VideoPlayerActivity.startWithUser(getActivity(), item.user, item.token);
      ShouApplication.logEvent(getActivity(), "Content consumption", "Video selected", "APP_VIDEO");
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // appId must be set here before any fetch, since fetchData and the retry listener both use it.
    appId = getArguments().getString("app_id");
    mListView.setOnItemClickListener(this);
    setEmptyText(R.string.no_app_videos);
    setEmptyImage(R.drawable.ic_video_library_light);

    setRetryClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        fetchList(castApi.listForApp(appId));
      }
    });
    // First load; a pull and the retry button both send this same request.
    fetchList(castApi.listForApp(appId));
  }
}
