/*
 * Registers the recent-query suggestion store that the search screen writes to.
 */
package com.zenmelix.shou.route;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public SearchSuggestionProvider() {
        super();

        // Storing query-only entries needs this authority and mode to match those used when
        // SearchActivity saves a query.
        setupSuggestions("com.zenmelix.shou.provider.searchsuggestion", DATABASE_MODE_QUERIES);
    }
}
