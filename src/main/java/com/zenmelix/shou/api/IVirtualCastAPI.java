package com.zenmelix.shou.api;

import com.zenmelix.shou.api.model.VirtualCast;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.QueryMap;

/**
 * Report of a finished local recording; the device info travels as query parameters.
 */
public interface IVirtualCastAPI {

    @POST("/virtual_casts")
    void create(@Body VirtualCast virtualCast, @QueryMap Map<String, String> deviceInfo,
                Callback<VirtualCast> callback);
}
