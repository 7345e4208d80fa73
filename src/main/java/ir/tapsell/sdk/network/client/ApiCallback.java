/*
 * Adapts raw HTTP events from HttpClient into a typed Callback, forwarding each event only when a
 * callback is set. Response bodies are handed over unchanged for String and parsed with the custom
 * Gson for any other type. For a request not marked singleInstance, a 401 refreshes the token and
 * resends the same request once, synchronously, and the resend's outcome replaces the original
 * before delivery. Failures that carry no HTTP status are reported with status 0.
 */
package ir.tapsell.sdk.network.client;

import android.content.Context;

import ir.tapsell.sdk.utils.GsonHelper;

import java.util.Map;

final class ApiCallback<T> implements RequestListener {
    /**
     * When true, a 401 is delivered like any other response, with no token refresh or resend.
     */
    final boolean singleInstance;
    final Context appContext;
    final String url;
    final Map urlParams;
    final Object data;
    final HttpMethod method;
    final Callback<T> callback;
    final Class<T> responseType;

    ApiCallback(boolean singleInstance, Context appContext, String url, Map urlParams,
                Object data, HttpMethod method, Callback<T> callback, Class<T> responseType) {
        this.singleInstance = singleInstance;
        this.appContext = appContext;
        this.url = url;
        this.urlParams = urlParams;
        this.data = data;
        this.method = method;
        this.callback = callback;
        this.responseType = responseType;
    }


    @Override
    public void onFinish() {
        if (callback != null)
            callback.onFinish();
    }

    @Override
    public void onResponse(int statusCode, String response) {
        // on 401, refresh the token and send the request once more
        if (statusCode == 401 && !singleInstance) {
            HttpClient.getInstance().refreshToken(appContext);
            // The resend is made with no listener, so its result comes back as the returned
            // HttpResponse and is handled just below.
            HttpResponse res = HttpClient.getInstance().request(appContext, url, urlParams,
                    data, method, null, true, true);
            // If the resend returns null, the original 401 body and status are delivered; a resend
            // that got no status code is delivered as its failure.
            if (res != null && res.getStatusCode() == null) {
                onError(null, res.getError());
                return;
            } else if (res != null) {
                response = res.getBody();
                statusCode = res.getStatusCode();
            }
        }
        // Every status other than a handled 401 reaches this point, so error codes also go to
        // onSuccess when the body parses; onFailure carries the status only when parsing or the
        // callback throws.
        if (callback != null) {
            if (responseType == String.class) {
                // The try also wraps callback.onSuccess itself, so an exception thrown inside the
                // callback is turned into onFailure with the same status.
                try {
                    callback.onSuccess((T) response);
                } catch (Throwable t) {
                    callback.onFailure(statusCode, t);
                }
            } else {
                try {
                    T res = GsonHelper.getCustomGson().fromJson(response, responseType);
                    callback.onSuccess(res);
                } catch (Throwable t) {
                    callback.onFailure(statusCode, t);
                }
            }
        }
    }

    @Override
    public void onError(Integer statusCode, Throwable throwable) {
        if (callback != null)
            callback.onFailure(statusCode == null ? 0 : statusCode, throwable);
    }

    @Override
    public void onNoNetwork() {
        if (callback != null)
            callback.onFailure(0, new Exception("No Network"));
    }
}
