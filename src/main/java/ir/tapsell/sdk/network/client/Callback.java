package ir.tapsell.sdk.network.client;

/**
 * Hears the parsed answer of one API call.
 */
public interface Callback<T> {
    /**
     * response is the parsed body. RequestCallback treats a null one as nothing to keep.
     */
    void onSuccess(T response);

    void onFailure(int statusCode, Throwable throwable);

    void onFinish();
}
