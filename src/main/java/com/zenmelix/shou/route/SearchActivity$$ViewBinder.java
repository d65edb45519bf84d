package com.zenmelix.shou.route;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import io.vec.util.widget.PagerSlidingTabStrip;

/**
 * Binds tabs and pager on SearchActivity. bind must run before either field is used, and unbind
 * sets both back to null.
 */
public class SearchActivity$$ViewBinder<T extends SearchActivity>
    implements ButterKnife.ViewBinder<T>
{

    public SearchActivity$$ViewBinder()
    {
    }

    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object obj)
    {
        target.tabs = (PagerSlidingTabStrip)finder.castView((View)finder.findRequiredView(obj, 0x7f0d007c, "field 'mTabs'"), 0x7f0d007c, "field 'mTabs'");
        target.pager = (ViewPager)finder.castView((View)finder.findRequiredView(obj, 0x7f0d007d, "field 'mPager'"), 0x7f0d007d, "field 'mPager'");
    }

    @Override
    public void unbind(T target)
    {
        target.tabs = null;
        target.pager = null;
    }
}
