package com.zenmelix.shou.route.user;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewTreeObserver;

import io.vec.util.UIUtils;

/**
 * One-shot listener that removes itself on the first call. It builds the pager and tabs only now,
 * after user data exists and the header has its real height.
 */
class ProfileActivity$1$1 implements ViewTreeObserver.OnGlobalLayoutListener {

    final ProfileActivity$1 owner;

    ProfileActivity$1$1(final ProfileActivity$1 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onGlobalLayout() {
        this.owner.owner.header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The real header height is known only after layout.
        this.owner.owner.headerHeight = this.owner.owner.header.getHeight();
        // Same formula as setupViews, now using the measured height.
        this.owner.owner.minScrollOffset = -(this.owner.owner.headerHeight) + this.owner.owner.toolbarHeight;
        final FragmentManager manager = this.owner.owner.getSupportFragmentManager();
        if ((manager != null) && (!(manager.isDestroyed()))) {
            this.owner.owner.pager.setAdapter(this.owner.owner.pagerAdapter);
            this.owner.owner.tabs.setOnPageChangeListener(this.owner.owner.pageChangeListener);
            this.owner.owner.tabs.setViewPager(this.owner.owner.pager);
            ViewPager pager = this.owner.owner.pager;
            int currentItem;
            // In right-to-left layouts, item 2 holds the videos tab, so the pager starts there.
            if (UIUtils.isRtl()) {
                currentItem = 2;
            }
            else {
                currentItem = 0;
            }
            pager.setCurrentItem(currentItem);
        }
    }
}
