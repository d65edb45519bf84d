/*
 * Drives the app's API classes end to end: sign-up and sign-in, the locally stored account, how
 * errors are mapped, per-request token reading, which thread delivers results, a cast update sent
 * without a subscriber, and listener-based virtual-cast creation. setUp calls StandIns.start
 * before each test and keeps the application context. The helpers result and error subscribe once
 * to an Observable and wait through StandIns.idleUntil until a value or an error lands in a
 * two-slot array, then assert which slot was filled. noServer wraps the context so the same API
 * classes are driven into their offline paths.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Base64;

import com.zenmelix.shou.api.AccountAPI;
import com.zenmelix.shou.api.AppAPI;
import com.zenmelix.shou.api.BaseAPI;
import com.zenmelix.shou.api.CastAPI;
import com.zenmelix.shou.api.ServerAPI;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.VirtualCastAPI;
import com.zenmelix.shou.api.model.App;
import com.zenmelix.shou.api.model.Cast;
import com.zenmelix.shou.api.model.Server;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.api.model.VirtualCast;
import com.zenmelix.shou.route.user.APIProvider;

import io.vec.util.DeviceUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import rx.Observable;

/** The rules the API layer rests on, through the app's API classes against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /**
     * Application context read in setUp; each API object in the tests is built from it or from the
     * wrapper that noServer returns.
     */
    private Context app;

    @Before
    public void setUp() {
        // Called before the context is read so that StandIns is ready before any API call in the
        // test.
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signedUpUserSignsInAgainAndIsKeptLocally() throws Exception {
        User created = StandIns.newUser("ann");
        // The sign-in assumes newUser gave the account the password username + "-pass".
        User again = StandIns.signIn(created.username, created.username + "-pass");
        // An equal id shows that sign-in found the account made at sign-up rather than creating
        // another.
        assertEquals(created.id, again.id);
        assertFalse(again.token.isEmpty());

        // The realtime service passes this on: a 3-part JWT whose payload names the user.
        String[] jwt = again.firebase_jwt.split("\\.");
        assertEquals(3, jwt.length);
        // Splitting "a.b.c" on dots gives three parts, and the payload is part 1; it is
        // base64url-decoded and parsed as JSON, and its "d" object must carry the user id as
        // "uid".
        JSONObject payload = new JSONObject(new String(Base64.decode(jwt[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(again.id, payload.getJSONObject("d").getString("uid"));

        // saveAccount ran twice for this user: one row, read back with its avatar.
        User kept = new UserAPI(app).loadUserFromProvider(again.username);
        assertEquals(again.id, kept.id);
        assertEquals(again.avatar.small_url, kept.avatar.small_url);
        assertEquals(again.firebase_jwt, kept.firebase_jwt);
        // A freshly built UserAPI still sees the token, so it is kept outside any one instance.
        assertTrue(new UserAPI(app).hasToken());

        // A cursor on the users table hears a later save of that user.
        android.database.Cursor rows = app.getContentResolver().query(APIProvider.usersUri, null, null, null, null);
        // One-element array so the anonymous observer can set a flag that the lambda below reads;
        // captured locals must be effectively final.
        final boolean[] changed = {false};
        // With a null handler, onChange runs directly on the thread that sends the notification.
        rows.registerContentObserver(new android.database.ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        new UserAPI(app).saveAccount(again);
        StandIns.idleUntil(() -> changed[0]);
        rows.close();

        // Clearing the account signs out the same UserAPI that read it.
        UserAPI account = new UserAPI(app);
        assertEquals(again.id, account.getAccount().id);
        account.clearAccount();
        assertFalse(account.hasToken());
        // After clearing, getAccount still returns a User, but its token is null.
        assertNull(account.getAccount().token);
    }

    @Test
    public void errorsArriveAsTheNestedExceptions() throws Exception {
        User user = StandIns.newUser("bea");
        // A wrong password comes back as BaseAPI.NotFoundException, not as a raw transport error.
        Throwable bad = error(new AccountAPI(app).loginByIdentify(user.username, "wrong"));
        assertTrue(String.valueOf(bad), bad instanceof BaseAPI.NotFoundException);

        // With the base URL on a port nothing listens on, the refused connection must surface as
        // BaseAPI.NoConnectionException.
        Throwable offline = error(new AccountAPI(noServer()).loginByIdentify(user.username, user.username + "-pass"));
        assertTrue(String.valueOf(offline), offline instanceof BaseAPI.NoConnectionException);

        // Callback failures are RetrofitErrors; handlerError reports them by the same mapping.
        final RetrofitError[] failure = new RetrofitError[1];
        // Following an id the server does not know makes the callback's failure run with a
        // RetrofitError.
        new UserAPI(app).follow("no-such-user", new Callback<User>() {
            @Override
            public void success(User u, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                failure[0] = error;
            }
        });
        StandIns.idleUntil(() -> failure[0] != null);
        // handlerError reports through a toast, so the test compares the latest toast text with
        // the not-found string resource.
        BaseAPI.handlerError(failure[0], app);
        assertEquals(app.getString(R.string.api_error_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenIsReadPerRequestAndResultsComeOnTheMainThread() throws Exception {
        AppAPI appApi = new AppAPI(app); // built before sign-in, as screens are
        // Listing apps works while signed out; the first app's id is used for both likes.
        String appId = result(appApi.getApps()).get(0).id;
        // A signed-out like fails with a RetrofitError whose HTTP response status is 401.
        RetrofitError signedOut = (RetrofitError) error(appApi.like(appId));
        assertEquals(401, signedOut.getResponse().getStatus());

        // After newUser, the same appApi object must send the new user's token, which it can only
        // do if it reads the token per request.
        StandIns.newUser("cid");
        final Thread[] thread = new Thread[1];
        // doOnNext records the thread that delivers the value; it must be the main looper's
        // thread.
        App liked = result(appApi.like(appId).doOnNext(a -> thread[0] = Thread.currentThread()));
        assertTrue(liked.is_liked_by);
        assertSame(Looper.getMainLooper().getThread(), thread[0]);
    }

    @Test
    public void castUpdateIsSentWithoutASubscriber() throws Exception {
        User user = StandIns.newUser("dan");
        Server server = result(new ServerAPI(app).getServerAddress("auto"));
        // The callers append the device query (starting with "?") and more "&" parts.
        assertFalse(server.address, server.address.contains("?"));
        // The device query string plus "&title=First" is posted with CastAPI's headers, which
        // makes the server record a video titled First.
        stream(server.address + DeviceUtils.toQueryString(app) + "&title=First", new CastAPI(app).getHeaders());

        CastAPI castApi = new CastAPI(app);
        // The user's only video is the one just streamed.
        Cast cast = result(new UserAPI(app).getVideos(user.id)).get(0);
        assertEquals("First", cast.title);
        cast.title = "Renamed";
        // Nothing subscribes to update here, so the loop polls show until the title changes: a
        // 10000 ms deadline with 50 ms sleeps allows about 200 polls.
        castApi.update(cast);
        long end = System.currentTimeMillis() + 10000;
        while (!"Renamed".equals(result(castApi.show(cast.token)).title)) {
            assertTrue("update never reached the server", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void virtualCastCreateAnswersItsListener() throws Exception {
        StandIns.newUser("eve");
        VirtualCast sent = new VirtualCast();
        sent.duration = 4321;
        // Slot 0 holds the success value and slot 1 the failure.
        final Object[] answer = new Object[2];
        VirtualCastAPI.CreateRequestResponseListener listener = new VirtualCastAPI.CreateRequestResponseListener() {
            @Override
            public void onSuccess(VirtualCast virtualCast) {
                answer[0] = virtualCast;
            }

            @Override
            public void onFailure(Exception e) {
                answer[1] = e;
            }
        };
        new VirtualCastAPI(app).create(sent, listener);
        StandIns.idleUntil(() -> answer[0] != null || answer[1] != null);
        // If the failure came instead, slot 0 is null and this cast throws; the duration 4321 must
        // come back unchanged.
        assertEquals(4321, ((VirtualCast) answer[0]).duration);

        // The same listener is reused and slot 0 is already set, so the wait is only on slot 1 for
        // the offline failure.
        new VirtualCastAPI(noServer()).create(sent, listener);
        StandIns.idleUntil(() -> answer[1] != null);
    }

    /** The app's context with the API address pointing at a port nothing listens on. */
    private Context noServer() throws Exception {
        final int port;
        // Port 0 asks for a free ephemeral port; closing the socket releases it so connections to
        // it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Resources base = app.getResources();
        // Built on the same assets, metrics and configuration, so every lookup other than the
        // overridden string resolves as before.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.api_base_url ? "http://localhost:" + port : base.getString(id);
            }
        };
        // Only getResources is replaced; every other context call goes to the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** A live stream as the screen encoder sends it: a body to the address, with the given headers. */
    private static void stream(String address, Map<String, String> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        try (OutputStream out = c.getOutputStream()) {
            // A 1024-byte zero-filled body stands for the encoded stream.
            out.write(new byte[1024]);
        }
        // Reading the response code completes the request; anything but 200 fails the test.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static <T> T result(Observable<T> call) {
        final Object[] out = new Object[2];
        // Each onNext overwrites slot 0; a stream that completes with no value and no error leaves
        // both slots null and the wait never ends.
        call.subscribe(v -> out[0] = v, e -> out[1] = e);
        StandIns.idleUntil(() -> out[0] != null || out[1] != null);
        // An error is rethrown as an AssertionError with the error as its cause.
        if (out[1] != null) {
            throw new AssertionError((Throwable) out[1]);
        }
        // The cast is unchecked because the slots are typed Object.
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    private static Throwable error(Observable<?> call) {
        final Object[] out = new Object[2];
        call.subscribe(v -> out[0] = v, e -> out[1] = e);
        StandIns.idleUntil(() -> out[0] != null || out[1] != null);
        // A value arriving before any error fails the test.
        assertNull("expected an error", out[0]);
        return (Throwable) out[1];
    }
}
