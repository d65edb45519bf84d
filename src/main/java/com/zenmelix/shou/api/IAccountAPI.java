/*
 * Declares the account endpoints for Retrofit: sign-in, sign-up and profile edit, password
 * recovery and reset, friends, bans and payments. @FormUrlEncoded methods send their @Field values
 * as name=value pairs in the body. @Body methods send the whole object through the adapter's
 * converter. Observable methods hand results to subscribers, while the ban methods return nothing
 * and answer through a Callback.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.Account;
import com.zenmelix.shou.api.model.Ban;
import com.zenmelix.shou.api.model.Payment;
import com.zenmelix.shou.api.model.PurchaseWrapper;
import com.zenmelix.shou.api.model.User;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

import rx.Observable;

/**
 * Endpoints of the signed-in account (the token header says whose).
 */
public interface IAccountAPI {

    /**
     * Both credentials travel in the form body, not in the URL.
     */
    @FormUrlEncoded
    @POST("/account/login")
    Observable<User> login(@Field("identify") String identify, @Field("password") String password);

    @POST("/account")
    Observable<User> create(@Body Account account);

    @PUT("/account")
    Observable<User> update(@Body Account account);

    @FormUrlEncoded
    @POST("/account/password/recover")
    Observable<Object> recoverPassword(@Field("identify") String identify);

    @FormUrlEncoded
    @POST("/account/password/reset")
    Observable<Object> resetPassword(@Field("password") String password,
                                     @Field("reset_password_token") String resetToken);

    @GET("/account/friends")
    Observable<List<User>> findFriends();

    /**
     * The ids go as one array in the request body, not as form fields.
     */
    @POST("/account/friends")
    Observable<List<User>> followFriends(@Body String[] userIds);

    /**
     * Ban, unban and status share one path and differ only by HTTP method: POST adds, DELETE
     * removes, GET reads.
     */
    @POST("/users/{userId}/ban")
    void ban(@Path("userId") String userId, Callback<Ban> callback);

    @DELETE("/users/{userId}/ban")
    void unban(@Path("userId") String userId, Callback<Ban> callback);

    @GET("/users/{userId}/ban")
    void checkBanStatus(@Path("userId") String userId, Callback<Ban> callback);

    @GET("/account/bans")
    Observable<List<User>> bannedUsers();

    @POST("/account/payments")
    Observable<Payment> payment(@Body PurchaseWrapper purchase);
}
