/*
 * Puts the list fragment inside a MultiSwipeRefreshLayout. onViewCreated registers this fragment
 * as the layout's refresh listener, and onFetchFinished stops the refresh spinner when a fetch
 * ends.
 */
package com.zenmelix.shou.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelix.shou.R;

import io.vec.util.widget.MultiSwipeRefreshLayout;

/**
 * List fragment inside a swipe-to-refresh layout; a pull calls fetchData, which subclasses override
 * to fetch again (or they override onRefresh itself).
 */
public abstract class PullListFragment<T> extends BaseListFragment<T>
    implements SwipeRefreshLayout.OnRefreshListener {

  protected MultiSwipeRefreshLayout swipeRefreshLayout;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_pull_list, container, false);
  }

  @Override
  protected void onFetchFinished(Throwable throwable) {
    // The base calls onFetchFinished from both the result and the error path, so the spinner stops
    // either way.
    super.onFetchFinished(throwable);

    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  @Override
  public void onRefresh() {
    fetchData();
  }

  /**
   * Does nothing by default; the spinner stops only when a fetch reaches onFetchFinished.
   */
  protected void fetchData() {
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    swipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
    // A layout without the refresh view still works as a plain list, with no pull gesture.
    if (swipeRefreshLayout != null) {
      swipeRefreshLayout.setSwipeableChildren(android.R.id.list, android.R.id.empty);
      swipeRefreshLayout.setColorSchemeResources(R.color.color_swipe_refresh);
      swipeRefreshLayout.setOnRefreshListener(this);
    }
  }
}
