/*
 * Sends virtual cast creation requests through a Retrofit interface, always attaching device info
 * built from the context. The listener overload wraps the call in a Retrofit Callback and forwards
 * success and failure to a plain interface.
 */
package com.zenmelix.shou.api;

import android.content.Context;

import com.zenmelix.shou.api.model.VirtualCast;

import io.vec.util.DeviceUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VirtualCastAPI extends BaseAPI {

    /**
     * Result of create for callers that do not deal with retrofit types.
     */
    public interface CreateRequestResponseListener {
        void onSuccess(VirtualCast virtualCast);

        void onFailure(Exception e);
    }

    private IVirtualCastAPI mVirtualCastAPI;

    public VirtualCastAPI(Context ctx) {
        super(ctx);
        mVirtualCastAPI = getRestAdapter().create(IVirtualCastAPI.class);
    }

    public void create(VirtualCast virtualCast, Callback<VirtualCast> callback) {
        mVirtualCastAPI.create(virtualCast, DeviceUtils.getDeviceInfo(mContext), callback);
    }

    public void create(VirtualCast virtualCast, final CreateRequestResponseListener listener) {
        create(virtualCast, new Callback<VirtualCast>() {
            @Override
            public void success(VirtualCast result, Response response) {
                listener.onSuccess(result);
            }

            @Override
            public void failure(RetrofitError error) {
                // RetrofitError is passed on as the Exception, so a listener can cast it back for
                // details.
                listener.onFailure(error);
            }
        });
    }
}
