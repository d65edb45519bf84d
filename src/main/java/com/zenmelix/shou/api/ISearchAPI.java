/*
 * Search endpoints: each sends the user's text as the q query parameter, e.g. apps("chess")
 * requests /search/apps?q=chess, and returns a list.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface ISearchAPI {

    @GET("/search/apps")
    Observable<List<App>> apps(@Query("q") String query);

    @GET("/search/players")
    Observable<List<User>> players(@Query("q") String query);

    @GET("/search/videos")
    Observable<List<Cast>> videos(@Query("q") String query);
}
