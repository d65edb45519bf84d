/*
 * Every request enters handle. Paths under live, hls, img and avatars go to their own handlers,
 * which lock the server only while they read or change state, so reading a live upload's body
 * never holds the lock. Other paths are parsed into a Req and dispatched by route while the
 * server's monitor is held, and the users, apps and casts maps are changed only under that lock. A
 * Fail becomes a JSON error with its status, a null result becomes a 204, and any other runtime
 * exception becomes a 500 carrying the exception text. Users, apps and casts all take their ids
 * from one counter, while casts are keyed by their token.
 */
package com.zenmelix.shou.stub;

// Stand-in for the app's REST server (no real one can be had): answers every operation of the
// retrofit interfaces in com.zenmelix.shou.api, in memory, with a little seed data. It also takes
// live streams (POST/PUT /live/<username>) and serves HLS playlists and placeholder images.
// As the app's backend does, it writes rooms/<user id>/live/status (true, then false) in the
// realtime database (REST) when a user's live stream starts and ends.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vec.util.billing.IabHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rules: the X-User-Token header names the caller; calls that act for the caller answer 401
 * without it. Unknown users, apps, casts and bad credentials answer 404; so does a rejected
 * sign-up (username or email taken), which the app shows as its sign-up error. Missing or
 * malformed input answers 422, acting on somebody else's cast 403.
 */
public class ApiServer {

    public static final String TOKEN_HEADER = "X-User-Token";

    private static final Pattern SKU = Pattern.compile("^shoucash(\\d+)$");
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_.-]{1,30}$");
    private static final int SEGMENT_SECONDS = 4;

    private final HttpServer http;
    private final ExecutorService executor;
    private final String base, firebase;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, U> users = new LinkedHashMap<>();
    private final Map<String, A> apps = new LinkedHashMap<>();
    private final Map<String, C> casts = new LinkedHashMap<>(); // by token
    private final List<JsonObject> virtualCasts = new ArrayList<>();
    private final Set<String> receipts = new HashSet<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final byte[] jwtSecret = UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII);
    private int nextId = 1;

    static class U {
        String id, username, email, password, display_name, biography = "", token, resetToken, region;
        byte[] avatar;
        int avatarVersion, cash;
        boolean archive_casts;
        long created;
        final Set<String> following = new LinkedHashSet<>(), banned = new LinkedHashSet<>();
    }

    static class A {
        String id, label, name, platform = "android", package_name, color;
        long created;
        final Set<String> likers = new LinkedHashSet<>();
    }

    static class C {
        String id, token, title, userId, appId, color, region;
        int stage, views, cash, width = 1280, height = 720;
        double duration;
        long created, updated;
        volatile long bytes;
        JsonObject device;
        final Set<String> likers = new HashSet<>(), haters = new HashSet<>();
        final List<JsonObject> infos = new ArrayList<>();
    }

    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Req {
        String method;
        String[] p;
        Map<String, String> query, form = new HashMap<>();
        byte[] body;
        U caller;

        JsonElement json() {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Fail(422, "bad json");
            }
        }

        U me() {
            if (caller == null) throw new Fail(401, "sign in first");
            return caller;
        }

        boolean is(String m, int n, String... parts) {
            if (!method.equals(m) || p.length != n) return false;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] != null && !parts[i].equals(p[i])) return false;
            }
            return true;
        }
    }

    /** firebase: the realtime database's address (setting firebase_realtime_url). */
    public static ApiServer start(int port, String firebase) {
        try {
            return new ApiServer(port, firebase);
        } catch (IOException e) {
            throw new IllegalStateException("ApiServer cannot listen on " + port, e);
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8787, args.length > 1 ? args[1] : "http://localhost:5000");
        Thread.currentThread().join();
    }

    private ApiServer(int port, String firebase) throws IOException {
        base = "http://localhost:" + port;
        this.firebase = firebase;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        seed();
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The region the user's latest live stream was asked for (GET /servers), or null. */
    public synchronized String streamRegion(String username) {
        String id = userOr404(username).id;
        C latest = null;
        for (C c : casts.values()) {
            if (c.region != null && c.userId.equals(id)) latest = c;
        }
        return latest == null ? null : latest.region;
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        A blocks = app("Block Builder", "com.example.blockbuilder", "4caf50");
        A kart = app("Racing Kart", "com.example.racingkart", "f44336");
        A puzzle = app("Puzzle Tower", "com.example.puzzletower", "2196f3");
        A chess = app("Pocket Chess", "com.example.pocketchess", "9c27b0");

        U alice = user("alice", "alice@example.com", "alice-pass", "Alice", "Builds castles live.");
        U bob = user("bob", "bob@example.com", "bob-pass", "Bob", "Kart racer.");
        U carol = user("carol", "carol@example.com", "carol-pass", "Carol", "Puzzles and chess.");
        alice.following.add(bob.id);
        bob.following.add(alice.id);
        carol.following.add(alice.id);
        alice.cash = 5;

        C c1 = cast(alice, blocks, "Castle build, part 1", 3600 * 48, 12, "795548");
        C c2 = cast(alice, blocks, "Castle build, part 2", 3600 * 24, 16, "607d8b");
        C c3 = cast(bob, kart, "Ten laps on the night track", 3600 * 30, 8, "ff9800");
        C c4 = cast(carol, puzzle, "Tower level 40", 3600 * 10, 12, "00bcd4");
        cast(carol, chess, "Quick games", 3600 * 2, 20, "3f51b5");
        cast(alice, kart, "First time on the kart track", 3600 * 60, 8, "8bc34a");
        c1.views = 42;
        c1.cash = 3;
        c1.likers.add(bob.id);
        c1.likers.add(carol.id);
        c2.views = 17;
        c3.views = 23;
        c3.likers.add(alice.id);
        c4.views = 5;
        c4.haters.add(bob.id);
        kart.likers.add(bob.id);
        blocks.likers.add(alice.id);
        blocks.likers.add(carol.id);
    }

    private A app(String label, String pkg, String color) {
        A a = new A();
        a.id = String.valueOf(nextId++);
        a.label = label;
        a.name = label;
        a.package_name = pkg;
        a.color = color;
        a.created = System.currentTimeMillis() - 3600_000L * 24 * 30;
        apps.put(a.id, a);
        return a;
    }

    private U user(String username, String email, String password, String displayName, String bio) {
        U u = new U();
        u.id = String.valueOf(nextId++);
        u.username = username;
        u.email = email;
        u.password = password;
        u.display_name = displayName;
        u.biography = bio == null ? "" : bio;
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.created = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    private C cast(U u, A a, String title, long ageSeconds, double duration, String color) {
        C c = new C();
        c.id = String.valueOf(nextId++);
        c.token = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        c.title = title;
        c.userId = u.id;
        c.appId = a == null ? null : a.id;
        c.stage = 3;
        c.duration = duration;
        c.color = color;
        c.created = System.currentTimeMillis() - ageSeconds * 1000;
        c.updated = c.created;
        casts.put(c.token, c);
        return c;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] p = path.replaceAll("^/+|/+$", "").split("/");
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            switch (p[0]) {
                case "live":
                    ingest(ex, p, query);
                    return;
                case "hls":
                    hls(ex, p);
                    return;
                case "img":
                case "avatars":
                    image(ex, p);
                    return;
                default:
            }
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.p = p;
            r.query = query;
            r.body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                r.form = parseForm(new String(r.body, StandardCharsets.UTF_8));
            }
            Object out;
            synchronized (this) {
                String token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
                r.caller = token == null ? null : byToken(token);
                out = route(r);
            }
            if (out == null) {
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else {
                send(ex, 200, "application/json; charset=UTF-8",
                        gson.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Fail f) {
            JsonObject error = new JsonObject();
            error.addProperty("error", f.getMessage());
            send(ex, f.status, "application/json; charset=UTF-8", gson.toJson(error).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String required(Map<String, String> form, String key) {
        String v = form.get(key);
        if (v == null || v.isEmpty()) throw new Fail(422, key + " is required");
        return v;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- routes

    private JsonElement route(Req r) {
        String[] p = r.p;
        switch (p[0]) {
            case "account":
                if (r.is("POST", 2, null, "login")) return login(r);
                if (r.is("POST", 1)) return createAccount(r);
                if (r.is("PUT", 1)) return updateAccount(r);
                if (r.is("POST", 3, null, "password", "recover")) return recover(r);
                if (r.is("POST", 3, null, "password", "reset")) return reset(r);
                if (r.is("GET", 2, null, "friends")) return friends(r.me());
                if (r.is("POST", 2, null, "friends")) return followFriends(r);
                if (r.is("POST", 2, null, "payments")) return payment(r);
                if (r.is("GET", 2, null, "bans")) return users(ids(r.me().banned), r.me());
                break;
            case "users":
                if (p.length < 2) break;
                U u = userOr404(p[1]);
                if (r.is("GET", 2)) return userJson(u, r.caller, true);
                if (r.is("POST", 3, null, null, "follow")) return follow(r.me(), u, true);
                if (r.is("DELETE", 3, null, null, "follow")) return follow(r.me(), u, false);
                if (r.is("GET", 3, null, null, "followers")) return users(followersOf(u), r.caller);
                if (r.is("GET", 3, null, null, "following")) return users(ids(u.following), r.caller);
                if (r.is("GET", 3, null, null, "casts")) return castList(castsOf(u), r.caller);
                if (r.is("GET", 3, null, null, "apps")) return userApps(u, r.caller);
                if (r.is("POST", 3, null, null, "ban")) r.me().banned.add(u.id);
                else if (r.is("DELETE", 3, null, null, "ban")) r.me().banned.remove(u.id);
                else if (!r.is("GET", 3, null, null, "ban")) break;
                JsonObject ban = new JsonObject();
                ban.addProperty("status", r.me().banned.contains(u.id));
                return ban;
            case "apps":
                if (r.is("GET", 1)) {
                    List<A> all = new ArrayList<>(apps.values());
                    all.sort(Comparator.comparingInt((A a) -> -castsOf(a).size()).thenComparing(a -> a.label));
                    return appList(all, r.caller, null);
                }
                if (p.length < 2) break;
                A a = apps.get(p[1]);
                if (a == null) throw new Fail(404, "no such app");
                if (r.is("GET", 2)) return appJson(a, r.caller, null);
                if (r.is("POST", 3, null, null, "like")) {
                    a.likers.add(r.me().id);
                    return appJson(a, r.caller, null);
                }
                if (r.is("DELETE", 3, null, null, "like")) {
                    a.likers.remove(r.me().id);
                    return appJson(a, r.caller, null);
                }
                if (r.is("GET", 3, null, null, "influx")) return appList(related(a), r.caller, null);
                if (r.is("GET", 3, null, null, "users")) return users(castersOf(a), r.caller);
                if (r.is("GET", 3, null, null, "casts")) return castList(castsOf(a), r.caller);
                break;
            case "casts":
                if (r.is("GET", 1)) return castList(feed(), r.caller);
                if (r.is("POST", 3, null, "live", "info")) return castInfo(r);
                if (p.length < 2) break;
                C c = casts.get(p[1]);
                if (c == null) throw new Fail(404, "no such cast");
                if (r.is("GET", 2)) {
                    c.views++;
                    return castJson(c, r.caller, true);
                }
                if (r.is("PUT", 2)) {
                    ownCast(r, c);
                    String title = str(r.json().getAsJsonObject(), "title");
                    if (empty(title)) throw new Fail(422, "title is required");
                    c.title = title;
                    c.updated = System.currentTimeMillis();
                    return castJson(c, r.caller, true);
                }
                if (r.is("DELETE", 2)) {
                    ownCast(r, c);
                    casts.remove(c.token);
                    return null;
                }
                if (p.length == 3 && (p[2].equals("like") || p[2].equals("hate"))
                        && (r.method.equals("POST") || r.method.equals("DELETE"))) {
                    String me = r.me().id;
                    boolean like = p[2].equals("like");
                    if (r.method.equals("POST")) {
                        // Liking takes back a hate, and the other way round.
                        (like ? c.likers : c.haters).add(me);
                        (like ? c.haters : c.likers).remove(me);
                    } else {
                        (like ? c.likers : c.haters).remove(me);
                    }
                    return castJson(c, r.caller, true);
                }
                break;
            case "search":
                String q = r.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                if (r.is("GET", 2, null, "apps")) {
                    List<A> found = new ArrayList<>();
                    for (A x : apps.values()) {
                        if (contains(q, x.label, x.name, x.package_name)) found.add(x);
                    }
                    return appList(found, r.caller, null);
                }
                if (r.is("GET", 2, null, "players")) {
                    List<U> found = new ArrayList<>();
                    for (U x : users.values()) {
                        if (contains(q, x.username, x.display_name)) found.add(x);
                    }
                    return users(found, r.caller);
                }
                if (r.is("GET", 2, null, "videos")) {
                    List<C> found = new ArrayList<>();
                    for (C x : feed()) {
                        if (contains(q, x.title)) found.add(x);
                    }
                    return castList(found, r.caller);
                }
                break;
            case "servers":
                if (r.is("GET", 1)) {
                    // The address carries no query (the app appends its own); the region is kept
                    // for the user's next stream.
                    String region = r.query.get("region");
                    r.me().region = empty(region) ? "auto" : region;
                    JsonObject server = new JsonObject();
                    server.addProperty("address", base + "/live/" + enc(r.me().username));
                    return server;
                }
                break;
            case "virtual_casts":
                if (r.is("POST", 1)) {
                    JsonObject vc = r.json().getAsJsonObject();
                    JsonObject stored = vc.deepCopy();
                    stored.add("device_info", gson.toJsonTree(r.query));
                    stored.addProperty("user_id", r.caller == null ? null : r.caller.id);
                    virtualCasts.add(stored);
                    return vc;
                }
                break;
            default:
        }
        throw new Fail(404, "no route for " + r.method + " /" + String.join("/", p));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static boolean contains(String q, String... fields) {
        for (String f : fields) {
            if (f != null && f.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- account

    private JsonElement login(Req r) {
        U u = byIdentify(required(r.form, "identify"));
        if (u == null || !u.password.equals(r.form.get("password"))) throw new Fail(404, "bad credentials");
        return userJson(u, u, false);
    }

    private JsonElement createAccount(Req r) {
        JsonObject in = r.json().getAsJsonObject();
        String email = str(in, "email"), username = str(in, "username"), password = str(in, "password");
        if (empty(email) || !email.contains("@") || empty(password) || empty(username)
                || !USERNAME.matcher(username).matches()) {
            throw new Fail(422, "email, username and password are required");
        }
        if (byIdentify(username) != null || byIdentify(email) != null) {
            throw new Fail(404, "username or email is taken");
        }
        String displayName = str(in, "display_name");
        U u = user(username, email, password, displayName == null ? "" : displayName, str(in, "biography"));
        setAvatar(u, str(in, "avatar_base64"));
        return userJson(u, u, false);
    }

    private JsonElement updateAccount(Req r) {
        U me = r.me();
        JsonObject in = r.json().getAsJsonObject();
        String username = str(in, "username");
        if (!empty(username) && !username.equalsIgnoreCase(me.username)) {
            if (!USERNAME.matcher(username).matches()) throw new Fail(422, "bad username");
            if (byIdentify(username) != null) throw new Fail(404, "username is taken");
        }
        if (!empty(username)) me.username = username;
        if (in.has("display_name") && !in.get("display_name").isJsonNull()) me.display_name = str(in, "display_name");
        if (in.has("biography") && !in.get("biography").isJsonNull()) me.biography = str(in, "biography");
        if (in.has("archive_casts")) me.archive_casts = in.get("archive_casts").getAsBoolean();
        setAvatar(me, str(in, "avatar_base64"));
        return userJson(me, me, false);
    }

    private void setAvatar(U u, String base64) {
        if (empty(base64)) return;
        try {
            u.avatar = Base64.getMimeDecoder().decode(base64);
            u.avatarVersion++;
        } catch (IllegalArgumentException e) {
            throw new Fail(422, "avatar_base64 is not base64");
        }
    }

    private JsonElement recover(Req r) {
        U u = byIdentify(required(r.form, "identify"));
        if (u == null) throw new Fail(404, "no such account");
        u.resetToken = UUID.randomUUID().toString().replace("-", "");
        // The recovery mail, "sent" to the console of the run.
        System.out.println("Mail to " + u.email + ": Reset your password: "
                + base + "/password/reset?token=" + u.resetToken);
        return status(true);
    }

    private JsonElement reset(Req r) {
        String password = required(r.form, "password"), token = required(r.form, "reset_password_token");
        for (U u : users.values()) {
            if (token.equals(u.resetToken)) {
                u.password = password;
                u.resetToken = null;
                return status(true);
            }
        }
        throw new Fail(404, "unknown reset token");
    }

    private static JsonObject status(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok);
        return o;
    }

    /** Everybody but the caller, most followed first. */
    private JsonElement friends(U me) {
        List<U> list = new ArrayList<>();
        for (U u : users.values()) {
            if (u != me) list.add(u);
        }
        list.sort(Comparator.comparingInt((U u) -> -followersOf(u).size()).thenComparing(u -> u.username));
        return users(list, me);
    }

    private JsonElement followFriends(Req r) {
        U me = r.me();
        JsonElement in = r.json();
        if (!in.isJsonArray()) throw new Fail(422, "a list of user ids is expected");
        for (JsonElement e : in.getAsJsonArray()) {
            U u = e.isJsonNull() ? null : users.get(e.getAsString());
            if (u != null && u != me) me.following.add(u.id);
        }
        return friends(me);
    }

    /** Credits N cash for a "shoucashN" purchase the store (billing stand-in) sold; a receipt is credited only once. */
    private JsonElement payment(Req r) {
        U me = r.me();
        JsonObject in = r.json().getAsJsonObject();
        JsonObject receipt = in.has("receipt") && in.get("receipt").isJsonObject() ? in.getAsJsonObject("receipt") : null;
        JsonObject out = new JsonObject();
        int cash = 0;
        String key = null;
        if ("android".equals(str(in, "type")) && receipt != null) {
            for (Map.Entry<String, JsonElement> e : receipt.entrySet()) {
                if (!e.getValue().isJsonPrimitive()) continue;
                String v = e.getValue().getAsString();
                Matcher m = SKU.matcher(v);
                if (m.matches()) cash = Integer.parseInt(m.group(1));
                String k = e.getKey().toLowerCase(Locale.ROOT);
                if (!v.isEmpty() && (k.contains("order") || (key == null && k.contains("token")))) key = v;
            }
        }
        if (cash <= 0 || !IabHelper.isSold(str(receipt, "orderId"), "shoucash" + cash, str(receipt, "purchaseToken"))) {
            out.addProperty("status", false);
            return out;
        }
        if (key == null) key = receipt.toString();
        if (receipts.add(key)) me.cash += cash;
        out.addProperty("status", true);
        out.addProperty("cash", cash);
        out.addProperty("cost", cash * 100);
        return out;
    }

    // ---------------------------------------------------------------- users

    private U byToken(String token) {
        for (U u : users.values()) {
            if (token.equals(u.token)) return u;
        }
        return null;
    }

    private U byIdentify(String identify) {
        for (U u : users.values()) {
            if (u.username.equalsIgnoreCase(identify) || u.email.equalsIgnoreCase(identify)) return u;
        }
        return null;
    }

    /** By id, else by username. */
    private U userOr404(String key) {
        U u = users.get(key);
        if (u == null) {
            for (U x : users.values()) {
                if (x.username.equalsIgnoreCase(key)) u = x;
            }
        }
        if (u == null) throw new Fail(404, "no such user");
        return u;
    }

    private List<U> ids(Set<String> ids) {
        List<U> list = new ArrayList<>();
        for (String id : ids) {
            if (users.containsKey(id)) list.add(users.get(id));
        }
        return list;
    }

    private List<U> followersOf(U u) {
        List<U> list = new ArrayList<>();
        for (U x : users.values()) {
            if (x.following.contains(u.id)) list.add(x);
        }
        return list;
    }

    private JsonElement follow(U me, U u, boolean follow) {
        if (me == u) throw new Fail(422, "cannot follow yourself");
        if (follow) me.following.add(u.id);
        else me.following.remove(u.id);
        return userJson(u, me, false);
    }

    private List<C> castsOf(U u) {
        List<C> list = new ArrayList<>();
        for (C c : feed()) {
            if (c.userId.equals(u.id)) list.add(c);
        }
        return list;
    }

    private C liveCast(U u) {
        for (C c : casts.values()) {
            if (c.userId.equals(u.id) && c.stage == 1) return c;
        }
        return null;
    }

    private JsonElement userApps(U u, U viewer) {
        JsonArray out = new JsonArray();
        Set<A> played = new LinkedHashSet<>();
        for (C c : castsOf(u)) {
            if (c.appId != null && apps.containsKey(c.appId)) played.add(apps.get(c.appId));
        }
        for (A a : apps.values()) {
            if (a.likers.contains(u.id)) out.add(appJson(a, viewer, "favorite"));
        }
        for (A a : played) out.add(appJson(a, viewer, "played"));
        return out;
    }

    private JsonArray users(List<U> list, U viewer) {
        JsonArray out = new JsonArray();
        for (U u : list) out.add(userJson(u, viewer, false));
        return out;
    }

    private JsonObject image(String prefix) {
        JsonObject o = new JsonObject();
        o.addProperty("small_url", prefix.replace("{size}", "small"));
        o.addProperty("medium_url", prefix.replace("{size}", "medium"));
        o.addProperty("large_url", prefix.replace("{size}", "large"));
        return o;
    }

    /** The caller's own account also carries token and email. */
    private JsonObject userJson(U u, U viewer, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("display_name", u.display_name);
        o.addProperty("biography", u.biography);
        o.addProperty("web_url", base + "/u/" + enc(u.username));
        o.add("avatar", image(base + "/avatars/" + u.id + "/{size}.png?v=" + u.avatarVersion));
        List<C> mine = castsOf(u);
        int views = 0, likes = 0;
        for (C c : mine) {
            views += c.views;
            likes += c.likers.size();
        }
        o.addProperty("num_videos", mine.size());
        o.addProperty("num_followers", followersOf(u).size());
        o.addProperty("num_following", ids(u.following).size());
        o.addProperty("num_views", views);
        o.addProperty("num_likes", likes);
        o.addProperty("num_cash", u.cash);
        o.addProperty("is_following", viewer != null && viewer.following.contains(u.id));
        o.addProperty("is_followed_by", viewer != null && u.following.contains(viewer.id));
        o.addProperty("archive_casts", u.archive_casts);
        if (viewer == u) {
            o.addProperty("token", u.token);
            o.addProperty("email", u.email);
            o.addProperty("firebase_jwt", firebaseJwt(u));
        }
        if (full) {
            C live = liveCast(u);
            if (live != null) o.add("cast", castJson(live, viewer, false));
            JsonArray list = new JsonArray();
            for (C c : mine) list.add(castJson(c, viewer, false));
            o.add("casts", list);
        }
        return o;
    }

    /** A signed 3-part JWT for the realtime database: {"v":0,"d":{"uid":id},"iat":seconds}. */
    private String firebaseJwt(U u) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JsonObject d = new JsonObject();
        d.addProperty("uid", u.id);
        JsonObject payload = new JsonObject();
        payload.addProperty("v", 0);
        payload.add("d", d);
        payload.addProperty("iat", System.currentTimeMillis() / 1000);
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(gson.toJson(payload).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
            return head + "." + b64.encodeToString(mac.doFinal(head.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- apps

    private List<C> castsOf(A a) {
        List<C> list = new ArrayList<>();
        for (C c : feed()) {
            if (a.id.equals(c.appId)) list.add(c);
        }
        return list;
    }

    private List<U> castersOf(A a) {
        Set<U> set = new LinkedHashSet<>();
        for (C c : castsOf(a)) {
            if (users.containsKey(c.userId)) set.add(users.get(c.userId));
        }
        return new ArrayList<>(set);
    }

    /** Other apps cast by the people who cast this one, most shared casters first. */
    private List<A> related(A a) {
        Map<A, Integer> score = new LinkedHashMap<>();
        for (U u : castersOf(a)) {
            for (C c : castsOf(u)) {
                A other = c.appId == null ? null : apps.get(c.appId);
                if (other != null && other != a) score.merge(other, 1, Integer::sum);
            }
        }
        List<A> list = new ArrayList<>(score.keySet());
        list.sort(Comparator.comparingInt((A x) -> -score.get(x)));
        return list;
    }

    private JsonArray appList(List<A> list, U viewer, String groupAs) {
        JsonArray out = new JsonArray();
        for (A a : list) out.add(appJson(a, viewer, groupAs));
        return out;
    }

    private JsonObject appJson(A a, U viewer, String groupAs) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("label", a.label);
        o.addProperty("name", a.name);
        o.addProperty("platform", a.platform);
        o.addProperty("package_name", a.package_name);
        o.addProperty("timestamp", a.created / 1000.0);
        o.addProperty("created_at", iso(a.created));
        o.addProperty("updated_at", iso(a.created));
        o.addProperty("store_url", "market://details?id=" + a.package_name);
        o.addProperty("num_casts", castsOf(a).size());
        o.addProperty("num_users", castersOf(a).size());
        o.add("icon", image(base + "/img/" + a.color + "/icon-{size}.png"));
        o.add("poster", image(base + "/img/" + a.color + "/poster-{size}.png"));
        o.addProperty("is_liked_by", viewer != null && a.likers.contains(viewer.id));
        if (groupAs != null) o.addProperty("group_as", groupAs);
        return o;
    }

    // ---------------------------------------------------------------- casts

    /** Live casts first, then newest first. */
    private List<C> feed() {
        List<C> list = new ArrayList<>(casts.values());
        list.sort(Comparator.comparingInt((C c) -> c.stage == 1 ? 0 : 1).thenComparingLong(c -> -c.created));
        return list;
    }

    private void ownCast(Req r, C c) {
        if (!r.me().id.equals(c.userId)) throw new Fail(403, "not your cast");
    }

    /** The foreground app during the caller's live cast: the cast takes a known app. */
    private JsonElement castInfo(Req r) {
        C c = liveCast(r.me());
        if (c == null) throw new Fail(404, "not live");
        String pkg = required(r.form, "package_name");
        JsonObject info = new JsonObject();
        info.addProperty("name", r.form.get("name"));
        info.addProperty("package_name", pkg);
        info.addProperty("time", Double.parseDouble(r.form.getOrDefault("time", "0")));
        c.infos.add(info);
        for (A a : apps.values()) {
            if (pkg.equals(a.package_name)) c.appId = a.id;
        }
        return null;
    }

    private JsonArray castList(List<C> list, U viewer) {
        JsonArray out = new JsonArray();
        for (C c : list) out.add(castJson(c, viewer, true));
        return out;
    }

    private JsonObject castJson(C c, U viewer, boolean withUser) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("token", c.token);
        o.addProperty("title", c.title);
        o.addProperty("live", c.stage == 1);
        o.addProperty("stage", c.stage);
        o.addProperty("video_width", c.width);
        o.addProperty("video_height", c.height);
        o.addProperty("num_likers", c.likers.size());
        o.addProperty("num_haters", c.haters.size());
        o.addProperty("num_views", c.views);
        o.addProperty("num_cash", c.cash);
        o.addProperty("rotation", 0);
        o.addProperty("video_duration", c.stage == 1 ? (System.currentTimeMillis() - c.created) / 1000.0 : c.duration);
        o.addProperty("created_at", iso(c.created));
        o.addProperty("updated_at", iso(c.updated));
        // A live cast has a playlist once the first bytes of its stream came in.
        if (c.stage != 1 || c.bytes > 0) o.addProperty("video_url", base + "/hls/" + c.token + "/index.m3u8");
        o.addProperty("web_url", base + "/c/" + c.token);
        if (c.region != null) o.addProperty("region", c.region);
        o.addProperty("is_liked_by", viewer != null && c.likers.contains(viewer.id));
        o.addProperty("is_hated_by", viewer != null && c.haters.contains(viewer.id));
        U u = users.get(c.userId);
        if (withUser && u != null) o.add("user", userJson(u, viewer, false));
        o.add("snapshot", image(base + "/img/" + c.color + "/snapshot-{size}.png"));
        A a = c.appId == null ? null : apps.get(c.appId);
        if (a != null) o.add("app", appJson(a, viewer, null));
        o.add("orientation", new JsonObject());
        if (c.device != null) o.add("device", c.device);
        return o;
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // ---------------------------------------------------------------- live ingest, HLS, images

    /**
     * A live stream: the body is read until the sender closes it. The user's cast is live (stage
     * 1) meanwhile and done (stage 3) afterwards. The caller's token must be the user's.
     */
    private void ingest(HttpExchange ex, String[] p, Map<String, String> query) throws IOException {
        String method = ex.getRequestMethod();
        C c;
        synchronized (this) {
            if (p.length != 2 || !(method.equals("POST") || method.equals("PUT"))) throw new Fail(404, "no route");
            U u = userOr404(p[1]);
            String token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
            if (token == null) throw new Fail(401, "sign in first");
            if (!token.equals(u.token)) throw new Fail(403, "not your stream");
            if (liveCast(u) != null) throw new Fail(409, "already live");
            c = cast(u, null, query.getOrDefault("title", (empty(u.display_name) ? u.username : u.display_name) + " live"), 0, 0, "e91e63");
            c.stage = 1;
            c.region = u.region == null ? "auto" : u.region;
            // The app picked for the stream; one the catalogue lacks joins it. Every cast has an
            // app (the player reads it unchecked): with none picked it is the phone itself.
            String pkg = query.get("app_package_name"), label = query.get("app_label");
            if (empty(pkg) || empty(label)) {
                pkg = "android";
                label = "Android";
            }
            for (A a : apps.values()) {
                if (pkg.equals(a.package_name)) c.appId = a.id;
            }
            if (c.appId == null) c.appId = app(label, pkg, "607d8b").id;
            JsonObject device = new JsonObject();
            device.addProperty("platform", query.getOrDefault("platform", "android"));
            device.addProperty("platform_release", query.get("platform_release"));
            device.addProperty("model", query.get("model"));
            c.device = device;
        }
        liveStatus(c.userId, true);
        long bytes = 0;
        try {
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) c.bytes = bytes += n;
        } catch (IOException e) {
            // The sender went away: the stream ends here.
        } finally {
            synchronized (this) {
                c.stage = 3;
                c.duration = (System.currentTimeMillis() - c.created) / 1000.0;
                c.updated = System.currentTimeMillis();
            }
            liveStatus(c.userId, false);
        }
        JsonObject out = castJson(c, null, false);
        out.addProperty("bytes", bytes);
        send(ex, 200, "application/json; charset=UTF-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /** Writes whether the user is on air at rooms/<id>/live/status, where viewers' apps listen. */
    private void liveStatus(String userId, boolean live) throws IOException {
        HttpURLConnection put = (HttpURLConnection) new URL(firebase + "/rooms/" + userId + "/live/status.json").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream os = put.getOutputStream()) {
            os.write(String.valueOf(live).getBytes(StandardCharsets.US_ASCII));
        }
        put.getResponseCode();
    }

    /**
     * index.m3u8 names the cast's one variant with its picture size; media.m3u8 lists one segment per
     * 4 s of the cast (no end tag while live); segN.ts answers bytes.
     */
    private void hls(HttpExchange ex, String[] p) throws IOException {
        C c;
        int segments;
        synchronized (this) {
            c = p.length == 3 ? casts.get(p[1]) : null;
            if (c == null) throw new Fail(404, "no such video");
            double seconds = c.stage == 1 ? (System.currentTimeMillis() - c.created) / 1000.0 : c.duration;
            segments = Math.max(1, (int) Math.ceil(seconds / SEGMENT_SECONDS));
        }
        if (p[2].equals("index.m3u8")) {
            String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=" + 188 * 20 * 8 / SEGMENT_SECONDS
                    + ",RESOLUTION=" + c.width + "x" + c.height + "\nmedia.m3u8\n";
            send(ex, 200, "application/vnd.apple.mpegurl", master.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (p[2].equals("media.m3u8")) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                    .append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < segments; i++) {
                sb.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(i).append(".ts\n");
            }
            if (c.stage != 1) sb.append("#EXT-X-ENDLIST\n");
            send(ex, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher m = Pattern.compile("^seg(\\d+)\\.ts$").matcher(p[2]);
        if (!m.matches() || Integer.parseInt(m.group(1)) >= segments) throw new Fail(404, "no such segment");
        // MPEG-TS null packets: the container's framing without picture.
        byte[] ts = new byte[188 * 20];
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
            ts[i + 1] = 0x1f;
            ts[i + 2] = (byte) 0xff;
            ts[i + 3] = 0x10;
            for (int j = 4; j < 188; j++) ts[i + j] = (byte) 0xff;
        }
        send(ex, 200, "video/mp2t", ts);
    }

    /**
     * /img/<rrggbb>/<kind>-<size>.png is a solid placeholder; /avatars/<userId>/<size>.png is the
     * uploaded avatar, or a grey placeholder.
     */
    private void image(HttpExchange ex, String[] p) throws IOException {
        byte[] bytes;
        synchronized (this) {
            if (p.length != 3) throw new Fail(404, "no such image");
            String size = p[2].replaceAll("\\.png$", "");
            int px = size.endsWith("small") ? 64 : size.endsWith("medium") ? 160 : 320;
            if (p[0].equals("avatars")) {
                U u = users.get(p[1]);
                if (u == null) throw new Fail(404, "no such user");
                bytes = u.avatar != null ? u.avatar : png("9e9e9e", px, px);
            } else {
                if (!p[1].matches("^[0-9a-fA-F]{6}$")) throw new Fail(404, "no such image");
                bytes = size.startsWith("icon") ? png(p[1], px, px) : png(p[1], px * 2, px * 9 / 8);
            }
        }
        boolean jpeg = bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        send(ex, 200, jpeg ? "image/jpeg" : "image/png", bytes);
    }

    private byte[] png(String color, int w, int h) {
        String key = color + w + "x" + h;
        byte[] cached = images.get(key);
        if (cached != null) return cached;
        int rgb = Integer.parseInt(color, 16);
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            ihdr[i] = (byte) (w >> (24 - 8 * i));
            ihdr[4 + i] = (byte) (h >> (24 - 8 * i));
        }
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        images.put(key, out.toByteArray());
        return images.get(key);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 4; i++) out.write(data.length >> (24 - 8 * i));
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        for (int i = 0; i < 4; i++) out.write((int) (v >> (24 - 8 * i)));
    }
}
