package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.VirtualCast;

import io.vec.util.DeviceUtils;

import retrofit.Callback;

public class VirtualCastAPI extends BaseAPI {

    private IVirtualCastAPI mVirtualCastAPI;

    public VirtualCastAPI(Context ctx) {
        super(ctx);
        mVirtualCastAPI = getRestAdapter().create(IVirtualCastAPI.class);
    }

    /**
     * Sends the cast together with the current device info from DeviceUtils. The result arrives
     * through the callback.
     */
    public void create(VirtualCast virtualCast, Callback<VirtualCast> callback) {
        mVirtualCastAPI.create(virtualCast, DeviceUtils.getDeviceInfo(mContext), callback);
    }
}
