/*
 * One endpoint: the stream server for a region, passed as the region query parameter.
 */
package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.Server;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface IServerAPI {

    @GET("/servers")
    Observable<Server> address(@Query("region") String region);
}
