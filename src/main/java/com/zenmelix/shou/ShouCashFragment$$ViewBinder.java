/*
 * Binds the shop fragment's six view fields from a layout source and clears them again. bind looks
 * up each id with findRequiredView, so a layout missing any id fails at bind time with the quoted
 * field name in the message. The three typed fields go through castView to their declared types,
 * and the three plain View fields are assigned directly.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

public class ShouCashFragment$$ViewBinder<T extends ShouCashFragment> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.shoucash_grid_view, "field 'gridView'");
    target.gridView = finder.castView(view, R.id.shoucash_grid_view, "field 'gridView'");
    view = finder.findRequiredView(source, R.id.shoucash_grid_info, "field 'shoucashInfo'");
    target.shoucashInfo = finder.castView(view, R.id.shoucash_grid_info, "field 'shoucashInfo'");
    view = finder.findRequiredView(source, R.id.retry_btn, "field 'retryView'");
    target.retryView = finder.castView(view, R.id.retry_btn, "field 'retryView'");
    view = finder.findRequiredView(source, R.id.error_container, "field 'mErrorContainer'");
    target.mErrorContainer = view;
    view = finder.findRequiredView(source, R.id.content, "field 'mContent'");
    target.mContent = view;
    view = finder.findRequiredView(source, R.id.cash_progress, "field 'mCashLoading'");
    target.mCashLoading = view;
  }

  /**
   * Mirrors bind: every field set there is nulled here, so the target keeps no reference to views
   * of a destroyed layout.
   */
  @Override public void unbind(T target) {
    target.gridView = null;
    target.shoucashInfo = null;
    target.retryView = null;
    target.mErrorContainer = null;
    target.mContent = null;
    target.mCashLoading = null;
  }
}
