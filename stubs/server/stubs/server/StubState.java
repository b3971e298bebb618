// Part of the stand-in for the app's HTTP server (test support only, not part of the app).
package stubs.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The whole in-memory state of the stand-in server. The lists are final and are refilled in place
 * by reset(), so references a test holds stay valid. The server mutates them while holding this
 * object's monitor; a test reading them while requests are in flight should synchronize on it.
 */
public class StubState {
    public final List<City> cities = new ArrayList<>();
    public final List<Station> stations = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final List<Post> posts = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Like> likes = new ArrayList<>();
    public final List<Change> changes = new ArrayList<>();
    public final List<SafeMark> safeMarks = new ArrayList<>();
    public final List<WalletEntry> walletEntries = new ArrayList<>();
    public final List<Ban> bans = new ArrayList<>();

    /** Maps camelCase fields to the snake_case names of the seed and of the app's JSON. */
    static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /** Back to the content of /seed.json; relative seed times are taken from now. */
    public synchronized void reset() {
        cities.clear(); stations.clear(); users.clear(); posts.clear(); comments.clear();
        likes.clear(); changes.clear(); safeMarks.clear(); walletEntries.clear(); bans.clear();
        JsonObject seed = readSeed();
        long now = System.currentTimeMillis();
        for (JsonElement e : array(seed, "cities")) {
            City city = SEED_GSON.fromJson(e, City.class);
            cities.add(city);
            for (JsonElement s : array(e.getAsJsonObject(), "stations")) {
                Station station = SEED_GSON.fromJson(s, Station.class);
                station.cityId = city.id;
                stations.add(station);
            }
        }
        for (JsonElement e : array(seed, "users")) users.add(SEED_GSON.fromJson(e, User.class));
        for (JsonElement e : array(seed, "posts")) {
            Post p = SEED_GSON.fromJson(e, Post.class);
            p.createdAt = ago(now, e, "minutes_ago");
            p.date = e.getAsJsonObject().has("date_minutes_ago") ? ago(now, e, "date_minutes_ago") : p.createdAt;
            Station st = station(p.stationId);
            p.cityId = st == null ? null : st.cityId;
            posts.add(p);
        }
        for (JsonElement e : array(seed, "comments")) {
            Comment c = SEED_GSON.fromJson(e, Comment.class);
            c.date = ago(now, e, "minutes_ago");
            comments.add(c);
        }
        for (JsonElement e : array(seed, "likes")) {
            Like l = SEED_GSON.fromJson(e, Like.class);
            l.date = ago(now, e, "minutes_ago");
            likes.add(l);
        }
        for (JsonElement e : array(seed, "changes")) {
            Change c = SEED_GSON.fromJson(e, Change.class);
            c.date = ago(now, e, "minutes_ago");
            changes.add(c);
        }
        for (JsonElement e : array(seed, "safe_marks")) {
            SafeMark m = SEED_GSON.fromJson(e, SafeMark.class);
            m.date = ago(now, e, "minutes_ago");
            Station st = station(m.stationId);
            m.cityId = st == null ? null : st.cityId;
            safeMarks.add(m);
        }
    }

    public synchronized City city(String id) {
        for (City c : cities) if (c.id.equals(id)) return c;
        return null;
    }

    public synchronized Station station(int id) {
        for (Station s : stations) if (s.id == id) return s;
        return null;
    }

    public synchronized User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    public synchronized User userByName(String name) {
        for (User u : users) if (u.userName.equalsIgnoreCase(name)) return u;
        return null;
    }

    public synchronized User userByDevice(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) return null;
        for (User u : users) if (deviceId.equals(u.deviceId)) return u;
        return null;
    }

    public synchronized Post post(int id) {
        for (Post p : posts) if (p.id == id) return p;
        return null;
    }

    private static long ago(long now, JsonElement e, String key) {
        JsonElement v = e.getAsJsonObject().get(key);
        return v == null ? now : now - Math.round(v.getAsDouble() * 60_000);
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject readSeed() {
        try (InputStream in = StubState.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("/seed.json is not on the classpath");
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /seed.json", e);
        }
    }
}
