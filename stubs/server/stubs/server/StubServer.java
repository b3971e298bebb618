// Stand-in for the app's HTTP server (test support only, not part of the app): serves the
// /rev/<endpoint> calls the app makes, from in-memory state seeded from /seed.json.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server. Requests reach it either directly or through the JVM's http.proxyHost/proxyPort
 * settings (absolute URI in the request line); routing uses only the path, /rev/&lt;endpoint&gt;.
 * Every known endpoint answers 200 with a JSON object; failures are {"error":{"msg":"CODE"}}.
 * Requests are handled one at a time, under the monitor of {@link #state}.
 */
public class StubServer {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** A station keeps an active report for this long after its last report or confirmation. */
    public static final long ACTIVE_REPORT_MILLIS = 60 * 60_000L;
    public static final double MAX_SPEED_KMH = 100;
    public static final int PAGE_SIZE = 20;

    /** Everything that reached the server; see {@link StubState}. */
    public final StubState state = new StubState();
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();

    private StubServer(HttpServer http) {
        this.http = http;
        state.reset();
    }

    /** Binds 127.0.0.1:port (0 picks a free port, see {@link #port()}) and starts serving. */
    public static StubServer start(int port) {
        try {
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            try {
                StubServer server = new StubServer(http);
                http.createContext("/", server::handle);
                http.start();
                return server;
            } catch (RuntimeException e) {
                http.stop(0);
                throw e;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start the stub server on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** State back to the seed. */
    public void reset() {
        state.reset();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---------------------------------------------------------------- plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JsonObject answer = null;
            if (path != null && path.startsWith("/rev/")) {
                Req r;
                try {
                    r = new Req(ex);
                } catch (JsonParseException | IllegalStateException e) {
                    send(ex, 200, error("BAD_REQUEST"));
                    return;
                }
                synchronized (state) {
                    answer = route(path.substring(5), r);
                }
            }
            if (answer == null) {
                JsonObject unknown = new JsonObject();
                unknown.addProperty("error", "unknown endpoint");
                send(ex, 404, unknown);
            } else {
                send(ex, 200, answer);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, error("SERVER_ERROR"));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String endpoint, Req r) {
        switch (endpoint) {
            case "getCities": return getCities();
            case "getStations": return getStations(r);
            case "getBlackList": return getBlackList(r);
            case "getWhitePosts": return getWhitePosts(r);
            case "getPostDetails": return getPostDetails(r);
            case "add": return add(r);
            case "likePost": return likePost(r);
            case "updatePost": return changePost(r, 1);
            case "cancelPost": return changePost(r, 0);
            case "addComment": return addComment(r);
            case "markBadPost": return markBadPost(r);
            case "banUser": return banUser(r);
            case "loginUser": return loginUser(r);
            case "registerUser": return registerUser(r);
            case "resetPassword": return resetPassword(r);
            case "getBalance": return getBalance(r);
            case "addWallet": return addWallet(r);
            case "addWhitePost": return addWhitePost(r);
            case "getWhitePostDetail": return getWhitePostDetail(r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- cities and lists

    private JsonObject getCities() {
        JsonArray arr = new JsonArray();
        // City's fields named the JSON way (ticket1Price -> ticket1_price) are exactly the app's City
        for (City c : state.cities) if (c.visible == 1) arr.add(StubState.SEED_GSON.toJsonTree(c));
        return obj("data", obj("cities", arr));
    }

    private JsonObject getStations(Req r) {
        String cityId = r.str("cityId");
        JsonArray arr = new JsonArray();
        for (Station s : state.stations) {
            if (!s.cityId.equals(cityId)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("city_id", s.cityId);
            o.addProperty("name", s.name);
            arr.add(o);
        }
        return obj("stations", arr);
    }

    private JsonObject getBlackList(Req r) {
        String cityId = r.str("cityId");
        List<Post> list = new ArrayList<>();
        for (Post p : state.posts) if (!p.bad && p.cityId != null && p.cityId.equals(cityId)) list.add(p);
        list.sort(Comparator.comparingLong((Post p) -> p.date).thenComparingInt(p -> p.id).reversed());
        JsonArray arr = new JsonArray();
        for (Post p : list.subList(0, Math.min(list.size(), pages(r) * PAGE_SIZE))) arr.add(postJson(p));
        JsonObject data = obj("posts", arr);
        data.addProperty("showAboutVersion", 0);
        data.addProperty("showAboutRank", 0);
        return obj("data", data);
    }

    private JsonObject getWhitePosts(Req r) {
        String cityId = r.str("cityId");
        Map<Integer, SafeMark> latest = new LinkedHashMap<>();
        for (SafeMark m : state.safeMarks) {
            if (m.cityId == null || !m.cityId.equals(cityId)) continue;
            SafeMark old = latest.get(m.stationId);
            if (old == null || m.date >= old.date) latest.put(m.stationId, m);
        }
        List<SafeMark> list = new ArrayList<>(latest.values());
        list.sort(Comparator.comparingLong((SafeMark m) -> m.date).thenComparingInt(m -> m.id).reversed());
        JsonArray arr = new JsonArray();
        for (SafeMark m : list.subList(0, Math.min(list.size(), pages(r) * PAGE_SIZE))) arr.add(safeJson(m));
        return obj("posts", arr);
    }

    private JsonObject getPostDetails(Req r) {
        Post p = state.post(r.integer("postId", -1));
        if (p == null) return error("POST_NOT_FOUND");
        JsonArray comments = new JsonArray();
        for (Comment c : state.comments) {
            if (c.postId != p.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("post_id", c.postId);
            o.add("user", userJson(state.user(c.userId), c.userId));
            o.addProperty("comment", c.comment);
            o.addProperty("date", date(c.date));
            comments.add(o);
        }
        List<Change> changeList = new ArrayList<>();
        for (Change c : state.changes) if (c.postId == p.id) changeList.add(c);
        changeList.sort(Comparator.comparingLong((Change c) -> c.date).reversed());
        JsonArray changes = new JsonArray();
        for (Change c : changeList) {
            JsonObject o = new JsonObject();
            o.addProperty("type", c.type);
            o.add("user", userJson(state.user(c.userId), c.userId));
            o.addProperty("date", date(c.date));
            o.addProperty("line", "");
            changes.add(o);
        }
        JsonArray likes = new JsonArray();
        for (Like l : state.likes) if (l.postId == p.id) likes.add(obj("user", userJson(state.user(l.userId), l.userId)));
        JsonObject o = new JsonObject();
        o.add("comments", comments);
        o.add("changes", changes);
        o.add("likes", likes);
        o.add("user", userJson(state.user(p.userId), p.userId));
        o.addProperty("user_id", p.userId);
        o.addProperty("created_at", date(p.createdAt));
        return o;
    }

    // ---------------------------------------------------------------- reports

    private JsonObject add(Req r) {
        User u = state.user(r.integer("userId", -1));
        if (u == null) return error("USER_NOT_FOUND");
        Station st = state.station(r.integer("stationId", -1));
        if (st == null) return error("STATION_NOT_FOUND");
        long now = System.currentTimeMillis();
        for (Post p : state.posts) {
            if (p.stationId == st.id && !p.canceled && !p.bad && now - p.date <= ACTIVE_REPORT_MILLIS) {
                return error("STATION_ALREADY_MARKED");
            }
        }
        Post p = new Post();
        p.id = 1 + state.posts.stream().mapToInt(x -> x.id).max().orElse(0);
        p.stationId = st.id;
        p.directionId = r.integer("directionId", 0);
        p.cityId = st.cityId;
        p.line = orEmpty(r.decoded("line"));
        p.note = orEmpty(r.decoded("note"));
        p.count = r.integer("count", 1);
        p.type = r.integer("type", 0);
        p.userId = u.id;
        p.date = now;
        p.createdAt = now;
        state.posts.add(p);
        JsonObject o = success();
        o.addProperty("id", p.id);
        return o;
    }

    private JsonObject likePost(Req r) {
        Post p = state.post(r.integer("postId", -1));
        if (p == null) return error("POST_NOT_FOUND");
        User u = state.user(r.integer("userId", -1));
        if (u == null) return error("USER_NOT_FOUND");
        if (p.userId == u.id) return error("OWN_POST");
        for (Like l : state.likes) if (l.postId == p.id && l.userId == u.id) return error("ALLREADY_LIKED");
        Like l = new Like();
        l.postId = p.id;
        l.userId = u.id;
        l.date = System.currentTimeMillis();
        state.likes.add(l);
        return success();
    }

    /** type 1: updatePost (still there, the post's date becomes now); 0: cancelPost (gone). */
    private JsonObject changePost(Req r, int type) {
        Post p = state.post(r.integer("postId", -1));
        if (p == null) return error("POST_NOT_FOUND");
        User u = state.user(r.integer("userId", -1));
        if (u == null) return error("USER_NOT_FOUND");
        Change c = new Change();
        c.postId = p.id;
        c.userId = u.id;
        c.type = type;
        c.date = System.currentTimeMillis();
        state.changes.add(c);
        if (type == 1) p.date = c.date;
        else p.canceled = true;
        return success();
    }

    private JsonObject addComment(Req r) {
        Post p = state.post(r.integer("postId", -1));
        if (p == null) return error("POST_NOT_FOUND");
        User u = state.user(r.integer("userId", -1));
        if (u == null) return error("USER_NOT_FOUND");
        String text = r.decoded("comment");
        if (text == null || text.trim().isEmpty()) return error("EMPTY_COMMENT");
        Comment c = new Comment();
        c.postId = p.id;
        c.userId = u.id;
        c.comment = text;
        c.date = System.currentTimeMillis();
        state.comments.add(c);
        return success();
    }

    private JsonObject markBadPost(Req r) {
        Post p = state.post(r.integer("postId", -1));
        if (p == null) return error("POST_NOT_FOUND");
        User u = state.user(r.integer("userId", -1));
        if (u == null) return error("USER_NOT_FOUND");
        p.bad = true;
        p.badByUserId = u.id;
        return success();
    }

    private JsonObject banUser(Req r) {
        User banned = state.user(r.integer("banUserId", -1));
        User reporter = state.user(r.integer("reportUserId", -1));
        if (banned == null || reporter == null) return error("USER_NOT_FOUND");
        for (Ban b : state.bans) {
            if (b.banUserId == banned.id && b.reportUserId == reporter.id) return error("ALREADY_BANNED");
        }
        Ban b = new Ban();
        b.banUserId = banned.id;
        b.reportUserId = reporter.id;
        b.postId = r.integer("postId", -1);
        b.date = System.currentTimeMillis();
        state.bans.add(b);
        banned.banCount++;
        return success();
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject loginUser(Req r) {
        String name = r.decoded("userName");
        String password = r.decoded("password");
        User u = name == null ? null : state.userByName(name);
        if (u == null || !u.password.equals(password)) return error("WRONG_PASSWORD");
        u.securityId = orEmpty(r.str("securityId"));
        String device = r.str("deviceId");
        if (device != null && !device.isEmpty() && u.deviceId.isEmpty() && state.userByDevice(device) == null) {
            u.deviceId = device;
        }
        return obj("user", userJson(u, u.id));
    }

    private JsonObject registerUser(Req r) {
        String name = r.decoded("userName");
        String password = r.decoded("password");
        if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
            return error("MISSING_DATA");
        }
        if (state.userByName(name) != null) return error("USER_NAME_EXISTS");
        String device = orEmpty(r.str("deviceId"));
        if (state.userByDevice(device) != null) return error("DEVICE_ALREADY_USED");
        User u = new User();
        u.id = 1 + state.users.stream().mapToInt(x -> x.id).max().orElse(0);
        u.userName = name;
        u.password = password;
        u.deviceId = device;
        u.securityId = orEmpty(r.str("securityId"));
        u.rank = 1;
        state.users.add(u);
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        return o;
    }

    private JsonObject resetPassword(Req r) {
        User u = state.userByDevice(r.str("deviceId"));
        if (u == null) return error("DEVICE_NOT_REGISTERED");
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder pw = new StringBuilder();
        for (int i = 0; i < 8; i++) pw.append(chars.charAt(random.nextInt(chars.length())));
        u.password = pw.toString();
        JsonObject data = new JsonObject();
        data.addProperty("user_name", u.userName);
        data.addProperty("new_password", u.password);
        return obj("data", data);
    }

    // ---------------------------------------------------------------- wallet

    /** With a userId (the app POSTs it): that user's totals; without: the sum over all users, rank 0. */
    private JsonObject getBalance(Req r) {
        User sum = new User();
        if (r.has("userId")) {
            sum = state.user(r.integer("userId", -1));
            if (sum == null) return error("USER_NOT_FOUND");
        } else {
            for (User u : state.users) {
                sum.balance += u.balance;
                sum.fineCount += u.fineCount;
                sum.negativeCount += u.negativeCount;
                sum.positiveCount += u.positiveCount;
            }
        }
        JsonObject b = new JsonObject();
        b.addProperty("balance", sum.balance);
        b.addProperty("fineCount", sum.fineCount);
        b.addProperty("negativeCount", sum.negativeCount);
        b.addProperty("positiveCount", sum.positiveCount);
        b.addProperty("rank", sum.rank);
        return obj("balance", b);
    }

    private JsonObject addWallet(Req r) {
        User u = state.user(r.integer("userId", -1));
        if (u == null) return error("USER_NOT_FOUND");
        Float amount = r.decimal("amount");
        if (amount == null || amount.isNaN() || amount.isInfinite()) return error("WRONG_AMOUNT");
        int type = r.integer("type", Integer.MIN_VALUE);
        int rounded = Math.round(amount);
        switch (type) {
            case 1: u.balance += rounded; u.positiveCount++; break;
            case 0: u.balance -= rounded; u.negativeCount++; break;
            case -1: u.balance -= rounded; u.fineCount++; break;
            default: return error("WRONG_TYPE");
        }
        WalletEntry w = new WalletEntry();
        w.userId = u.id;
        w.amount = amount;
        w.type = type;
        w.date = System.currentTimeMillis();
        state.walletEntries.add(w);
        return obj("success", success());
    }

    // ---------------------------------------------------------------- safe marks

    private JsonObject addWhitePost(Req r) {
        User u = state.user(r.integer("userId", -1));
        if (u == null) return error("USER_NOT_FOUND");
        Station st = state.station(r.integer("stationId", -1));
        if (st == null) return error("STATION_NOT_FOUND");
        long now = System.currentTimeMillis();
        SafeMark previous = null;
        for (SafeMark m : state.safeMarks) {
            if (m.userId == u.id && (previous == null || m.date >= previous.date)) previous = m;
        }
        Station from = previous == null ? null : state.station(previous.stationId);
        if (from != null && from.id != st.id) {
            double km = distanceKm(from, st);
            long seconds = Math.max(0, (now - previous.date) / 1000);
            double speed = km / (Math.max(seconds, 1) / 3600.0);
            if (speed > MAX_SPEED_KMH) {
                JsonObject e = new JsonObject();
                e.addProperty("msg", "YOUR_TOO_FAST");
                e.addProperty("speed", String.format(Locale.US, "%.1f", speed));
                e.addProperty("time_diff", Long.toString(seconds));
                e.addProperty("distance", String.format(Locale.US, "%.2f", km));
                return obj("error", e);
            }
        }
        SafeMark m = new SafeMark();
        m.id = 1 + state.safeMarks.stream().mapToInt(x -> x.id).max().orElse(0);
        m.stationId = st.id;
        m.cityId = st.cityId;
        m.userId = u.id;
        m.type = r.integer("type", 0);
        m.line = orEmpty(r.str("line"));
        m.date = now;
        state.safeMarks.add(m);
        return success();
    }

    private JsonObject getWhitePostDetail(Req r) {
        int stationId = r.integer("stationId", -1);
        List<SafeMark> list = new ArrayList<>();
        for (SafeMark m : state.safeMarks) if (m.stationId == stationId) list.add(m);
        list.sort(Comparator.comparingLong((SafeMark m) -> m.date).thenComparingInt(m -> m.id).reversed());
        JsonArray arr = new JsonArray();
        for (SafeMark m : list) {
            JsonObject o = new JsonObject();
            o.addProperty("created_at", date(m.date));
            o.add("user", userJson(state.user(m.userId), m.userId));
            o.addProperty("type", m.type);
            o.addProperty("line", m.line);
            arr.add(o);
        }
        return obj("data", arr);
    }

    /** Great-circle (haversine) distance between two stations in kilometres. */
    static double distanceKm(Station a, Station b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---------------------------------------------------------------- JSON shapes

    private JsonObject postJson(Post p) {
        Station st = state.station(p.stationId);
        Station dir = p.directionId == 0 ? null : state.station(p.directionId);
        int comments = 0, likes = 0;
        for (Comment c : state.comments) if (c.postId == p.id) comments++;
        for (Like l : state.likes) if (l.postId == p.id) likes++;
        return markJson(p.id, p.line, p.type, p.count, p.note, st, dir, p.directionId, p.cityId,
                p.userId, p.canceled, comments, likes, p.date, p.createdAt);
    }

    private JsonObject safeJson(SafeMark m) {
        return markJson(m.id, m.line, m.type, 0, "", state.station(m.stationId), null, 0, m.cityId,
                m.userId, false, 0, 0, m.date, m.date);
    }

    private JsonObject markJson(int id, String line, int type, int count, String note, Station st, Station dir,
                                int directionId, String cityId, int userId, boolean canceled, int comments,
                                int likes, long date, long createdAt) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("line", line);
        o.addProperty("type", type);
        o.addProperty("count", count);
        o.addProperty("note", note);
        o.addProperty("station", st == null ? "" : st.name);
        o.addProperty("direction", dir == null ? "" : dir.name);
        o.addProperty("station_id", st == null ? 0 : st.id);
        o.addProperty("direction_id", directionId);
        o.addProperty("city_id", cityId);
        o.add("user", userJson(state.user(userId), userId));
        o.addProperty("canceled", canceled);
        o.addProperty("comments", comments);
        o.addProperty("likes", likes);
        o.addProperty("geo_id", st == null ? "" : Integer.toString(st.id));
        o.addProperty("lat", st == null ? "" : Double.toString(st.lat));
        o.addProperty("lon", st == null ? "" : Double.toString(st.lon));
        o.addProperty("date", date(date));
        o.addProperty("created_at", date(createdAt));
        return o;
    }

    /** A user as the app reads it; an unknown id still gives an object (empty name, rank 0). */
    private static JsonObject userJson(User u, int id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u == null ? id : u.id);
        o.addProperty("user_name", u == null ? "" : u.userName);
        o.addProperty("rank", u == null ? 0 : u.rank);
        o.addProperty("ban_count", u == null ? 0 : u.banCount);
        return o;
    }

    /** Text date in the JVM's default time zone, as the app parses it. */
    public static String date(long millis) {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date(millis));
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject error(String code) {
        return obj("error", obj("msg", new JsonPrimitive(code)));
    }

    private static int pages(Req r) {
        return Math.max(1, r.integer("limit", 1));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** The query parameters (URL-decoded) with the JSON body's fields over them. */
    private static final class Req {
        final JsonObject params = new JsonObject();

        Req(HttpExchange ex) throws IOException {
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
                    params.addProperty(key, eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
                }
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!body.trim().isEmpty()) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    params.add(e.getKey(), e.getValue());
                }
            }
        }

        boolean has(String key) {
            return str(key) != null;
        }

        String str(String key) {
            JsonElement e = params.get(key);
            return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
        }

        /** For the fields the app URL-encodes before putting them into the JSON body. */
        String decoded(String key) {
            String s = str(key);
            return s == null ? null : urlDecode(s);
        }

        int integer(String key, int fallback) {
            String s = str(key);
            try {
                return s == null ? fallback : new BigDecimal(s.trim()).intValue();
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        Float decimal(String key) {
            String s = str(key);
            try {
                return s == null ? null : Float.valueOf(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
