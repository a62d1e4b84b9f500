// Stands in for the Rensazo cloud (region/node find, authorize, Google token exchange, camera
// search/add/delete, logout): an in-memory HTTP server on 127.0.0.1 with accounts from
// /cloud-accounts.json.
package com.rensazo.cloud.cam.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers the app's cloud calls over HTTP on a loopback port picked at start, choosing a route by
 * the path's ending; an unknown path gets 404 with success 0. Each request on a known route is
 * counted, and a route set by failNext answers its next request with success 0. authorize opens a
 * session on a matching password or on an oauth key that oauth/google handed to the same login.
 * The session's sid then lets camera/add bind a guid to its account, camera/search report that
 * binding, camera/delete drop it and logout end the session. Requests and the test accessors share
 * one lock.
 */
public final class CloudServer {

    private static final String[] ROUTES = {"region/find", "node/find", "authorize", "oauth/google",
            "camera/search", "camera/add", "camera/delete", "logout"};

    private static final class Account {
        String login, password, account, region, node;
    }

    private static CloudServer instance;

    private final HttpServer server;
    private final String host;
    // All state below is guarded by this.
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by login
    private final Map<String, Set<JsonObject>> oauthKeys = new HashMap<>(); // login -> keys given
    private final Map<String, Account> sessions = new HashMap<>();       // sid -> account
    private final Map<String, String> bound = new HashMap<>();           // guid -> account name
    private final Map<String, Integer> counts = new HashMap<>();
    private final Set<String> failing = new HashSet<>();

    public static synchronized CloudServer shared() {
        if (instance == null) instance = new CloudServer();
        return instance;
    }

    private CloudServer() {
        try (Reader r = new InputStreamReader(
                CloudServer.class.getResourceAsStream("/cloud-accounts.json"), StandardCharsets.UTF_8)) {
            for (Account a : new Gson().fromJson(r, Account[].class)) accounts.put(key(a.login), a);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cloud stub start failed", e);
        }
        server.createContext("/", this::handle);
        // Started from a daemon thread so the dispatcher thread it creates is a daemon too.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url() {
        return "http://" + host;
    }

    public synchronized boolean isBound(String guid) {
        return bound.containsKey(guid);
    }

    public synchronized boolean hasSession(String sid) {
        return sessions.containsKey(sid);
    }

    public synchronized int requests(String route) {
        return counts.getOrDefault(route, 0);
    }

    /** The route's next request is refused: success 0 with a description. */
    public synchronized void failNext(String route) {
        failing.add(route);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String route = null;
            for (String r : ROUTES) if (path.endsWith("/" + r)) route = r;
            JsonObject body;
            try {
                JsonElement e = JsonParser.parseReader(
                        new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
                body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                body = new JsonObject();
            }
            int code = 200;
            JsonObject reply;
            synchronized (this) {
                if (route == null) {
                    code = 404;
                    reply = fail("Unknown request " + path);
                } else {
                    counts.merge(route, 1, Integer::sum);
                    if (failing.remove(route)) {
                        reply = fail("The cloud could not do " + route + " now");
                    } else {
                        reply = answer(route, body, query(ex.getRequestURI().getRawQuery()));
                    }
                }
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject answer(String route, JsonObject body, Map<String, String> q) {
        if (route.equals("region/find") || route.equals("node/find")) {
            Account a = accounts.get(key(str(body, "user")));
            if (a == null) {
                String msg = "User " + str(body, "user") + " is not registered";
                if (route.equals("node/find")) return fail(msg);
                JsonObject r = new JsonObject();
                r.addProperty("error", msg);
                return r;
            }
            JsonArray homes = new JsonArray();
            JsonObject r = new JsonObject();
            if (route.equals("region/find")) {
                homes.add(home("region", host + "/" + a.region, a.account, null));
            } else {
                // A non-primary home first, so the client has to pick the primary one.
                homes.add(home("node", host + "/backup", a.account, false));
                homes.add(home("node", host + "/" + a.node, a.account, true));
            }
            r.add("homes", homes);
            r.addProperty("success", 1);
            return r;
        }
        if (route.equals("authorize")) return authorize(body);
        if (route.equals("oauth/google")) return google(str(body, "id_token"));
        Account a = sessions.get(q.get("sid"));
        if (a == null) return fail("Session is not valid");
        JsonObject r = ok();
        switch (route) {
            case "camera/search": {
                String guid = q.getOrDefault("guid", "");
                r.addProperty("found", 1);
                r.addProperty("bound", a.account.equals(bound.get(guid)) ? 1 : 0);
                JsonObject cam = new JsonObject();
                cam.addProperty("camera_id", guid);
                cam.addProperty("camera_ip", "127.0.0.1");
                cam.addProperty("camera_vendor", "Android");
                cam.addProperty("camera_model", "Phone");
                cam.addProperty("camera_timezone", "UTC");
                cam.addProperty("camera_coordinates", "");
                cam.addProperty("camera_video_channel_count", 1);
                r.add("camera", cam);
                return r;
            }
            case "camera/add": {
                String guid = str(body, "device_guid");
                if (guid.isEmpty()) return fail("device_guid is missing");
                bound.put(guid, a.account);
                return r;
            }
            case "camera/delete":
                bound.remove(q.get("guid"), a.account);
                return r;
            default: // logout
                sessions.remove(q.get("sid"));
                return r;
        }
    }

    private JsonObject authorize(JsonObject body) {
        String login = key(str(body, "login"));
        Account a = accounts.get(login);
        JsonElement oauth = body.get("oauth_key");
        boolean good = a != null && (a.password != null && a.password.equals(str(body, "password"))
                || oauth != null && oauthKeys.getOrDefault(login, Set.of()).contains(oauth));
        if (!good) return fail("Wrong login or password");
        String sid = token();
        sessions.put(sid, a);
        JsonObject r = ok();
        r.addProperty("sid", sid);
        r.addProperty("account_name", a.account);
        r.addProperty("base_rights", "all");
        r.addProperty("password_short_hash", Integer.toHexString(login.hashCode()));
        r.addProperty("interface_rights", "all");
        return r;
    }

    /** Reads "email" from the unverified JWT payload, registers it if new, hands out an oauth key. */
    private JsonObject google(String idToken) {
        String email;
        try {
            String[] parts = idToken.split("\\.");
            String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            email = str(JsonParser.parseString(json).getAsJsonObject(), "email");
        } catch (RuntimeException e) {
            email = "";
        }
        JsonObject r = new JsonObject();
        if (email.isEmpty()) {
            r.addProperty("success", false);
            r.addProperty("description", "Invalid id token");
            return r;
        }
        String login = key(email);
        boolean fresh = !accounts.containsKey(login);
        if (fresh) {
            Account first = accounts.values().iterator().next();
            Account a = new Account();
            a.login = email;
            a.account = email.replaceAll("@.*", "");
            a.region = first.region;
            a.node = first.node;
            accounts.put(login, a);
        }
        JsonObject k = new JsonObject();
        k.addProperty("d", token());
        k.addProperty("r", token());
        oauthKeys.computeIfAbsent(login, x -> new HashSet<>()).add(k);
        r.addProperty("success", true);
        r.addProperty("is_registration", fresh);
        r.addProperty("login", email);
        r.add("oauth_key", k);
        return r;
    }

    private static JsonObject home(String field, String value, String account, Boolean primary) {
        JsonObject h = new JsonObject();
        h.addProperty(field, value);
        h.addProperty("account", account);
        if (primary != null) h.addProperty("is_primary", primary);
        return h;
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("success", 1);
        return r;
    }

    private static JsonObject fail(String description) {
        JsonObject r = new JsonObject();
        r.addProperty("success", 0);
        r.addProperty("description", description);
        return r;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static String key(String login) {
        return login == null ? "" : login.trim().toLowerCase();
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
