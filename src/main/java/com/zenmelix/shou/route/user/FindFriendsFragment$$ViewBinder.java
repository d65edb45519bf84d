/*
 * Binds the three view fields of a FindFriendsFragment and clears them on unbind. The follow-all
 * view is looked up once, stored in its field, and given a DebouncingOnClickListener that calls
 * followAll, so rapid repeated taps are collapsed into one call.
 */
package com.zenmelix.shou.route.user;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

public class FindFriendsFragment$$ViewBinder<T extends com.zenmelix.shou.route.user.FindFriendsFragment> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    target.mMessage = finder.castView((View) finder.findRequiredView(source, 2131558504, "field 'mMessage'"), 2131558504, "field 'mMessage'");
    View view;
    view = finder.findRequiredView(source, 2131558637, "field 'mFollowFriends' and method 'followAll'");
    target.mFollowFriends = finder.castView(view, 2131558637, "field 'mFollowFriends'");
    // target is final so the listener can call followAll on it after bind returns.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(android.view.View v) {
        target.followAll(v);
      }
    });
    target.mTopInfo = finder.castView((View) finder.findRequiredView(source, 2131558636, "field 'mTopInfo'"), 2131558636, "field 'mTopInfo'");
  }

  @Override public void unbind(T target) {
    target.mMessage = null;
    target.mFollowFriends = null;
    target.mTopInfo = null;
  }
}
