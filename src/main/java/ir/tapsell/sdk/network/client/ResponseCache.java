package ir.tapsell.sdk.network.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Responses kept by URL; a request whose URL is here is answered without a network call.
 */
public class ResponseCache {
    private static final ResponseCache instance = new ResponseCache();
    /**
     * A concurrent map, so lookups can come from several threads. It takes no null keys, which is
     * why get checks the URL first.
     */
    private final Map<String, HttpResponse> responses = new ConcurrentHashMap<>();

    public static ResponseCache getInstance() {
        return instance;
    }

    public HttpResponse get(String url) {
        return url == null ? null : responses.get(url);
    }
}
