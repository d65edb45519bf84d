package com.zenmelix.shou.route.user;

import android.view.View;

/**
 * The overflow button opens this user's full game list by the resolved userId, which may be a
 * username.
 */
class ProfileActivity$6 implements View.OnClickListener {

    final ProfileActivity owner;

    ProfileActivity$6(final ProfileActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        MyGameActivity.start(this.owner, this.owner.userId);
    }
}
