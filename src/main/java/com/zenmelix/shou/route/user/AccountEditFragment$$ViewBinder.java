/*
 * Looks up the five view fields of an AccountEditFragment in a bound source, assigns them, and
 * clears them again in unbind. bind uses findRequiredView, so each lookup fails when its view is
 * absent. castView converts each View to the field's declared type, and the quoted field name is
 * passed along for the error message.
 */
package com.zenmelix.shou.route.user;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

public class AccountEditFragment$$ViewBinder<T extends com.zenmelix.shou.route.user.AccountEditFragment> implements ViewBinder<T> {
  @Override public void bind(Finder finder, T target, Object source) {
    // Each line looks up one id and casts it to the field's type, using the same id and field text
    // in both calls.
    target.usernameView = finder.castView((View) finder.findRequiredView(source, 2131558612, "field 'usernameView'"), 2131558612, "field 'usernameView'");
    target.displayNameView = finder.castView((View) finder.findRequiredView(source, 2131558613, "field 'displayNameView'"), 2131558613, "field 'displayNameView'");
    target.biographyView = finder.castView((View) finder.findRequiredView(source, 2131558614, "field 'biographyView'"), 2131558614, "field 'biographyView'");
    target.avatarView = finder.castView((View) finder.findRequiredView(source, 2131558615, "field 'avatarView'"), 2131558615, "field 'avatarView'");
    target.archiveView = finder.castView((View) finder.findRequiredView(source, 2131558616, "field 'archiveView'"), 2131558616, "field 'archiveView'");
  }

  /**
   * Clears the same five fields that bind sets.
   */
  @Override public void unbind(T target) {
    target.usernameView = null;
    target.displayNameView = null;
    target.biographyView = null;
    target.avatarView = null;
    target.archiveView = null;
  }
}
