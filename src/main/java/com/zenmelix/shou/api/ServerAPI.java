package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.Server;

import rx.Observable;

public class ServerAPI extends BaseAPI {

    private IServerAPI mServerAPI;

    public ServerAPI(Context ctx) {
        super(ctx);
        mServerAPI = getRestAdapter().create(IServerAPI.class);
    }

    /**
     * Live stream address for the region ("auto" lets the server pick).
     */
    public Observable<Server> getServerAddress(String region) {
        return mServerAPI.address(region);
    }
}
