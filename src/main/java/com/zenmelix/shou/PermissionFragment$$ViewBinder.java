/*
 * Wires the six views of a PermissionFragment layout into its fields. bind looks up each view by
 * id in source and casts it to the field's type, and unbind clears the same fields.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife.Finder;

public class PermissionFragment$$ViewBinder<T extends com.zenmelix.shou.PermissionFragment> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent and names the field in its message, so a layout
    // missing any of these views fails at bind time.
    view = finder.findRequiredView(source, R.id.bn_cancel, "field 'mCancelButton'");
    target.mCancelButton = finder.castView(view, R.id.bn_cancel, "field 'mCancelButton'");
    view = finder.findRequiredView(source, R.id.bn_confirm, "field 'mConfirmButton'");
    target.mConfirmButton = finder.castView(view, R.id.bn_confirm, "field 'mConfirmButton'");
    view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.listView, "field 'mListView'");
    view = finder.findRequiredView(source, android.R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, android.R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, android.R.id.icon, "field 'mIcon'");
    target.mIcon = finder.castView(view, android.R.id.icon, "field 'mIcon'");
    view = finder.findRequiredView(source, android.R.id.content, "field 'mContent'");
    target.mContent = finder.castView(view, android.R.id.content, "field 'mContent'");
  }

  /**
   * Nulling the fields lets the fragment drop its references to the old view hierarchy.
   */
  @Override public void unbind(T target) {
    target.mCancelButton = null;
    target.mConfirmButton = null;
    target.mListView = null;
    target.mTitle = null;
    target.mIcon = null;
    target.mContent = null;
  }
}
