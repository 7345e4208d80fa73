package ir.tapsell.sdk.network.client;

/**
 * Hears the raw outcome of one request.
 */
public interface RequestListener {
    void onResponse(int statusCode, String response);

    /**
     * The status is an Integer here and may be null, unlike in onResponse.
     */
    void onError(Integer statusCode, Throwable throwable);

    void onNoNetwork();

    void onFinish();
}
