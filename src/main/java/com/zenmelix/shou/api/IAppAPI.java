/*
 * Declares the app endpoints for Retrofit: lists, one app, an app's influx, a user's apps, and
 * liking, each returned as an Observable.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.App;

import java.util.List;

import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

import rx.Observable;

public interface IAppAPI {

    @GET("/apps")
    Observable<List<App>> apps();

    @GET("/apps/{appId}/influx")
    Observable<List<App>> influx(@Path("appId") String appId);

    @GET("/users/{userId}/apps")
    Observable<List<App>> userApps(@Path("userId") String userId);

    @GET("/apps/{appId}")
    Observable<App> show(@Path("appId") String appId);

    /**
     * Like and unlike share one path and differ only by method, POST versus DELETE; both answer
     * with an App.
     */
    @POST("/apps/{appId}/like")
    Observable<App> like(@Path("appId") String appId);

    @DELETE("/apps/{appId}/like")
    Observable<App> unlike(@Path("appId") String appId);
}
