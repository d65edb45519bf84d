/*
 * Wraps the cast endpoints of ICastAPI for callers that hold a Context. The constructor builds a
 * Retrofit proxy from the base class's rest adapter, and every method forwards to that proxy.
 * Lists, single casts and delete come back as Observables. Votes hand the caller's Callback
 * straight through. update and postCastInfo send in the background with a callback that only logs
 * failures. getHeaders builds the token header map from the base class's stored token.
 */
package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.Cast;

import io.vec.util.ContextUtils;
import io.vec.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observable;

public class CastAPI extends BaseAPI {

    private static final String LOG_TAG = "CastAPI";

    private ICastAPI mCastAPI;

    public CastAPI(Context ctx) {
        super(ctx);
        // The proxy is made once per CastAPI instance, so every call below uses whatever
        // configuration the adapter had at construction.
        mCastAPI = getRestAdapter().create(ICastAPI.class);
    }

    public Observable<List<Cast>> casts() {
        return mCastAPI.casts();
    }

    public Observable<List<Cast>> listForApp(String appId) {
        return mCastAPI.listForApp(appId);
    }

    public Observable<Cast> show(String token) {
        return mCastAPI.show(token);
    }

    public void like(String token, Callback<Cast> callback) {
        mCastAPI.like(token, callback);
    }

    public void unlike(String token, Callback<Cast> callback) {
        mCastAPI.unlike(token, callback);
    }

    public void hate(String token, Callback<Cast> callback) {
        mCastAPI.hate(token, callback);
    }

    public void unhate(String token, Callback<Cast> callback) {
        mCastAPI.unhate(token, callback);
    }

    /**
     * Sends the changed cast (its title) in the background; the answer is only logged.
     */
    public void update(Cast cast) {
        // The path token is taken from the cast itself and the whole object goes as the PUT body;
        // a null cast throws NullPointerException here before any request is made.
        mCastAPI.update(cast.token, cast, new Callback<Cast>() {
            @Override
            public void success(Cast cast, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                // String.valueOf turns a null error into "null" instead of throwing inside the log
                // call.
                LogUtils.error(LOG_TAG, "update failed: %s", String.valueOf(error));
            }
        });
    }

    public Observable<Void> delete(String token) {
        return mCastAPI.delete(token);
    }

    /**
     * Headers the screen encoder sends with a live stream: the signed-in user's token.
     */
    public Map<String, String> getHeaders() {
        // A new map is built on each call; with no stored token it comes back empty, not null, so
        // callers can iterate it without a check.
        Map<String, String> headers = new HashMap<String, String>();
        String token = getToken();
        if (token != null) {
            headers.put(TOKEN_HEADER, token);
        }
        return headers;
    }

    /**
     * Tells the server which app is in front during a live cast, seconds after it started.
     * Sent in the background; the answer is only logged.
     */
    public void postCastInfo(ContextUtils.AppInfo appInfo, double seconds) {
        // seconds is form-encoded as the time field, e.g. 12.5 is sent as time=12.5; a null
        // appInfo throws NullPointerException before sending.
        mCastAPI.info(appInfo.name, appInfo.packageName, seconds, new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                LogUtils.error(LOG_TAG, "postCastInfo failed: %s", String.valueOf(error));
            }
        });
    }
}
