package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.App;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class AppAPI extends BaseAPI {

    private IAppAPI mAppAPI;

    public AppAPI(Context ctx) {
        super(ctx);
        mAppAPI = getRestAdapter().create(IAppAPI.class);
    }

    public Observable<List<App>> getApps() {
        return mAppAPI.apps();
    }

    /**
     * Apps related to the given one.
     */
    public Observable<List<App>> getInfluxApps(String appId) {
        return mAppAPI.influx(appId);
    }

    /**
     * userId may also be a username.
     */
    public Observable<List<App>> getUserApps(String userId) {
        return mAppAPI.userApps(userId);
    }

    public Observable<App> show(String appId) {
        return mAppAPI.show(appId);
    }

    /**
     * Emits on the main thread: the caller updates its views without a scheduler of its own.
     */
    public Observable<App> like(String appId) {
        return mAppAPI.like(appId).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<App> unlike(String appId) {
        return mAppAPI.unlike(appId).observeOn(AndroidSchedulers.mainThread());
    }
}
