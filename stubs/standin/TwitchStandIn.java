// Stand-in for the Twitch OAuth and REST server: a small working replacement for tests and local runs.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TwitchStandIn implements HttpHandler {
    static final long TOKEN_SECONDS = 4 * 3600;

    /** When set, the authorize page refuses: the redirect carries error=access_denied. */
    public volatile boolean refuse = Boolean.getBoolean("standin.refuse");
    /** Game names the search knows. */
    public final List<String> games = new CopyOnWriteArrayList<>(Arrays.asList("Block Builder", "Space Miner", "Kart Racer"));

    final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();

    static final class User {
        final long id;
        final String name;
        final String streamKey;
        volatile String status = "";
        volatile String game = "";

        User(long id, String name) {
            this.id = id;
            this.name = name;
            streamKey = "live_" + id + "_" + StandInServers.newId(24);
        }
    }

    static final class Grant {
        final User user;
        final List<String> scopes;
        final String clientId;
        final String redirectUri;
        volatile long expiresAt;

        Grant(User user, List<String> scopes, String clientId, String redirectUri) {
            this.user = user;
            this.scopes = scopes;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
        }
    }

    /** The user of the given name, made on first use (the authorize page signs in "tester" unless login= names another). */
    User user(String login) {
        return users.computeIfAbsent(login.toLowerCase(), n -> new User(users.size() + 1, n));
    }

    /** The live grant of an access token, or null. */
    Grant grant(String accessToken) {
        Grant g = accessToken == null ? null : tokens.get(accessToken);
        return g != null && g.expiresAt > System.currentTimeMillis() ? g : null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = StandInServers.params(ex.getRequestURI().getRawQuery());
        String body = StandInServers.body(ex);
        try {
            if (path.equals("/kraken/oauth2/authorize")) {
                ex.getResponseHeaders().set("Location", authorize(query));
                StandInServers.noKeepAlive(ex);
                ex.sendResponseHeaders(302, -1);
                ex.close();
            } else if (path.equals("/kraken/oauth2/token") && ex.getRequestMethod().equals("POST")) {
                StandInServers.send(ex, 200, token(StandInServers.params(body)));
            } else {
                StandInServers.send(ex, 200, api(ex, path, query, body));
            }
        } catch (StandInServers.Fail f) {
            JsonObject err = new JsonObject();
            err.addProperty("error", f.reason);
            err.addProperty("status", f.status);
            err.addProperty("message", f.getMessage());
            StandInServers.send(ex, f.status, err);
        }
    }

    private String authorize(Map<String, String> q) {
        String redirect = q.get("redirect_uri");
        String clientId = q.get("client_id");
        if (redirect == null || clientId == null || !"code".equals(q.get("response_type"))) {
            throw new StandInServers.Fail(400, "Bad Request", "client_id, redirect_uri and response_type=code are required");
        }
        String sep = redirect.contains("?") ? "&" : "?";
        if (refuse) {
            return redirect + sep + "error=access_denied&error_description=The+user+denied+you+access";
        }
        String scope = q.getOrDefault("scope", "");
        String code = StandInServers.newId(30);
        codes.put(code, new Grant(user(q.getOrDefault("login", "tester")),
                Arrays.asList(scope.trim().split("\\s+")), clientId, redirect));
        return redirect + sep + "code=" + code + "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8);
    }

    private JsonObject token(Map<String, String> form) {
        Grant g;
        String type = String.valueOf(form.get("grant_type"));
        if (type.equals("authorization_code")) {
            g = codes.remove(String.valueOf(form.get("code")));
            if (g == null || !g.redirectUri.equals(form.get("redirect_uri"))) {
                throw new StandInServers.Fail(400, "Bad Request", "Invalid authorization code");
            }
        } else if (type.equals("refresh_token")) {
            g = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (g == null) {
                throw new StandInServers.Fail(400, "Bad Request", "Invalid refresh token");
            }
            tokens.values().remove(g);
        } else {
            throw new StandInServers.Fail(400, "Bad Request", "Unsupported grant_type " + type);
        }
        if (!g.clientId.equals(form.get("client_id"))) {
            throw new StandInServers.Fail(400, "Bad Request", "Client id mismatch");
        }
        String access = StandInServers.newId(30);
        String refresh = StandInServers.newId(50);
        g.expiresAt = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        tokens.put(access, g);
        refreshTokens.put(refresh, g);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("expires_in", TOKEN_SECONDS);
        o.addProperty("token_type", "bearer");
        JsonArray scopes = new JsonArray();
        g.scopes.forEach(scopes::add);
        o.add("scope", scopes);
        return o;
    }

    private JsonElement api(HttpExchange ex, String path, Map<String, String> q, String body) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Grant g = grant(auth != null && auth.startsWith("OAuth ") ? auth.substring(6) : q.get("code"));
        if (g == null) {
            throw new StandInServers.Fail(401, "Unauthorized", "Token invalid or missing");
        }
        String[] seg = path.split("/");
        String method = ex.getRequestMethod();
        if (path.equals("/kraken/user")) {
            need(g, "user_read");
            JsonObject u = new JsonObject();
            u.addProperty("_id", g.user.id);
            u.addProperty("name", g.user.name);
            u.addProperty("display_name", g.user.name);
            u.addProperty("email", g.user.name + "@localhost");
            return u;
        } else if (path.equals("/kraken/channel")) {
            need(g, "channel_read");
            JsonObject c = channel(g.user);
            c.addProperty("stream_key", g.user.streamKey);
            c.addProperty("email", g.user.name + "@localhost");
            return c;
        } else if (path.equals("/kraken/ingests")) {
            JsonObject ingest = new JsonObject();
            ingest.addProperty("_id", 1);
            ingest.addProperty("name", "localhost");
            ingest.addProperty("default", true);
            ingest.addProperty("availability", 1.0);
            ingest.addProperty("url_template", "rtmp://localhost/app/{stream_key}");
            JsonArray list = new JsonArray();
            list.add(ingest);
            JsonObject o = new JsonObject();
            o.add("ingests", list);
            return o;
        } else if (path.equals("/kraken/search/games")) {
            String title = q.getOrDefault("q", "").toLowerCase();
            JsonArray found = new JsonArray();
            for (int i = 0; i < games.size(); i++) {
                if (games.get(i).toLowerCase().contains(title)) {
                    JsonObject game = new JsonObject();
                    game.addProperty("_id", i + 1);
                    game.addProperty("name", games.get(i));
                    game.addProperty("popularity", 0);
                    found.add(game);
                }
            }
            JsonObject o = new JsonObject();
            o.add("games", found);
            return o;
        } else if (seg.length == 4 && seg[2].equals("channels") && method.equals("PUT")) {
            need(g, "channel_editor");
            User u = named(seg[3]);
            if (u != g.user) {
                throw new StandInServers.Fail(403, "Forbidden", "Not an editor of " + u.name);
            }
            JsonObject update = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("channel");
            if (update.has("status")) {
                u.status = update.get("status").getAsString();
            }
            if (update.has("game")) {
                u.game = update.get("game").getAsString();
            }
            return channel(u);
        } else if (seg.length == 4 && seg[2].equals("streams")) {
            User u = named(seg[3]);
            int viewers = StandInServers.ingestViewers("app", u.streamKey);
            JsonObject o = new JsonObject();
            if (viewers < 0) {
                o.add("stream", JsonNull.INSTANCE);
            } else {
                JsonObject s = new JsonObject();
                s.addProperty("_id", u.id);
                s.addProperty("game", u.game);
                s.addProperty("viewers", viewers);
                s.add("channel", channel(u));
                o.add("stream", s);
            }
            return o;
        } else if (seg.length == 5 && seg[1].equals("api") && seg[2].equals("channels") && seg[4].equals("chat_properties")) {
            User u = named(seg[3]);
            JsonArray servers = new JsonArray();
            servers.add("localhost:" + StandInServers.CHAT_PORT);
            JsonObject o = new JsonObject();
            o.addProperty("_id", u.id);
            o.add("chat_servers", servers);
            return o;
        }
        throw new StandInServers.Fail(404, "Not Found", "No such resource " + method + " " + path);
    }

    private static void need(Grant g, String scope) {
        if (!g.scopes.contains(scope)) {
            throw new StandInServers.Fail(401, "Unauthorized", "Token lacks the scope " + scope);
        }
    }

    private User named(String name) {
        User u = users.get(name);
        if (u == null) {
            throw new StandInServers.Fail(404, "Not Found", "Channel '" + name + "' does not exist");
        }
        return u;
    }

    private static JsonObject channel(User u) {
        JsonObject c = new JsonObject();
        c.addProperty("_id", u.id);
        c.addProperty("name", u.name);
        c.addProperty("display_name", u.name);
        c.addProperty("status", u.status);
        c.addProperty("game", u.game);
        c.addProperty("url", "http://localhost/" + u.name);
        return c;
    }
}
