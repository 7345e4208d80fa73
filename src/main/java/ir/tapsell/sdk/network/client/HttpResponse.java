/*
 * Holds the result of a request, built by one of three factories: a received status and body, a
 * thrown error, or an offline marker carrying a "No Network" error. Only the first kind has a
 * status, so only that kind can be successful.
 */
package ir.tapsell.sdk.network.client;

public class HttpResponse {
    private Integer statusCode;
    private String body;
    private Throwable error;

    private boolean offline;

    public static HttpResponse ofResponse(int statusCode, String body) {
        HttpResponse rr = new HttpResponse();
        rr.error = null;
        rr.offline = false;
        rr.body = body;
        rr.statusCode = statusCode;
        return rr;
    }

    public static HttpResponse ofError(Throwable error) {
        HttpResponse rr = new HttpResponse();
        rr.error = error;
        rr.offline = false;
        rr.body = null;
        rr.statusCode = null;
        return rr;
    }

    public static HttpResponse ofNoNetwork() {
        HttpResponse rr = new HttpResponse();
        rr.error = new RuntimeException("No Network");
        rr.offline = true;
        rr.body = null;
        rr.statusCode = null;
        return rr;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * A 399 counts as success and a 400 does not; error and offline results are never successful.
     */
    public boolean isSuccessful() {
        return statusCode != null && statusCode < 400;
    }
}
