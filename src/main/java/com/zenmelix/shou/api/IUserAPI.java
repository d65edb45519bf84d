/*
 * Declares the user endpoints for Retrofit. Follow and unfollow answer through a Callback, lists
 * come back as Observables, and show exists in both forms.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.User;

import java.util.List;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

import rx.Observable;

/**
 * User endpoints. A {userId} may also be a username.
 */
public interface IUserAPI {

    /**
     * Follow and unfollow share one path; POST follows and DELETE unfollows, each answering with
     * the User.
     */
    @POST("/users/{userId}/follow")
    void follow(@Path("userId") String userId, Callback<User> callback);

    @DELETE("/users/{userId}/follow")
    void unfollow(@Path("userId") String userId, Callback<User> callback);

    @GET("/users/{userId}/followers")
    Observable<List<User>> followers(@Path("userId") String userId);

    @GET("/users/{userId}/following")
    Observable<List<User>> following(@Path("userId") String userId);

    @GET("/users/{userId}/casts")
    Observable<List<Cast>> casts(@Path("userId") String userId);

    /**
     * The path sits under apps, but the result is the users listed for that app.
     */
    @GET("/apps/{appId}/users")
    Observable<List<User>> listForApp(@Path("appId") String appId);

    /**
     * The same GET in two forms: the Observable version for reactive callers and the void Callback
     * overload for callback code.
     */
    @GET("/users/{userId}")
    Observable<User> show(@Path("userId") String userId);

    @GET("/users/{userId}")
    void show(@Path("userId") String userId, Callback<User> callback);
}
