package com.zenmelix.shou.route.user;

import android.support.v4.view.ViewPager;

/**
 * Keeps the header in step with the selected tab.
 */
class ProfileActivity$8 extends ViewPager.SimpleOnPageChangeListener {

    final ProfileActivity owner;

    ProfileActivity$8(final ProfileActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        boolean disallow;
        ViewPager pager = this.owner.pager;
        // State 0 is idle. While the pager is dragging or settling, it asks its parents not to
        // intercept touches.
        if (state == 0) {
            disallow = false;
        }
        else {
            disallow = true;
        }
        pager.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public void onPageSelected(int position) {
        // Changing tabs restores the opaque header.
        if (this.owner.headerTinted) {
            this.owner.headerTinted = false;
            this.owner.header.setBackgroundColor(this.owner.headerColor);
        }

        this.owner.currentPage = position;
        // Animates to the page's saved offset. A page never scrolled reads 0, so the header shows
        // fully.
        this.owner.header.animate().translationY(((float) this.owner.scrollPositions.get(position)));
    }
}
