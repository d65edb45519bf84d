/*
 * Declares the cast endpoints for Retrofit, keyed by the cast's token. Reads and delete return
 * Observables. Votes, update and info take a Callback and return nothing. info posts form fields
 * instead of a JSON body.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.Cast;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

import rx.Observable;

public interface ICastAPI {

    @GET("/casts")
    Observable<List<Cast>> casts();

    @GET("/apps/{appId}/casts")
    Observable<List<Cast>> listForApp(@Path("appId") String appId);

    @GET("/casts/{token}")
    Observable<Cast> show(@Path("token") String token);

    /**
     * Like and hate each come as a pair on the same path: POST sets the vote, DELETE removes it,
     * and each answers with the Cast.
     */
    @POST("/casts/{token}/like")
    void like(@Path("token") String token, Callback<Cast> callback);

    @DELETE("/casts/{token}/like")
    void unlike(@Path("token") String token, Callback<Cast> callback);

    @POST("/casts/{token}/hate")
    void hate(@Path("token") String token, Callback<Cast> callback);

    @DELETE("/casts/{token}/hate")
    void unhate(@Path("token") String token, Callback<Cast> callback);

    /**
     * The token both picks the path and is repeated inside the body object.
     */
    @PUT("/casts/{token}")
    void update(@Path("token") String token, @Body Cast cast, Callback<Cast> callback);

    @DELETE("/casts/{token}")
    Observable<Void> delete(@Path("token") String token);

    /** Foreground app of the signed-in user's live cast, seconds after it started. */
    @FormUrlEncoded
    @POST("/casts/live/info")
    void info(@Field("name") String name, @Field("package_name") String packageName,
              @Field("time") double time, Callback<Response> callback);
}
