/*
 * Stand-in for the dream-journal API server (IQIClient's https://api.service.example/), which can't
 * be had. A small working HTTP server (JDK com.sun.net.httpserver + Gson) that answers every call
 * IQIClient makes from an in-memory store: users with their passwords, session cookies, dreams per
 * user, push tokens and uploaded pictures. Statistics and similar dreams are computed from the
 * stored dreams (DreamStats). Point the app at it with the system property lanvilia.api.url:
 *
 *     ApiServer server = ApiServer.start(0);
 *     System.setProperty("lanvilia.api.url", server.baseUrl());
 *
 * or alone: java -cp <classes>:gson-2.2.4.jar com.lanvilia.stubserver.ApiServer [port] (default 8080).
 *
 * Extension hook for the older version's endpoints: a separate file in this package (named Old*.java)
 * adds them with register(method, pathRegex, Route); registered routes are
 * tried before the built-in ones, and the handler reads groups with ex.group(i). It may reuse
 * findUser / userByEmail / sessionUser / startSession / dreamsOf / storePicture and Exchange's JSON
 * helpers. main() calls com.lanvilia.stubserver.OldApiRoutes.install(ApiServer) when that class
 * is on the class path; tests call it themselves.
 */
package com.lanvilia.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiServer {

    /** A handler for one registered route. */
    public interface Route {
        void handle(Exchange ex) throws IOException;
    }

    public static class User {
        public final long id;
        public String password;
        /** The IQIUser fields as last sent, without password. */
        public final JsonObject json;

        User(long id, String password, JsonObject json) {
            this.id = id;
            this.password = password;
            this.json = json;
        }
    }

    public static class Dream {
        public final long id;
        public final long owner;
        public Date date;
        /** The IQIDream fields as last sent, with id and date_dream in the server's form. */
        public JsonObject json;

        Dream(long id, long owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    public static final String SESSION_COOKIE = "sessionid";
    public static final int PAGE_SIZE = 15;
    /** IQIClient sends dates in the first form and reads them in the second. */
    public static final String DATE_IN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_OUT = "yyyy-MM-dd'T'HH:mm:ss";

    private HttpServer mServer;
    private final List<Registered> mRoutes = new ArrayList<Registered>();
    private final Map<Long, User> mUsers = new LinkedHashMap<Long, User>();
    private final Map<String, Long> mSessions = new HashMap<String, Long>();
    private final Map<Long, Dream> mDreams = new LinkedHashMap<Long, Dream>();
    private final Map<Long, Map<String, JsonObject>> mTokens = new HashMap<Long, Map<String, JsonObject>>();
    private final Map<String, byte[]> mMedia = new HashMap<String, byte[]>();
    private long mNextUserId = 1;
    private long mNextDreamId = 1;
    private int mNextPicture = 1;

    /** Starts a server on 127.0.0.1 (port 0 = any free port). */
    public static ApiServer start(int port) throws IOException {
        final ApiServer api = new ApiServer();
        api.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        api.mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange http) throws IOException {
                api.dispatch(new Exchange(http));
            }
        });
        api.mServer.start();
        return api;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Adds a route, tried before the built-in ones: e.g. register("GET", "old/dreams/(\\d+)/", route). */
    public synchronized void register(String method, String pathRegex, Route route) {
        mRoutes.add(new Registered(method, pathRegex, route));
    }

    private static class Registered {
        final String method;
        final String regex;
        final Route route;

        Registered(String method, String regex, Route route) {
            this.method = method;
            this.regex = regex;
            this.route = route;
        }
    }

    private synchronized void dispatch(Exchange ex) throws IOException {
        try {
            for (Registered r : mRoutes) {
                if (ex.matches(r.method, r.regex)) {
                    r.route.handle(ex);
                    return;
                }
            }
            handleCurrent(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (!ex.answered()) {
                ex.error(500, "Server error: " + e);
            }
        }
    }

    // The current version's endpoints, as IQIClient calls them.
    private void handleCurrent(Exchange ex) throws IOException {
        if (ex.matches("POST", "users/login/")) {
            login(ex);
        } else if (ex.matches("POST", "users/")) {
            registerUser(ex);
        } else if (ex.matches("POST", "users/recover/password/")) {
            JsonObject body = ex.json();
            if (userByEmail(Exchange.str(body, "email")) == null) {
                ex.error(404, "No account uses this e-mail.");
            } else {
                ex.send(200, new JsonObject());
            }
        } else if (ex.method.equals("GET") && ex.path.startsWith("media/")) {
            byte[] data = mMedia.get(ex.path.substring("media/".length()));
            if (data == null) {
                ex.error(404, "No such picture.");
            } else {
                ex.sendBytes(200, isPng(data) ? "image/png" : "image/jpeg", data);
            }
        } else if (!ex.path.startsWith("users/") && !ex.path.startsWith("statistics/") && !ex.path.startsWith("dreams/")) {
            ex.error(404, "Not found.");
        } else {
            User user = sessionUser(ex);
            if (user == null) {
                ex.error(403, "Authentication credentials were not provided or the session expired.");
            } else {
                handleSession(ex, user);
            }
        }
    }

    private void handleSession(Exchange ex, User user) throws IOException {
        if (ex.matches("PUT", "users/(\\d+)/")) {
            updateUser(ex, user);
        } else if (ex.matches("POST", "users/(\\d+)/tokens/")) {
            JsonObject token = ex.json();
            if (Long.parseLong(ex.group(1)) != user.id) {
                ex.error(403, "You can only register devices of your own account.");
            } else if (token == null || Exchange.isEmpty(Exchange.str(token, "token"))) {
                ex.error(400, "token: this field is required.");
            } else {
                if (!mTokens.containsKey(user.id)) {
                    mTokens.put(user.id, new LinkedHashMap<String, JsonObject>());
                }
                String device = Exchange.str(token, "device_id");
                mTokens.get(user.id).put(device == null ? Exchange.str(token, "token") : device, token);
                ex.send(200, Exchange.array(token));
            }
        } else if (ex.matches("GET", "statistics/")) {
            List<Dream> dreams = dreamsOf(user);
            if (dreams.isEmpty()) {
                ex.sendBytes(204, null, null);
            } else {
                ex.send(200, DreamStats.statistics(dreams, new Date()));
            }
        } else if (ex.matches("GET", "dreams/")) {
            int page;
            try {
                page = ex.query("page") == null ? 1 : Integer.parseInt(ex.query("page"));
            } catch (NumberFormatException e) {
                page = 0;
            }
            List<Dream> dreams = dreamsOf(user);
            if (page < 1) {
                ex.error(404, "Invalid page.");
            } else {
                int from = Math.min((page - 1) * PAGE_SIZE, dreams.size());
                ex.send(200, toArray(dreams.subList(from, Math.min(from + PAGE_SIZE, dreams.size()))));
            }
        } else if (ex.matches("POST", "dreams/")) {
            saveDream(ex, new Dream(mNextDreamId, user.id), true);
        } else if (ex.matches("GET", "dreams/(\\d+)/similar/") || ex.matches("PUT", "dreams/(\\d+)/")
                || ex.matches("DELETE", "dreams/(\\d+)/")) {
            Dream dream = mDreams.get(Long.parseLong(ex.group(1)));
            if (dream == null || dream.owner != user.id) {
                ex.error(404, "No such dream.");
            } else if (ex.method.equals("GET")) {
                ex.send(200, toArray(DreamStats.similar(dream, dreamsOf(user), PAGE_SIZE)));
            } else if (ex.method.equals("PUT")) {
                saveDream(ex, dream, false);
            } else {
                mDreams.remove(dream.id);
                ex.send(200, Exchange.array(dream.json));
            }
        } else {
            ex.error(404, "Not found.");
        }
    }

    private void login(Exchange ex) throws IOException {
        JsonObject body = ex.json();
        String login = Exchange.isEmpty(Exchange.str(body, "email")) ? Exchange.str(body, "username") : Exchange.str(body, "email");
        String facebookId = Exchange.str(Exchange.obj(body, "profile"), "facebook_id");
        User user = null;
        // A Facebook sign-in sends the Facebook token as password; the stand-in can't check it
        // with Facebook, so a known facebook_id signs in.
        if (!Exchange.isEmpty(facebookId)) {
            for (User u : mUsers.values()) {
                if (facebookId.equals(Exchange.str(Exchange.obj(u.json, "profile"), "facebook_id"))) {
                    user = u;
                }
            }
        }
        if (user == null && userByEmail(login) == null) {
            ex.error(400, "No account uses this e-mail.");
            return;
        }
        user = user != null ? user : findUser(login, Exchange.str(body, "password"));
        if (user == null) {
            ex.error(400, "Wrong e-mail or password.");
            return;
        }
        startSession(ex, user);
        ex.send(200, Exchange.array(userJson(user)));
    }

    private void registerUser(Exchange ex) throws IOException {
        JsonObject body = ex.json();
        String email = Exchange.str(body, "email");
        String password = Exchange.str(body, "password");
        if (Exchange.isEmpty(email) || Exchange.isEmpty(password)) {
            ex.error(400, "email and password are required.");
            return;
        }
        if (userByEmail(email) != null) {
            ex.error(400, "An account already uses this e-mail.");
            return;
        }
        User user = new User(mNextUserId, password, new JsonObject());
        user.json.add("profile", new JsonObject());
        user.json.addProperty("username", email);
        if (!merge(ex, user, body)) {
            return;
        }
        mNextUserId++;
        mUsers.put(user.id, user);
        startSession(ex, user);
        ex.send(200, Exchange.array(userJson(user)));
    }

    private void updateUser(Exchange ex, User user) throws IOException {
        JsonObject body = ex.json();
        String email = Exchange.str(body, "email");
        if (Long.parseLong(ex.group(1)) != user.id) {
            ex.error(403, "You can only change your own account.");
        } else if (body == null) {
            ex.error(400, "A JSON user is required.");
        } else if (email != null && userByEmail(email) != null && userByEmail(email) != user) {
            ex.error(400, "An account already uses this e-mail.");
        } else if (merge(ex, user, body)) {
            if (!Exchange.isEmpty(Exchange.str(body, "password"))) {
                user.password = Exchange.str(body, "password");
            }
            ex.send(200, Exchange.array(userJson(user)));
        }
    }

    /** Copies the sent non-null fields (profile field by field); a Base64 picture is stored. False after an error answer. */
    private boolean merge(Exchange ex, User user, JsonObject body) throws IOException {
        JsonObject profile = Exchange.obj(body, "profile");
        String picture = Exchange.str(profile, "profile_picture");
        if (!Exchange.isEmpty(picture) && !picture.startsWith("http") && !mMedia.containsKey(picture)) {
            String name = storePicture(picture);
            if (name == null) {
                ex.error(400, "profile_picture must be a Base64 PNG or JPEG image.");
                return false;
            }
            profile.addProperty("profile_picture", name);
        }
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().equals("id") && !e.getKey().equals("password") && !e.getKey().equals("profile") && !e.getValue().isJsonNull()) {
                user.json.add(e.getKey(), e.getValue());
            }
        }
        if (profile != null) {
            for (Map.Entry<String, JsonElement> e : profile.entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    user.json.getAsJsonObject("profile").add(e.getKey(), e.getValue());
                }
            }
        }
        return true;
    }

    private void saveDream(Exchange ex, Dream dream, boolean isNew) throws IOException {
        JsonObject body = ex.json();
        if (body == null) {
            ex.error(400, "A JSON dream is required.");
            return;
        }
        dream.date = parseDate(Exchange.str(body, "date_dream"));
        dream.json = Exchange.copy(body);
        dream.json.addProperty("id", dream.id);
        dream.json.addProperty("date_dream", new SimpleDateFormat(DATE_OUT).format(dream.date));
        if (isNew) {
            mNextDreamId++;
            mDreams.put(dream.id, dream);
        }
        ex.send(200, Exchange.array(dream.json));
    }

    /** Reads the app's form (or the server's); a missing or unreadable date is now. */
    private static Date parseDate(String text) {
        for (String format : new String[] {DATE_IN, DATE_OUT}) {
            try {
                if (text != null) {
                    return new SimpleDateFormat(format).parse(text);
                }
            } catch (ParseException ignored) {
            }
        }
        return new Date();
    }

    private static JsonArray toArray(List<Dream> dreams) {
        JsonArray out = new JsonArray();
        for (Dream dream : dreams) {
            out.add(dream.json);
        }
        return out;
    }

    private static JsonObject userJson(User user) {
        JsonObject json = Exchange.copy(user.json);
        json.addProperty("id", user.id);
        return json;
    }

    private static boolean isPng(byte[] data) {
        return data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    // Helpers the older version's routes may reuse.

    /** The user with this e-mail or username (ignoring case), or null. */
    public synchronized User userByEmail(String email) {
        for (User user : mUsers.values()) {
            if (email != null && (email.equalsIgnoreCase(Exchange.str(user.json, "email"))
                    || email.equalsIgnoreCase(Exchange.str(user.json, "username")))) {
                return user;
            }
        }
        return null;
    }

    /** The user with this e-mail (or username) and password, or null. */
    public synchronized User findUser(String email, String password) {
        User user = userByEmail(email);
        return (user != null && user.password.equals(password)) ? user : null;
    }

    /** The user whose session cookie the request carries, or null. */
    public synchronized User sessionUser(Exchange ex) {
        Long id = mSessions.get(ex.cookie(SESSION_COOKIE));
        return id == null ? null : mUsers.get(id);
    }

    /** Opens a session for the user and sets its cookie on the answer. */
    public synchronized void startSession(Exchange ex, User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mSessions.put(token, user.id);
        ex.setCookie(SESSION_COOKIE, token);
    }

    /** The user's dreams, newest first (by date_dream, then id). */
    public synchronized List<Dream> dreamsOf(User user) {
        List<Dream> out = new ArrayList<Dream>();
        for (Dream dream : mDreams.values()) {
            if (dream.owner == user.id) {
                out.add(dream);
            }
        }
        Collections.sort(out, new Comparator<Dream>() {
            @Override
            public int compare(Dream a, Dream b) {
                int byDate = b.date.compareTo(a.date);
                return byDate != 0 ? byDate : Long.compare(b.id, a.id);
            }
        });
        return out;
    }

    /** Decodes a Base64 PNG or JPEG, keeps it and returns its name under media/, or null if it is none. */
    public synchronized String storePicture(String base64) {
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
        boolean jpeg = data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        if (!isPng(data) && !jpeg) {
            return null;
        }
        String name = "picture_" + (mNextPicture++) + (jpeg ? ".jpg" : ".png");
        mMedia.put(name, data);
        return name;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        try {
            Class.forName("com.lanvilia.stubserver.OldApiRoutes").getMethod("install", ApiServer.class).invoke(null, server);
        } catch (ClassNotFoundException notBuilt) {
            // Without the older version's routes, the server answers the current version's calls alone.
        }
        System.out.println("Stand-in API server at " + server.baseUrl() + " (run the app with -Dlanvilia.api.url=" + server.baseUrl() + ")");
    }
}
