package com.zenmelix.shou.route.user;

import android.view.View;

/**
 * Attached only on the user's own profile. Opens account editing.
 */
class ProfileActivity$7 implements View.OnClickListener {

    final ProfileActivity owner;

    ProfileActivity$7(final ProfileActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        AccountActivity.openAccountEdit(this.owner);
    }
}
