/*
 * Answers the SDK's HTTP calls on a loopback port from a JSON data file and records every request
 * in a list that tests read, with headers lower-cased and only the first value of each kept.
 * /suggestions/ needs a bearer token issued by this server's /token/ endpoint and answers 401
 * without one. Each served ad gets an absolute video URL and an expiration time computed from
 * validForMinutes. Video paths return generated bytes in timed chunks.
 */
package adserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad network's API server, on a loopback port, for runs and tests on this
 * machine. It serves the ads of each zone from a JSON data file, issues bearer tokens, answers
 * status reports and tracker reports, and makes placeholder video bytes. It prints one line per
 * request and keeps what it received.
 */
public class AdServer {
    private static final int VIDEO_SIZE = 256 * 1024;
    private static final int VIDEO_CHUNK = 16 * 1024;

    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new ConcurrentHashMap<>();
        public final String body;

        Received(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().toString();
            this.body = body;
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
            }
        }
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final JsonObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    private AdServer(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * @param port 0 takes a free port
     */
    public static AdServer start(int port, String dataFile) throws IOException {
        return new AdServer(port, dataFile);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Received request = new Received(exchange, body);
        received.add(request);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonElement answer = new JsonObject();
        try {
            if (path.startsWith("/videos/")) {
                System.out.println("AdServer " + request.method + " " + request.path + " -> 200 video");
                sendVideo(exchange, path);
                return;
            } else if (path.equals("/token/")) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                answer.getAsJsonObject().addProperty("token", token);
            } else if (path.equals("/suggestions/")) {
                String authorization = request.headers.get("authorization");
                if (authorization == null || !tokens.contains(authorization.replaceFirst("^bearer ", ""))) {
                    status = 401;
                    answer.getAsJsonObject().addProperty("error", "unauthorized");
                } else {
                    answer = suggestions(exchange, request);
                }
            } else if (path.equals("/suggestions/tracker/done/") || path.equals("/common/send-crash")) {
                answer.getAsJsonObject().addProperty("received", true);
            } else if (path.matches("/suggestions/[^/]+/status/")) {
                JsonObject item = find(path.split("/")[2]);
                if (item == null) {
                    status = 404;
                } else {
                    JsonArray list = new JsonArray();
                    list.add(item);
                    answer.getAsJsonObject().add("suggestions", list);
                }
            } else if (path.equals("/strategies/caching")) {
                answer = data.get("cachingStrategy");
            } else {
                status = 404;
            }
        } catch (RuntimeException e) {
            status = 400;
            answer.getAsJsonObject().addProperty("error", String.valueOf(e));
        }
        System.out.println("AdServer " + request.method + " " + request.path + " -> " + status);
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The zone's ads with absolute video URLs and an expiration time, for the user the request
     * names or a new one.
     */
    private JsonObject suggestions(HttpExchange exchange, Received request) {
        JsonObject query = JsonParser.parseString(request.body).getAsJsonObject();
        String zoneId = query.has("zoneId") && !query.get("zoneId").isJsonNull() ? query.get("zoneId").getAsString() : null;
        JsonArray list = new JsonArray();
        JsonObject zones = data.getAsJsonObject("zones");
        if (zoneId != null && zones.has(zoneId)) {
            for (JsonElement ad : zones.getAsJsonArray(zoneId)) {
                list.add(served(ad.getAsJsonObject()));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("suggestions", list);
        answer.add("selectDirectAdRandomly", data.get("selectDirectAdRandomly"));
        answer.add("serverSuggestedCacheType", query.get("cacheType"));
        String user = request.headers.get("t-user-id");
        answer.addProperty("tapsellUserId", user != null ? user : UUID.randomUUID().toString());
        return answer;
    }

    private JsonObject served(JsonObject ad) {
        JsonObject item = ad.deepCopy();
        JsonObject creative = item.getAsJsonObject("creative");
        creative.addProperty("videoUrl", baseUrl() + creative.get("videoUrl").getAsString());
        long validFor = item.remove("validForMinutes").getAsLong();
        item.addProperty("expirationTimeInMillis", System.currentTimeMillis() + validFor * 60000);
        return item;
    }

    private JsonObject find(String suggestionId) {
        for (Map.Entry<String, JsonElement> zone : data.getAsJsonObject("zones").entrySet()) {
            for (JsonElement ad : zone.getValue().getAsJsonArray()) {
                if (suggestionId.equals(ad.getAsJsonObject().get("suggestionId").getAsString())) {
                    return served(ad.getAsJsonObject());
                }
            }
        }
        return null;
    }

    /**
     * Placeholder bytes that differ by file name, sent in chunks at about the pace of a fast
     * mobile link.
     */
    private void sendVideo(HttpExchange exchange, String path) throws IOException {
        byte[] video = new byte[VIDEO_SIZE];
        int seed = path.hashCode();
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) (seed + i * 31);
        }
        exchange.getResponseHeaders().add("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, video.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < video.length; offset += VIDEO_CHUNK) {
                out.write(video, offset, VIDEO_CHUNK);
                out.flush();
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
