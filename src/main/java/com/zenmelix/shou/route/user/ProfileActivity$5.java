package com.zenmelix.shou.route.user;

import android.view.View;

import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.route.app.AppActivity;

/**
 * One per game icon. Holds the app it was created for and opens that app.
 */
class ProfileActivity$5 implements View.OnClickListener {

    final App app;
    final ProfileActivity owner;

    ProfileActivity$5(final ProfileActivity owner, final App app) {
        super();
        this.owner = owner;
        this.app = app;
    }

    @Override
    public void onClick(View v) {
        AppActivity.launch(this.owner, this.app);
    }
}
