package com.zenmelix.shou.route.user;

import android.view.View;

/**
 * The toolbar arrow closes the screen, the same as the home menu item.
 */
class ProfileActivity$4 implements View.OnClickListener {

    final ProfileActivity owner;

    ProfileActivity$4(final ProfileActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.finish();
    }
}
