package com.zenmelix.shou.route.user;

import com.zenmelix.shou.api.UserAPI;

import rx.functions.Action1;

/**
 * Failure handler for the combined load. Hides the spinner and shows the retry container. Any
 * stored copy shown by loadUser stays.
 */
class ProfileActivity$2 implements Action1 {

    final ProfileActivity owner;

    ProfileActivity$2(final ProfileActivity owner) {
        super();
        this.owner = owner;
    }

    public void onError(Throwable e) {
        UserAPI.handlerError(e, this.owner);
        this.owner.loadingView.setVisibility(8);
        this.owner.errorContainer.setVisibility(0);
    }

    @Override
    public void call(Object o) {
        this.onError(((Throwable) o));
    }
}
