package com.zenmelix.shou.api;

import android.content.Context;
import android.widget.Toast;

import com.zenmelix.shou.R;

import io.vec.util.LogUtils;
import io.vec.util.ToastUtils;
import io.vec.util.kv.Session;

import java.net.SocketTimeoutException;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * Base of the REST API wrappers. The endpoint is the api_base_url setting; every request carries
 * the signed-in user's token (Session "user_token", read per request because the API objects are
 * built before sign-in). Failures reach rx subscribers as the nested exception types below;
 * Callback failures get a RetrofitError whose cause is one of them.
 */
public class BaseAPI {

    private static final String LOG_TAG = "BaseAPI";

    /** Request header that carries the signed-in user's token. */
    public static final String TOKEN_HEADER = "X-User-Token";

    protected Context mContext;

    public BaseAPI(Context ctx) {
        mContext = ctx;
    }

    protected RestAdapter getRestAdapter() {
        return new RestAdapter.Builder()
                .setEndpoint(mContext.getString(R.string.api_base_url))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        String token = getToken();
                        if (token != null && token.length() > 0) {
                            request.addHeader(TOKEN_HEADER, token);
                        }
                    }
                })
                .setErrorHandler(new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError error) {
                        return mapError(error);
                    }
                })
                .build();
    }

    protected String getToken() {
        return new Session(mContext).getString("user_token", null);
    }

    static Throwable mapError(RetrofitError error) {
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            if (error.getCause() instanceof SocketTimeoutException) {
                return new ConnectionTimeoutException(error);
            }
            return new NoConnectionException(error);
        }
        if (error.getKind() == RetrofitError.Kind.HTTP && error.getResponse() != null) {
            int status = error.getResponse().getStatus();
            if (status == 404) {
                return new NotFoundException(error);
            }
            if (status >= 500) {
                return new ServerErrorException(error);
            }
        }
        return error;
    }

    /**
     * Reports a failure (log and a short toast). Takes rx errors (already mapped) as well as the
     * RetrofitError of Callback failures. Callers do their own UI afterwards.
     */
    public static void handlerError(Throwable t, Context ctx) {
        Throwable e = t;
        if (e instanceof RetrofitError) {
            RetrofitError re = (RetrofitError) e;
            e = re.getCause() instanceof Exception && re.getKind() == RetrofitError.Kind.UNEXPECTED
                    ? re.getCause() : mapError(re);
        }

        int message;
        if (e instanceof NoConnectionException) {
            message = R.string.api_error_no_connection;
        } else if (e instanceof ConnectionTimeoutException) {
            message = R.string.api_error_timeout;
        } else if (e instanceof NotFoundException) {
            message = R.string.api_error_not_found;
        } else if (e instanceof ServerErrorException) {
            message = R.string.api_error_server;
        } else {
            message = R.string.api_error_unknown;
        }

        LogUtils.error(LOG_TAG, "API error: %s", String.valueOf(t));
        if (ctx != null) {
            ToastUtils.showToast(ctx, 0, ctx.getString(message), Toast.LENGTH_SHORT);
        }
    }

    public static class NoConnectionException extends Exception {
        public NoConnectionException(Throwable cause) {
            super(cause);
        }
    }

    public static class ConnectionTimeoutException extends Exception {
        public ConnectionTimeoutException(Throwable cause) {
            super(cause);
        }
    }

    public static class NotFoundException extends Exception {
        public NotFoundException(Throwable cause) {
            super(cause);
        }
    }

    public static class ServerErrorException extends Exception {
        public ServerErrorException(Throwable cause) {
            super(cause);
        }
    }
}
