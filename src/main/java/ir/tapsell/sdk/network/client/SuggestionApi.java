/*
 * Sends SDK API calls either straight through HttpClient or by way of the RequestQueue. Direct
 * calls wrap a typed Callback in ApiCallback, which parses the body and handles the 401 refresh.
 * Queued requests come back through sendRequest, which picks a path by the request's type. Status
 * reports are queued as type 1, so sendRequest later sends them with a RequestCallback that
 * expects a SuggestionListResponse.
 */
package ir.tapsell.sdk.network.client;

import android.content.Context;

import ir.tapsell.sdk.network.model.CachingStrategy;
import ir.tapsell.sdk.network.model.SuggestionListResponse;
import ir.tapsell.sdk.network.model.SuggestionResponse;
import ir.tapsell.sdk.network.queue.ApiRequest;
import ir.tapsell.sdk.network.queue.RequestQueue;

import java.util.HashMap;
import java.util.Map;

public class SuggestionApi {

    public SuggestionApi() {


    }

    /**
     * A null request or context returns an error response without sending anything. Type 1
     * requests go out as single-instance, so ApiCallback skips its token refresh for them; all
     * other types go straight to HttpClient with no listener.
     */
    public static HttpResponse sendRequest(Context context, ApiRequest request) {
        if (request == null) {
            return HttpResponse.ofError(new NullPointerException("Null Request"));
        }else if (context == null) {
            return HttpResponse.ofError(new NullPointerException("Null Context"));
        }else if (request.getType() == 1) {
            Callback<SuggestionListResponse> callback = new RequestCallback(context, request);
            return sendRequestWithCallback(context, request.getUrl(), request.getHeaders(),
                    request.getBody(), request.getMethod(), SuggestionListResponse.class, callback,
                    true, request.shouldRetry());
        }else {
            return HttpClient.getInstance().request(context, request.getUrl(), request.getHeaders(),
                    request.getBody(), request.getMethod(), null, true, request.shouldRetry());
        }
    }

    private static <T> HttpResponse sendRequestWithCallback(Context context, String url,
                                                         Map<String, String> urlParams, Object data,
                                                         HttpMethod method, Class<T> type,
                                                         Callback<T> callback, boolean singleInstance,
                                                         boolean shouldRetry) {
        // ApiCallback is given every argument of the call because on a 401 it rebuilds and resends
        // the same request itself.
        RequestListener httpCallback = new ApiCallback<>(singleInstance, context, url, urlParams,
                data, method, callback, type);
        return HttpClient.getInstance()
                .request(context, url, urlParams, data, method, httpCallback, singleInstance, shouldRetry);

    }


    private static String api() {
        return HttpClient.apiBase("https://api.tapsell.ir/v2");
    }

    static String suggestionStatusUrl(String suggestionId) {
        // Example: id "abc" gives the API base followed by "/suggestions/abc/status/"; the id is
        // inserted as given.
        return api() + "/suggestions/" + suggestionId + "/status/";
    }

    /**
     * Queues the status report of a shown ad; the answer's suggestions are kept for install
     * tracking.
     */
    public static void sendSuggestionStatus(Context context, String suggestionId, Object body) {
        RequestQueue.getInstance(context).enqueueRequest(context, new ApiRequest(1,
                suggestionStatusUrl(suggestionId), null, body, HttpMethod.POST_JSON, true));
    }

    public static void fetchSuggestions(Context context, Callback<SuggestionResponse> callback, Object body) {

        // Passing false for singleInstance means a 401 here triggers one token refresh and resend.
        sendRequestWithCallback(context, api() + "/suggestions/", null, body, HttpMethod.POST_JSON,
                SuggestionResponse.class, callback, false, true);
    }

    public static void sendCrashReport(Context context, Object body) {
        // With a null callback every ApiCallback event is dropped, and retry is off, so the report
        // is sent once and its outcome is ignored.
        sendRequestWithCallback(context, api() + "/common/send-crash", null, body, HttpMethod.POST_JSON,
                String.class, null, false, false);
    }


    public static void fetchCachingStrategy(Context context, String zoneId, int doneCount, int doingCount, Callback<CachingStrategy> callback) {
        // Both counts are always sent and zoneId is added only when non-null; the GET carries no
        // body.
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("doneCount", String.valueOf(doneCount));
        queryParams.put("doingCount", String.valueOf(doingCount));
        if (zoneId != null)
            queryParams.put("zoneId", zoneId);
        sendRequestWithCallback(context, api() + "/strategies/caching", queryParams, null,
                HttpMethod.GET, CachingStrategy.class, callback, false, true);
    }

    public static void sendTrackerDone(Context context, Callback<String> callback, Object body) {
        // String is the requested type, so the response body reaches the callback unparsed.
        sendRequestWithCallback(context, api() + "/suggestions/tracker/done/", null,
                body, HttpMethod.POST_JSON, String.class, callback, false, true);
    }
}
