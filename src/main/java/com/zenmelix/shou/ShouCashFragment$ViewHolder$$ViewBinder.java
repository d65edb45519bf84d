/*
 * Binds the grid cell holder's image, amount and count views from a cell layout, casting each
 * required view to its field's type, and nulls the same three fields in unbind. A cell layout
 * lacking any of the three ids makes bind fail with a message naming the field.
 */
package com.zenmelix.shou;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

public class ShouCashFragment$ViewHolder$$ViewBinder<T extends ShouCashFragment.ViewHolder> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.shoucash_item_img, "field 'shouCashImageView'");
    target.shouCashImageView = finder.castView(view, R.id.shoucash_item_img, "field 'shouCashImageView'");
    view = finder.findRequiredView(source, R.id.shoucash_item_money, "field 'shouCashMoney'");
    target.shouCashMoney = finder.castView(view, R.id.shoucash_item_money, "field 'shouCashMoney'");
    view = finder.findRequiredView(source, R.id.shoucash_item_count, "field 'shouCashCount'");
    target.shouCashCount = finder.castView(view, R.id.shoucash_item_count, "field 'shouCashCount'");
  }

  @Override public void unbind(T target) {
    target.shouCashImageView = null;
    target.shouCashMoney = null;
    target.shouCashCount = null;
  }
}
