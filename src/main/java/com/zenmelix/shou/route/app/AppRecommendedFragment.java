/*
 * Lists apps recommended for the app whose id arrives in the fragment arguments, as the third tab
 * of AppActivity's pager. newInstance stores the id, and onViewCreated reads it, wires row clicks,
 * the empty state and retry, then loads the list through fetchList. getView fills each recycled
 * row from an App, and tapping a row opens that app's own detail screen.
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
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.base.BaseHeaderListFragment;
import com.squareup.picasso.Picasso;

import io.vec.util.StringUtils;

public class AppRecommendedFragment extends BaseHeaderListFragment<App> implements AdapterView.OnItemClickListener {

  AppAPI appApi;
  String appId;

  /**
   * The id goes in under "app_id" and is read back in onViewCreated, so instances are expected to
   * come from here.
   */
  public static AppRecommendedFragment newInstance(String appId) {
    AppRecommendedFragment fragment = new AppRecommendedFragment();
    Bundle args = new Bundle();
    args.putString("app_id", appId);
    fragment.setArguments(args);
    return fragment;
  }

  public AppRecommendedFragment() {
  }

  @Override
  protected void fetchData() {
    // A pull repeats the first load's request.
    fetchList(appApi.getInfluxApps(appId));
  }

  @Override
  public int getPageIndex() {
    // Logical tab 2, matching AppActivity's getItem case and the index that onScroll remaps.
    return 2;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Recycled rows are reused; a layout is inflated only when none is given.
    if (convertView == null) {
      convertView = LayoutInflater.from(getActivity()).inflate(R.layout.influx_item, parent, false);
    }

    ImageView iconView = (ImageView) findAdapterViewById(convertView, R.id.icon_view);
    TextView labelView = (TextView) findAdapterViewById(convertView, R.id.title);
    TextView numUsersView = (TextView) findAdapterViewById(convertView, R.id.num_users);
    TextView numCastsView = (TextView) findAdapterViewById(convertView, R.id.num_casts);

    App item = getItem(position);

    // item.icon is dereferenced without a check, so each App must carry an icon.
    Picasso.with(getActivity()).load(item.icon.medium_url).placeholder(R.drawable.thumbnail).into(iconView);
    labelView.setText(item.label);
    numUsersView.setText(getString(R.string.number_players, StringUtils.formatNumber(item.num_users)));
    numCastsView.setText(getString(R.string.number_streams, StringUtils.formatNumber(item.num_casts)));

    return convertView;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appApi = new AppAPI(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_list, container, false);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // List positions include header views, so their count is subtracted to get the adapter index.
    App item = getItem(position - getListView().getHeaderViewsCount());
    if (item != null) {
      AppActivity.launch(getActivity(), item);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // appId must be set here before any fetch, since fetchData and the retry listener both use it.
    appId = getArguments().getString("app_id");
    mListView.setOnItemClickListener(this);
    setEmptyText(R.string.no_app_recommended);
    setEmptyImage(R.drawable.ic_infuxed_light);

    setRetryClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        fetchList(appApi.getInfluxApps(appId));
      }
    });
    // First load; a pull and the retry button both send this same request.
    fetchList(appApi.getInfluxApps(appId));
  }
}
