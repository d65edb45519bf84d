package com.zenmelix.shou.route.user;

import android.view.View;

/**
 * Retry reloads the whole profile, user and apps together.
 */
class ProfileActivity$11 implements View.OnClickListener {

    final ProfileActivity owner;

    ProfileActivity$11(final ProfileActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.loadProfile();
    }
}
