package com.zenmelix.shou.route.user;

import com.zenmelix.shou.api.model.User;

import rx.functions.Action1;

/**
 * Success handler. It receives the user with apps already attached by ProfileActivity$3.
 */
class ProfileActivity$1 implements Action1 {

    final ProfileActivity owner;

    ProfileActivity$1(final ProfileActivity owner) {
        super();
        this.owner = owner;
    }

    public void onUserLoaded(final User user) {
        this.owner.user = user;
        ProfileActivity.applyUser(this.owner, user);
        // Must be set before populateGames, which returns early while apps is null.
        this.owner.apps = user.apps;
        this.owner.populateGames();
        // 8 is View.GONE and 0 is View.VISIBLE.
        this.owner.errorContainer.setVisibility(8);
        this.owner.loadingView.setVisibility(8);
        this.owner.header.setVisibility(0);
        // Waits for the now-visible header to be laid out before measuring it.
        this.owner.header.getViewTreeObserver().addOnGlobalLayoutListener(new ProfileActivity$1$1(this));
    }

    @Override
    public void call(Object o) {
        this.onUserLoaded(((User) o));
    }
}
