package com.zenmelix.shou.route;

import android.text.TextUtils;

import com.zenmelix.shou.base.BaseListFragment;

/**
 * Base of the search tabs. SearchActivity hands each tab the newest query with setQuery and asks
 * the visible one to refresh, which runs the tab's own search for that query.
 */
public abstract class SearchListFragment<T> extends BaseListFragment<T> {

    protected String mQuery;

    public abstract void search(String query);

    public void setQuery(String query) {
        mQuery = query;
    }

    /**
     * Does nothing without a query or before the tab's view exists.
     */
    public void refresh() {
        if (!TextUtils.isEmpty(mQuery) && mListView != null) {
            search(mQuery);
        }
    }
}
