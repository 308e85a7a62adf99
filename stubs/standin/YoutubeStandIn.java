// Stand-in for the YouTube Data API v3 live endpoints: a small working replacement for tests and local runs.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class YoutubeStandIn implements HttpHandler {
    static final String INGEST_URL = "rtmp://localhost/live2";
    static final String SCOPE = "https://www.googleapis.com/auth/youtube";

    private final Map<String, JsonObject> broadcasts = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> streams = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body = StandInServers.body(ex);
        try {
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new StandInServers.Fail(401, "authError", "Invalid Credentials");
            }
            String res = ex.getRequestURI().getPath().substring("/youtube/v3/".length());
            Map<String, String> q = StandInServers.params(ex.getRequestURI().getRawQuery());
            StandInServers.send(ex, 200, route(ex.getRequestMethod() + " " + res, q, body));
        } catch (StandInServers.Fail f) {
            JsonObject info = new JsonObject();
            info.addProperty("domain", "youtube.liveBroadcast");
            info.addProperty("reason", f.reason);
            info.addProperty("message", f.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(info);
            JsonObject err = new JsonObject();
            err.add("errors", errors);
            err.addProperty("code", f.status);
            err.addProperty("message", f.getMessage());
            JsonObject o = new JsonObject();
            o.add("error", err);
            StandInServers.send(ex, f.status, o);
        }
    }

    private JsonElement route(String call, Map<String, String> q, String body) {
        // The real API rejects a request that has no part parameter; this stub falls back to id.
        String part = q.getOrDefault("part", "id");
        switch (call) {
            case "POST liveBroadcasts": {
                JsonObject b = JsonParser.parseString(body).getAsJsonObject();
                b.addProperty("id", StandInServers.newId(11));
                b.addProperty("kind", "youtube#liveBroadcast");
                child(b, "status").addProperty("lifeCycleStatus", "created");
                child(b, "contentDetails");
                broadcasts.put(b.get("id").getAsString(), b);
                return parts(b, part);
            }
            case "POST liveStreams": {
                JsonObject s = JsonParser.parseString(body).getAsJsonObject();
                s.addProperty("id", StandInServers.newId(11));
                s.addProperty("kind", "youtube#liveStream");
                JsonObject ingestion = child(child(s, "cdn"), "ingestionInfo");
                ingestion.addProperty("ingestionAddress", INGEST_URL);
                ingestion.addProperty("streamName", StandInServers.newId(16));
                child(s, "status").addProperty("streamStatus", "ready");
                streams.put(s.get("id").getAsString(), s);
                return parts(s, part);
            }
            case "GET liveBroadcasts":
                return list("youtube#liveBroadcastListResponse", broadcasts, q, part);
            case "GET liveStreams":
                return list("youtube#liveStreamListResponse", streams, q, part);
            case "PUT liveBroadcasts": {
                JsonObject in = JsonParser.parseString(body).getAsJsonObject();
                JsonObject b = broadcast(in.has("id") ? in.get("id").getAsString() : null);
                List<String> parts = Arrays.asList(part.split(","));
                // Only snippet and status.privacyStatus are copied, and the required fields the
                // real update checks, such as title and scheduled start time, are never checked
                // here.
                if (parts.contains("snippet") && in.has("snippet")) {
                    b.add("snippet", in.get("snippet"));
                }
                if (parts.contains("status") && in.has("status") && in.getAsJsonObject("status").has("privacyStatus")) {
                    child(b, "status").add("privacyStatus", in.getAsJsonObject("status").get("privacyStatus"));
                }
                return parts(b, part);
            }
            case "POST liveBroadcasts/bind": {
                JsonObject b = broadcast(q.get("id"));
                String streamId = q.get("streamId");
                if (streamId != null && !streams.containsKey(streamId)) {
                    throw new StandInServers.Fail(404, "liveStreamNotFound", "Stream not found");
                }
                String life = b.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
                if (!life.equals("created") && !life.equals("ready")) {
                    throw new StandInServers.Fail(403, "liveBroadcastBindingNotAllowed", "Broadcast is " + life);
                }
                if (streamId == null) {
                    child(b, "contentDetails").remove("boundStreamId");
                } else {
                    child(b, "contentDetails").addProperty("boundStreamId", streamId);
                }
                b.getAsJsonObject("status").addProperty("lifeCycleStatus", streamId == null ? "created" : "ready");
                return parts(b, part);
            }
            case "POST liveBroadcasts/transition": {
                JsonObject b = broadcast(q.get("id"));
                String to = String.valueOf(q.get("broadcastStatus"));
                String from = b.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
                if (to.equals(from)) {
                    throw new StandInServers.Fail(403, "redundantTransition", "Broadcast is already " + to);
                }
                boolean allowed = to.equals("complete") ? from.equals("testing") || from.equals("live")
                        : to.equals("live") ? from.equals("testing") || from.equals("ready")
                        : to.equals("testing") && from.equals("ready");
                if (!allowed) {
                    throw new StandInServers.Fail(403, "invalidTransition", "Cannot go from " + from + " to " + to);
                }
                if (!to.equals("complete") && viewers(b) < 0) {
                    throw new StandInServers.Fail(403, "errorStreamInactive", "The bound stream is inactive");
                }
                b.getAsJsonObject("status").addProperty("lifeCycleStatus", to);
                return parts(b, part);
            }
            // Answers 200 through send, whereas the real API answers a delete with 204 and no
            // body.
            case "DELETE liveBroadcasts":
                broadcast(q.get("id"));
                broadcasts.remove(q.get("id"));
                return null;
            case "DELETE liveStreams":
                if (streams.remove(String.valueOf(q.get("id"))) == null) {
                    throw new StandInServers.Fail(404, "liveStreamNotFound", "Stream not found");
                }
                return null;
            case "GET videos": {
                JsonArray items = new JsonArray();
                for (String id : String.valueOf(q.get("id")).split(",")) {
                    JsonObject b = broadcasts.get(id);
                    if (b != null) {
                        JsonObject details = new JsonObject();
                        if (b.getAsJsonObject("status").get("lifeCycleStatus").getAsString().equals("live")) {
                            details.addProperty("concurrentViewers", String.valueOf(Math.max(0, viewers(b))));
                        }
                        JsonObject video = new JsonObject();
                        video.addProperty("kind", "youtube#video");
                        video.addProperty("id", id);
                        video.add("liveStreamingDetails", details);
                        items.add(video);
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("kind", "youtube#videoListResponse");
                o.add("items", items);
                return o;
            }
            default:
                throw new StandInServers.Fail(404, "notFound", "No such call " + call);
        }
    }

    /** The Play services stand-in's tokens are URL-safe Base64 of "<account> <scopes>"; the youtube scope is needed. */
    private static boolean authorized(String auth) {
        try {
            String token = new String(Base64.getUrlDecoder().decode(auth.substring("Bearer ".length())), StandardCharsets.UTF_8);
            return auth.startsWith("Bearer ") && Arrays.asList(token.split(" ")).contains(SCOPE);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private JsonObject broadcast(String id) {
        JsonObject b = id == null ? null : broadcasts.get(id);
        if (b == null) {
            throw new StandInServers.Fail(404, "liveBroadcastNotFound", "Broadcast not found");
        }
        return b;
    }

    /** Players of the stream bound to the broadcast, -1 when it is not published. */
    private int viewers(JsonObject b) {
        JsonElement sid = child(b, "contentDetails").get("boundStreamId");
        JsonObject s = sid == null ? null : streams.get(sid.getAsString());
        return s == null ? -1 : ingestViewers(s);
    }

    private static int ingestViewers(JsonObject stream) {
        String name = stream.getAsJsonObject("cdn").getAsJsonObject("ingestionInfo").get("streamName").getAsString();
        return StandInServers.ingestViewers("live2", name);
    }

    private JsonObject list(String kind, Map<String, JsonObject> store, Map<String, String> q, String part) {
        JsonArray items = new JsonArray();
        // Lookup is by id only, and filters such as mine or broadcastStatus that the real list
        // calls accept are ignored. A missing id gives an empty list here, not an error.
        for (String id : String.valueOf(q.get("id")).split(",")) {
            JsonObject r = store.get(id);
            if (r != null) {
                if (store == streams) {
                    r.getAsJsonObject("status").addProperty("streamStatus", ingestViewers(r) >= 0 ? "active" : "ready");
                }
                items.add(parts(r, part));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.add("items", items);
        return o;
    }

    private static JsonObject parts(JsonObject r, String part) {
        JsonObject o = new JsonObject();
        o.add("kind", r.get("kind"));
        o.add("id", r.get("id"));
        for (String p : part.split(",")) {
            if (r.has(p.trim())) {
                o.add(p.trim(), r.get(p.trim()).deepCopy());
            }
        }
        return o;
    }

    private static JsonObject child(JsonObject parent, String name) {
        if (!parent.has(name)) {
            parent.add(name, new JsonObject());
        }
        return parent.getAsJsonObject(name);
    }
}
