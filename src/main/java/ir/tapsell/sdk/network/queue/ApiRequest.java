package ir.tapsell.sdk.network.queue;

import ir.tapsell.sdk.network.client.HttpMethod;

import java.util.Map;

/**
 * A request waiting in RequestQueue; plain fields, so it is saved and read back as JSON. Type 1
 * answers with a suggestion list.
 */
public class ApiRequest {
    private int type;
    private String url;
    private Map<String, String> headers;
    /**
     * body is an Object, so after a JSON round trip it comes back as a Gson map or list rather
     * than its first type.
     */
    private Object body;
    private HttpMethod method;
    private boolean retry;

    /**
     * All values are stored as given; headers and body may be null.
     */
    public ApiRequest(int type, String url, Map<String, String> headers, Object body, HttpMethod method, boolean retry) {
        this.type = type;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.method = method;
        this.retry = retry;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Object getBody() {
        return body;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public boolean shouldRetry() {
        return retry;
    }
}
