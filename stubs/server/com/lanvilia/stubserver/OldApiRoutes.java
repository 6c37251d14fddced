/*
 * Part of the stand-in API server (see ApiServer): the older version's REST API, as
 * com.lanvilia.libs.RestClient calls it (paths and shapes listed at the top of RestClient). It keeps
 * its own users (UserInfo JSON, Bearer tokens) and dreams (Dreams JSON) in memory; the dashboard,
 * the statistics, the tag list and the similar dreams are computed from the stored dreams. Facebook
 * and Twitter can't be asked: a social token signs in the user who linked that id, and the
 * Facebook friend list is empty. Installed with OldApiRoutes.install(server).
 */
package com.lanvilia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Handles GET, POST, PUT and DELETE requests under v1 with one handler: handle answers the token
 * grant, sign-up and recovery routes itself, and for any other path it looks up the user behind
 * the Bearer header in mTokens and passes that user to handleUser, or answers 401. Users and
 * dreams are stored as the request bodies themselves, with ids taken from two counters that only
 * grow; passwords are kept apart in mPasswords, keyed by user id, and publicUser copies a user
 * before removing its avatar. Errors here use an errors array of message objects, not the
 * error_message shape of Exchange.error. The dashboard and statistics read only the caller's
 * dreams, newest first from dreamsOf, except globalTotalDreams, which counts all stored dreams.
 */
public class OldApiRoutes implements ApiServer.Route {

    private static final String[] WEEKDAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] WEIRDNESS = {"vlow", "low", "med", "high", "vhigh"};

    private final List<JsonObject> mUsers = new ArrayList<JsonObject>();
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final List<JsonObject> mDreams = new ArrayList<JsonObject>();
    private int mNextUserId = 1;
    private int mNextDreamId = 1;

    public static void install(ApiServer server) {
        OldApiRoutes routes = new OldApiRoutes();
        for (String method : new String[] {"GET", "POST", "PUT", "DELETE"}) {
            server.register(method, "v1/.*", routes);
        }
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        if (ex.matches("POST", "v1/oauth/token")) {
            token(ex);
        } else if (ex.matches("POST", "v1/users")) {
            newUser(ex);
        } else if (ex.matches("POST", "v1/users/recover")) {
            if (byEmail(Exchange.str(ex.json(), "email")) == null) {
                error(ex, 404, "email_not_found");
            } else {
                ex.send(200, new JsonObject());
            }
        } else {
            JsonObject user = tokenUser(ex);
            if (user == null) {
                error(ex, 401, "invalid_token");
            } else {
                handleUser(ex, user);
            }
        }
    }

    private void handleUser(Exchange ex, JsonObject user) throws IOException {
        String userId = Exchange.str(user, "id");
        if (ex.matches("GET", "v1/me")) {
            ex.send(200, publicUser(user));
        } else if (ex.matches("PUT", "v1/me") || ex.matches("POST", "v1/me/social")) {
            JsonObject body = ex.json();
            String email = Exchange.str(body, "email");
            if (body == null) {
                error(ex, 400, "invalid_request");
            } else if (email != null && byEmail(email) != null && byEmail(email) != user) {
                error(ex, 400, "email_taken");
            } else {
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    if (e.getValue().isJsonNull() || e.getKey().equals("id")) {
                        continue;
                    } else if (e.getKey().equals("password")) {
                        mPasswords.put(userId, e.getValue().getAsString());
                    } else {
                        user.add(e.getKey(), e.getValue());
                    }
                }
                ex.send(200, publicUser(user));
            }
        } else if (ex.matches("GET", "v1/me/avatar")) {
            JsonObject avatar = new JsonObject();
            avatar.addProperty("avatar", Exchange.str(user, "avatar") == null ? "" : Exchange.str(user, "avatar"));
            ex.send(200, avatar);
        } else if (ex.matches("GET", "v1/me/facebook/friends")) {
            ex.send(200, new JsonArray());
        } else if (ex.matches("GET", "v1/dreams")) {
            ex.send(200, toArray(dreamsOf(userId)));
        } else if (ex.matches("POST", "v1/dreams")) {
            JsonObject dream = ex.json();
            if (dream == null) {
                error(ex, 400, "invalid_request");
                return;
            }
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(new Date());
            dream.addProperty("id", String.valueOf(mNextDreamId++));
            dream.addProperty("user_id", userId);
            if (Exchange.isEmpty(Exchange.str(dream, "dreamDate"))) {
                dream.addProperty("dreamDate", now);
            }
            if (Exchange.isEmpty(Exchange.str(dream, "creationDate"))) {
                dream.addProperty("creationDate", now);
            }
            dream.addProperty("modificationDate", now);
            mDreams.add(dream);
            ex.send(201, dream);
        } else if (ex.matches("DELETE", "v1/dreams/([^/]+)") || ex.matches("GET", "v1/dreams/([^/]+)/similar")) {
            JsonObject dream = null;
            for (JsonObject d : dreamsOf(userId)) {
                if (ex.group(1).equals(Exchange.str(d, "id"))) {
                    dream = d;
                }
            }
            if (dream == null) {
                error(ex, 404, "dream_not_found");
            } else if (ex.method.equals("DELETE")) {
                mDreams.remove(dream);
                ex.send(200, new JsonObject());
            } else {
                ex.send(200, toArray(similar(dream, dreamsOf(userId))));
            }
        } else if (ex.matches("GET", "v1/tags")) {
            ex.send(200, tags(dreamsOf(userId)));
        } else if (ex.matches("GET", "v1/dashboard")) {
            ex.send(200, dashboard(dreamsOf(userId)));
        } else if (ex.matches("GET", "v1/dashboard/stats")) {
            ex.send(200, stats(dreamsOf(userId), mDreams.size(), new Date()));
        } else {
            error(ex, 404, "not_found");
        }
    }

    // Accounts and tokens.

    private void token(Exchange ex) throws IOException {
        JsonObject grant = ex.json();
        String type = Exchange.str(grant, "grant_type");
        JsonObject user = null;
        if ("password".equals(type)) {
            user = byEmail(Exchange.str(grant, "username"));
            if (user != null && !mPasswords.get(Exchange.str(user, "id")).equals(Exchange.str(grant, "password"))) {
                user = null;
            }
        } else if ("social".equals(type)) {
            // A null secret is a Facebook token, any other a Twitter one: the user who linked it.
            String field = Exchange.str(grant, "secret") == null ? "facebookID" : "twitterID";
            String token = Exchange.str(grant, "token");
            for (JsonObject u : mUsers) {
                if (!Exchange.isEmpty(token) && token.equals(Exchange.str(u, field))) {
                    user = u;
                }
            }
        }
        if (user == null) {
            error(ex, 400, "invalid_grant");
            return;
        }
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(accessToken, Exchange.str(user, "id"));
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "bearer");
        ex.send(200, answer);
    }

    private void newUser(Exchange ex) throws IOException {
        JsonObject body = ex.json();
        String email = Exchange.str(body, "email");
        String password = Exchange.str(body, "password");
        if (Exchange.isEmpty(email) || Exchange.isEmpty(password)) {
            error(ex, 400, "email and password are required");
        } else if (byEmail(email) != null) {
            error(ex, 400, "email_taken");
        } else {
            String id = String.valueOf(mNextUserId++);
            body.remove("password");
            body.addProperty("id", id);
            mPasswords.put(id, password);
            mUsers.add(body);
            ex.send(201, publicUser(body));
        }
    }

    private JsonObject byEmail(String email) {
        for (JsonObject user : mUsers) {
            if (email != null && email.equalsIgnoreCase(Exchange.str(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject tokenUser(Exchange ex) {
        String header = ex.http.getRequestHeaders().getFirst("Authorization");
        String id = header == null || !header.startsWith("Bearer ") ? null : mTokens.get(header.substring(7).trim());
        for (JsonObject user : mUsers) {
            if (Exchange.str(user, "id").equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** The user without the avatar (GET v1/me/avatar has it). */
    private static JsonObject publicUser(JsonObject user) {
        JsonObject out = Exchange.copy(user);
        out.remove("avatar");
        return out;
    }

    private static void error(Exchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("errors", Exchange.array(error));
        ex.send(status, body);
    }

    // Dreams.

    /** The user's dreams, newest first (by dreamDate, then id). */
    private List<JsonObject> dreamsOf(String userId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject dream : mDreams) {
            if (userId.equals(Exchange.str(dream, "user_id"))) {
                out.add(dream);
            }
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byDate = Exchange.str(b, "dreamDate").compareTo(Exchange.str(a, "dreamDate"));
                return byDate != 0 ? byDate : Integer.parseInt(Exchange.str(b, "id")) - Integer.parseInt(Exchange.str(a, "id"));
            }
        });
        return out;
    }

    private static JsonArray toArray(List<JsonObject> dreams) {
        JsonArray out = new JsonArray();
        for (JsonObject dream : dreams) {
            out.add(dream);
        }
        return out;
    }

    /** The strings of an array of strings, or of one member of an array of objects. */
    private static List<String> values(JsonObject dream, String list, String member) {
        List<String> out = new ArrayList<String>();
        JsonElement array = dream.get(list);
        if (array != null && array.isJsonArray()) {
            for (JsonElement e : array.getAsJsonArray()) {
                String value = member == null ? (e.isJsonPrimitive() ? e.getAsString() : null) : Exchange.str(e.getAsJsonObject(), member);
                if (!Exchange.isEmpty(value)) {
                    out.add(value);
                }
            }
        }
        return out;
    }

    /** Everything two dreams can share: emotions, colours, tags and themes. */
    private static Set<String> features(JsonObject dream) {
        Set<String> out = new HashSet<String>();
        for (String[] list : new String[][] {{"emotions", "name"}, {"colors", "code"}, {"symbols", "data"},
                {"generics", null}, {"people", null}, {"facebookFriends", null}, {"themes", null}}) {
            for (String value : values(dream, list[0], list[1])) {
                out.add(list[0] + ":" + value.toLowerCase(Locale.US));
            }
        }
        return out;
    }

    /** The other dreams sharing something with this one, the most shared first. */
    private static List<JsonObject> similar(JsonObject dream, List<JsonObject> dreams) {
        final Map<JsonObject, Integer> scores = new HashMap<JsonObject, Integer>();
        Set<String> mine = features(dream);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject other : dreams) {
            Set<String> shared = features(other);
            shared.retainAll(mine);
            if (other != dream && !shared.isEmpty()) {
                scores.put(other, shared.size());
                out.add(other);
            }
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return scores.get(b) - scores.get(a);
            }
        });
        return out;
    }

    /** Every tag the user's dreams hold, once each. */
    private static JsonArray tags(List<JsonObject> dreams) {
        Map<String, JsonObject> out = new LinkedHashMap<String, JsonObject>();
        for (JsonObject dream : dreams) {
            for (String[] list : new String[][] {{"generics", "generic"}, {"people", "person"}, {"facebookFriends", "facebook-friend"}}) {
                for (String value : values(dream, list[0], null)) {
                    JsonObject tag = new JsonObject();
                    tag.addProperty("type", list[1]);
                    tag.addProperty("data", value);
                    out.put(list[1] + ":" + value.toLowerCase(Locale.US), tag);
                }
            }
            JsonElement symbols = dream.get("symbols");
            if (symbols != null && symbols.isJsonArray()) {
                for (JsonElement e : symbols.getAsJsonArray()) {
                    JsonObject tag = Exchange.copy(e.getAsJsonObject());
                    tag.addProperty("type", "symbol");
                    out.put("symbol:" + Exchange.str(tag, "data"), tag);
                }
            }
        }
        JsonArray array = new JsonArray();
        for (JsonObject tag : out.values()) {
            array.add(tag);
        }
        return array;
    }

    // Dashboard and statistics.

    /** {total, data:[{name, count}]} from the counts, the highest count first. */
    private static JsonObject counted(Map<String, Integer> counts, Map<String, JsonObject> items) {
        JsonArray data = new JsonArray();
        int total = 0;
        for (String key : DreamStats.byCount(counts)) {
            JsonObject item = items.get(key);
            item.addProperty("count", counts.get(key));
            data.add(item);
            total += counts.get(key);
        }
        return section(total, data);
    }

    private static JsonObject section(int total, JsonElement data) {
        JsonObject section = new JsonObject();
        section.addProperty("total", total);
        section.add("data", data);
        return section;
    }

    private static JsonObject named(String name) {
        JsonObject item = new JsonObject();
        item.addProperty("name", name);
        return item;
    }

    /** Counts the values of one list of every dream under their lower-case names. */
    private static JsonObject countList(List<JsonObject> dreams, String list, String member) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        Map<String, JsonObject> items = new HashMap<String, JsonObject>();
        for (JsonObject dream : dreams) {
            for (String value : values(dream, list, member)) {
                String key = value.toLowerCase(Locale.US);
                if (DreamStats.count(counts, key) == 1) {
                    items.put(key, named(key));
                }
            }
        }
        return counted(counts, items);
    }

    static JsonObject dashboard(List<JsonObject> dreams) {
        Map<String, Integer> moods = new HashMap<String, Integer>();
        Map<String, Integer> body = new HashMap<String, Integer>();
        Map<String, Integer> weirdness = new HashMap<String, Integer>();
        Map<String, Integer> colours = new LinkedHashMap<String, Integer>();
        Map<String, JsonObject> colourItems = new HashMap<String, JsonObject>();
        Map<String, Integer> symbols = new LinkedHashMap<String, Integer>();
        Map<String, JsonObject> symbolItems = new HashMap<String, JsonObject>();
        Map<String, Integer> people = new LinkedHashMap<String, Integer>();
        Map<String, JsonObject> peopleItems = new HashMap<String, JsonObject>();
        int main = 0;
        for (JsonObject dream : dreams) {
            DreamStats.count(moods, String.valueOf(Exchange.str(dream, "mood")));
            DreamStats.count(body, String.valueOf(Exchange.str(dream, "bodyPresence")));
            DreamStats.count(weirdness, String.valueOf(Exchange.str(dream, "weirdness")));
            main += "main".equals(Exchange.str(dream, "role")) ? 1 : 0;
            for (String code : values(dream, "colors", "code")) {
                String key = code.toUpperCase(Locale.US);
                if (DreamStats.count(colours, key) == 1) {
                    JsonObject shade = named(key);
                    shade.addProperty("code", key);
                    colourItems.put(key, named(key));
                    colourItems.get(key).add("shades", Exchange.array(shade));
                }
                colourItems.get(key).getAsJsonArray("shades").get(0).getAsJsonObject().addProperty("count", colours.get(key));
            }
            JsonElement tags = dream.get("symbols");
            for (JsonElement e : tags != null && tags.isJsonArray() ? tags.getAsJsonArray() : new JsonArray()) {
                String name = Exchange.str(e.getAsJsonObject(), "data");
                if (!Exchange.isEmpty(name) && DreamStats.count(symbols, name) == 1) {
                    JsonObject item = named(name);
                    item.addProperty("glyphCode", Exchange.str(e.getAsJsonObject(), "glyphCode"));
                    symbolItems.put(name, item);
                }
            }
            for (String[] list : new String[][] {{"people", "person"}, {"facebookFriends", "facebook-friend"}}) {
                for (String name : values(dream, list[0], null)) {
                    if (DreamStats.count(people, list[1] + ":" + name) == 1) {
                        JsonObject item = named(name);
                        item.addProperty("type", list[1]);
                        peopleItems.put(list[1] + ":" + name, item);
                    }
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("dreamsCount", dreams.size());
        out.add("moods", levels(moods, "good", "neutral", "bad"));
        out.add("colors", counted(colours, colourItems));
        out.add("emotions", countList(dreams, "emotions", "name"));
        out.add("generics", countList(dreams, "generics", null));
        out.add("people", counted(people, peopleItems));
        out.add("symbols", counted(symbols, symbolItems));
        JsonObject presence = levels(body, "in", "part", "out", "else");
        presence.addProperty("presence", count(body, "in") + count(body, "part"));
        out.add("bodyPresence", presence);
        JsonObject role = new JsonObject();
        role.addProperty("main", main);
        out.add("role", section(dreams.size(), role));
        out.add("weirdness", levels(weirdness, WEIRDNESS));
        out.add("themes", countList(dreams, "themes", null));
        return out;
    }

    private static int count(Map<String, Integer> counts, String key) {
        return counts.containsKey(key) ? counts.get(key) : 0;
    }

    /** {total, data:{level: count}}; for body presence any other stated value counts as "else". */
    private static JsonObject levels(Map<String, Integer> counts, String... levels) {
        JsonObject data = new JsonObject();
        int total = 0;
        for (String level : levels) {
            int n = count(counts, level);
            if (level.equals("else")) {
                for (Map.Entry<String, Integer> e : counts.entrySet()) {
                    if (!e.getKey().equals("null") && !e.getKey().isEmpty() && !data.has(e.getKey())) {
                        n += e.getValue();
                    }
                }
            }
            data.addProperty(level, n);
            total += n;
        }
        return section(total, data);
    }

    static JsonObject stats(List<JsonObject> dreams, int globalTotal, Date now) {
        JsonObject out = new JsonObject();
        out.addProperty("totalDreams", dreams.size());
        out.addProperty("globalTotalDreams", globalTotal);
        Map<String, Integer> weekdays = new HashMap<String, Integer>();
        Map<String, Integer> months = new HashMap<String, Integer>();
        Set<String> days = new HashSet<String>();
        Date first = now;
        Calendar cal = Calendar.getInstance();
        for (JsonObject dream : dreams) {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(String.valueOf(Exchange.str(dream, "dreamDate")), new ParsePosition(0));
            if (date == null) {
                continue;
            }
            first = date.before(first) ? date : first;
            cal.setTime(date);
            DreamStats.count(weekdays, WEEKDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]);
            DreamStats.count(months, new SimpleDateFormat("yyyy-MM", Locale.US).format(date));
            days.add(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
        }
        long daySpan = Math.max(1, (now.getTime() - first.getTime()) / (24L * 60 * 60 * 1000) + 1);
        double perWeek = Math.round(dreams.size() * 700.0 / Math.max(7, daySpan)) / 100.0;
        out.addProperty("dreamAveragePerWeek", perWeek);
        out.addProperty("dreamerActivityPercentage", Math.round(days.size() * 1000.0 / daySpan) / 10.0);
        if (!months.isEmpty()) {
            out.addProperty("dreamiestDay", top(weekdays));
            out.addProperty("dreamiestMonth", top(months) + "-01T00:00:00Z");
        }
        out.addProperty("dreamerCategory", perWeek < 1 ? "occasional" : perWeek < 4 ? "regular" : "frequent");
        return out;
    }

    private static String top(Map<String, Integer> counts) {
        String best = null;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (best == null || e.getValue() > counts.get(best) || (e.getValue().equals(counts.get(best)) && e.getKey().compareTo(best) > 0)) {
                best = e.getKey();
            }
        }
        return best;
    }
}
