/*
 * Pull-to-refresh list that sits below a header owned by its activity. When the activity
 * implements OnFragmentInteractionListener, onViewCreated pushes the progress and empty views down
 * by the header height. It adds a blank header row of that height so the first items start below
 * the activity's header, and it forwards each scroll and refresh-layout touch to the activity,
 * tagged with getPageIndex(). listener is set in onAttach and cleared in onDetach, so the
 * callbacks check it for null.
 */
package com.zenmelix.shou.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.zenmelix.shou.R;

public abstract class BaseHeaderListFragment<T> extends PullListFragment<T> {
  protected OnFragmentInteractionListener listener;

  protected View headerView;

  /**
   * Passed back with each scroll so the activity can tell which page's list moved.
   */
  public abstract int getPageIndex();

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // check that the containing activity implements our callback
    if (activity instanceof OnFragmentInteractionListener) {
      try {
        listener = (OnFragmentInteractionListener) activity;
      } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
      }
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    listener = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (getActivity() instanceof OnFragmentInteractionListener
        && listener != null) {
      setProgressContainerMargin(listener.getHeaderHeight());
      // The empty view gets half the header height as its top margin, e.g. a 200 px header gives a
      // 100 px offset.
      setEmptyMargin(listener.getHeaderHeight() / 2);
      getListView().setHeaderDividersEnabled(false);

      // Inflated against the list only to get its layout params, then given explicit ones so the
      // row is exactly header-height tall.
      headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_header, getListView(), false);
      headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, listener.getHeaderHeight()));
      // Passing false makes the header row unselectable, so taps on it produce no item click.
      getListView().addHeaderView(headerView, null, false);

      getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
          if (listener != null) {
            listener.onScroll(getPageIndex(), view, headerView);
          }
        }
      });
      if (swipeRefreshLayout != null) {
        swipeRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            if (listener != null) {
              listener.onHeaderTouchEvent(event);
            }
            // Returning false leaves the event to the refresh layout, so pull-to-refresh still
            // works while the activity sees the same touch.
            return false;
          }
        });
      }
    }
  }

  /**
   * Implemented by the activity that shows a header above the lists: it gives the header height and
   * hears the scrolls (page = getPageIndex(), the tab index) and touches that move the header.
   */
  public interface OnFragmentInteractionListener {
    int getHeaderHeight();

    void onScroll(int page, AbsListView view, View header);

    void onHeaderTouchEvent(MotionEvent ev);
  }
}
