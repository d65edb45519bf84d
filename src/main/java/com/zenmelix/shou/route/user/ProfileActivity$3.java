package com.zenmelix.shou.route.user;

import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.User;

import java.util.List;

import rx.functions.Func2;

/**
 * Merges the two responses into one User, so the success handler gets a single value. The same
 * user object is changed and returned.
 */
class ProfileActivity$3 implements Func2<User, List<App>, User> {

    final ProfileActivity owner;

    ProfileActivity$3(final ProfileActivity owner) {
        super();
        this.owner = owner;
    }

    // Attaches the user's apps to the loaded user.
    @Override
    public User call(User user, List<App> apps) {
        user.apps = apps;
        return user;
    }

}
