package com.zenmelix.shou.route.user;

import android.view.ViewTreeObserver;

/**
 * After a configuration change, measures the header once and recomputes the scroll limit. The
 * pager is left alone.
 */
class ProfileActivity$10 implements ViewTreeObserver.OnGlobalLayoutListener {

    final ProfileActivity owner;

    ProfileActivity$10(final ProfileActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        this.owner.header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.owner.headerHeight = this.owner.header.getHeight();
        this.owner.minScrollOffset = -(this.owner.headerHeight) + this.owner.toolbarHeight;
    }
}
