/*
 * Binds the detail screen's views by id into the fields of a StatisticDetailActivity and nulls
 * them again on unbind. bind needs the layout to be set first, since each lookup is required.
 */
package com.zenmelix.shou.route.user;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;

import com.zenmelix.shou.R;

public class StatisticDetailActivity$$ViewBinder<T extends com.zenmelix.shou.route.user.StatisticDetailActivity> implements ButterKnife.ViewBinder<T> {

  /**
   * Views stored as TextView, LineChart or ListView pass through castView, which fails and names
   * the field if the view has another type. The loading, error and content containers are kept as
   * plain View.
   */
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progress, "field 'mLoading'");
    target.mLoading = view;
    view = finder.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
    target.mErrorContainer = view;
    view = finder.findRequiredView(source, R.id.retry_btn, "field 'mRetryView'");
    target.mRetryView = finder.castView(view, R.id.retry_btn, "field 'mRetryView'");
    view = finder.findRequiredView(source, R.id.content, "field 'mContent'");
    target.mContent = view;
    view = finder.findRequiredView(source, R.id.statistic_num, "field 'mNum'");
    target.mNum = finder.castView(view, R.id.statistic_num, "field 'mNum'");
    view = finder.findRequiredView(source, R.id.statistic_name, "field 'mName'");
    target.mName = finder.castView(view, R.id.statistic_name, "field 'mName'");
    view = finder.findRequiredView(source, R.id.chat1, "field 'mLineChart'");
    target.mLineChart = finder.castView(view, R.id.chat1, "field 'mLineChart'");
    view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listView, "field 'mListView'");
  }

  /**
   * Clearing the fields drops the activity's references to its views.
   */
  @Override public void unbind(T target) {
    target.mLoading = null;
    target.mErrorContainer = null;
    target.mRetryView = null;
    target.mContent = null;
    target.mNum = null;
    target.mName = null;
    target.mLineChart = null;
    target.mListView = null;
  }
}
