/*
 * Thin facade over ISearchAPI: the constructor builds the proxy from the base class's rest
 * adapter, and each method passes the query text through unchanged and returns the proxy's
 * Observable.
 */
package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;

import java.util.List;

import rx.Observable;

public class SearchAPI extends BaseAPI {

    private ISearchAPI mSearchAPI;

    public SearchAPI(Context ctx) {
        super(ctx);
        // The proxy is made once here, so all three searches share it.
        mSearchAPI = getRestAdapter().create(ISearchAPI.class);
    }

    public Observable<List<App>> searchApps(String query) {
        return mSearchAPI.apps(query);
    }

    public Observable<List<User>> searchPlayers(String query) {
        return mSearchAPI.players(query);
    }

    public Observable<List<Cast>> searchVideos(String query) {
        return mSearchAPI.videos(query);
    }
}
