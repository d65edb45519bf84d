package com.zenmelix.shou;

import android.view.View;

/**
 * Retry on the games grid: fetches the app list again.
 */
class AppFragment$1 implements View.OnClickListener {
    final AppFragment owner;

    AppFragment$1(AppFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.fetchList(owner.appApi.getApps());
    }
}
