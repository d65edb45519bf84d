/*
 * Looks up the buy text view and the close button by id in the given source, casts them and stores
 * them in a ShouCashAlertFragment's fields; unbind clears both fields.
 */
package com.zenmelix.shou;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

public class ShouCashAlertFragment$$ViewBinder<T extends ShouCashAlertFragment> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails, naming the field in its message, if the id is missing, so a layout
    // lacking either view stops binding here.
    view = finder.findRequiredView(source, R.id.dialog_buy_shou_cash, "field 'mBuyShouCash'");
    target.mBuyShouCash = finder.castView(view, R.id.dialog_buy_shou_cash, "field 'mBuyShouCash'");
    view = finder.findRequiredView(source, R.id.dialog_close, "field 'btnClose'");
    target.btnClose = finder.castView(view, R.id.dialog_close, "field 'btnClose'");
  }

  @Override public void unbind(T target) {
    target.mBuyShouCash = null;
    target.btnClose = null;
  }
}
