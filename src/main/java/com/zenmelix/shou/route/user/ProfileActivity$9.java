package com.zenmelix.shou.route.user;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenmelix.shou.base.BaseHeaderListFragment;

import io.vec.util.StringUtils;

/**
 * Three tabs, with the count taken from tabTitles. Positions go through mirrorPosition, so
 * right-to-left layouts show them in reverse.
 */
class ProfileActivity$9 extends FragmentPagerAdapter {

    final ProfileActivity owner;

    ProfileActivity$9(final ProfileActivity owner, final FragmentManager fragmentManager) {
        super(fragmentManager);
        this.owner = owner;
    }

    @Override
    public int getCount() {
        // Must stay 3, matching the cases in getItem and the mirror swap.
        return this.owner.tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        // After mirroring, 1 is following, 2 is followers and anything else is videos.
        position = ProfileActivity.mirroredPosition(this.owner, position);
        switch (position) {
            case 1: {
                // Reads owner.user, so the adapter may only be attached once a user is loaded, as
                // ProfileActivity$1$1 does. The title is the count, a newline, then the label.
                title = new StringBuilder().append(StringUtils.formatNumber(this.owner.user.num_following)).append("\n").append(this.owner.tabTitles[position]).toString();
                break;
            }
            case 2: {
                title = new StringBuilder().append(StringUtils.formatNumber(this.owner.user.num_followers)).append("\n").append(this.owner.tabTitles[position]).toString();
                break;
            }
            default: {
                title = new StringBuilder().append(StringUtils.formatNumber(this.owner.user.num_videos)).append("\n").append(this.owner.tabTitles[position]).toString();
            }
        }

        return title;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 2 return null.
        BaseHeaderListFragment fragment = null;
        position = ProfileActivity.mirroredPosition(this.owner, position);
        switch (position) {
            case 0: {
                // The videos tab gets the whole User. The other two tabs get only the id.
                fragment = VideosFragment.newInstance(this.owner.user);
                break;
            }
            case 1: {
                fragment = FollowingFragment.newInstance(this.owner.user.id);
                break;
            }
            case 2: {
                fragment = FollowersFragment.newInstance(this.owner.user.id);
                break;
            }
        }

        return fragment;
    }
}
