/*
 * Entry point for the network layer. requestWithRetry first serves a response cached under the
 * URL; otherwise it builds headers from the context, chooses the GET, form POST or JSON POST path
 * by HttpMethod, and submits the matching task to the shared thread pool. Each request path checks
 * connectivity first. When asked to wait, it blocks on the future and turns any failure into an
 * error response; without waiting it returns null, and results arrive only through the listener. A
 * 401 seen while waiting triggers one synchronous token refresh and one retry.
 */
package ir.tapsell.sdk.network.client;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.URLUtil;

import ir.tapsell.sdk.Preferences;
import ir.tapsell.sdk.log.ErrorReporter;
import ir.tapsell.sdk.network.model.TokenResponse;
import ir.tapsell.sdk.utils.GsonHelper;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Process-wide HTTP client reached through getInstance(). Requests run on a pool that adds a
 * thread whenever all of its threads are busy, so a task that waits for another task on the pool,
 * as a 401's token refresh does, never waits for a free thread.
 */
public class HttpClient {
    /**
     * Holds one permit, so only one thread at a time can run the creation check in getInstance.
     */
    private static final Semaphore initLock = new Semaphore(1);
    /**
     * Being volatile, a thread that sees a non-null instance without taking the lock also sees the
     * constructed object.
     */
    private static volatile HttpClient instance;
    /**
     * A cached pool, shared by every request made through this client.
     */
    private ExecutorService threadPool = Executors.newCachedThreadPool();

    private HttpResponse requestPostJson(final Context context, final String url, final Object body
            , final Map<String, String> headers, final RequestListener listener, boolean wait) {
        try {
            // If the connectivity check itself throws, the failure is only reported and the
            // request goes ahead as if the device were online.
            if (!isNetworkAvailable(context)) {
                if (listener != null)
                    listener.onNoNetwork();

                return HttpResponse.ofNoNetwork();
            }
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }


        // The pool is recreated lazily whenever the field is null.
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        Future<HttpResponse> future = threadPool.submit(new PostJsonTask(this, url, body, headers, listener));

        // future.get() blocks the calling thread until the task finishes. Failures that escape the
        // task, such as a malformed URL, arrive here wrapped by the future and come back as an
        // error response without reaching the listener.
        if (wait) {
            try {
                return future.get();
            } catch (final Throwable e) {
                ErrorReporter.report(e);

                return HttpResponse.ofError(e);
            }
        }

        // Without waiting, the caller gets null and must rely on the listener.
        return null;
    }

    /**
     * Follows the same flow as requestPostJson, with urlParams going into the query string of a
     * GetTask.
     */
    private HttpResponse requestGet(final Context context, final String url, final Map<String, String> urlParams
            , final Map<String, String> headers, final RequestListener listener, boolean wait) {
        try {
            if (!isNetworkAvailable(context)) {
                if (listener != null)
                    listener.onNoNetwork();

                return HttpResponse.ofNoNetwork();
            }
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }


        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        Future<HttpResponse> future = threadPool.submit(new GetTask(this, url, urlParams, headers, listener));

        if (wait) {
            try {
                return future.get();
            } catch (final Throwable e) {
                ErrorReporter.report(e);
                return HttpResponse.ofError(e);
            }
        }

        return null;
    }

    /**
     * Every API URL starts with this base; the sdk.api.url system property replaces the default.
     */
    static String apiBase(String defaultBase) {
        return System.getProperty("sdk.api.url", defaultBase);
    }

    @SuppressLint({"TrulyRandom"})
    public static void installDefaultTls() {
        // Use the platform's default trust managers and hostname verification
        try {
            // The resulting socket factory becomes the default for every HttpsURLConnection opened
            // afterwards; if any step fails, the failure is reported and the previous default
            // stays in place.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * The tasks call this on both their success and failure paths; null is ignored, and a failing
     * close is reported, never thrown.
     */
    void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Only https URLs install the TLS defaults; a plain http URL changes nothing.
     */
    public static void enableTlsIfHttps(String url) {
        if (URLUtil.isHttpsUrl(url))
            installDefaultTls();
    }

    /**
     * Null-tolerant like closeQuietly, so a task can call it after clearing its connection
     * reference.
     */
    void disconnectQuietly(HttpURLConnection connection) {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Throwable e) {
                ErrorReporter.report(e);
            }

        }
    }

    /**
     * Double-checked creation guarded by initLock on the volatile instance field. If acquire()
     * throws, the permit is taken without interruption before the body runs.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            try {
                initLock.acquire();
            } catch (Throwable t) {
                ErrorReporter.report(t);
                initLock.acquireUninterruptibly();
            }
            // This second check runs under the lock, so a thread that waited on initLock while
            // another thread created the instance skips creation.
            if (instance == null) {
                instance = new HttpClient();
                // Runs on the thread that first creates the instance, and the StrictMode thread
                // policy it sets applies only to that thread.
                instance.enableStrictMode();
                // The URL passed here is https, so installDefaultTls always runs during creation.
                enableTlsIfHttps("https://api.adnetwork.example/v2");
            }
            // Released on the same path that acquired the permit, whether or not creation
            // happened.
            initLock.release();
        }

        return instance;
    }


    /**
     * Follows the same flow again, with params sent as the form-encoded body of a PostFormTask.
     */
    private HttpResponse requestPostForm(final Context context, final String url, final Map<String, String> params
            , final Map<String, String> headers, final RequestListener listener, boolean wait) {
        try {
            if (!isNetworkAvailable(context)) {
                if (listener != null)
                    listener.onNoNetwork();

                return HttpResponse.ofNoNetwork();
            }
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }


        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }
        Future<HttpResponse> future = threadPool.submit(new PostFormTask(this, url, params, headers, listener));

        if (wait) {
            try {
                return future.get();
            } catch (final Throwable e) {
                ErrorReporter.report(e);

                return HttpResponse.ofError(e);
            }
        }

        return null;
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void relaxStrictMode() {
        // permitAll lifts every thread-policy check, network access among them, for the calling
        // thread.
        StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(tp);
    }

    HttpResponse request(final Context context, final String url, final Map<String, String> urlParams
            , final Object objectContent, final HttpMethod method, final RequestListener listener, boolean wait, boolean bypassCache) {
        // Each request starts with retried set to false, which allows one retry on a 401.
        return requestWithRetry(context, url, urlParams, objectContent, method, listener, wait, false, bypassCache);
    }

    HttpResponse requestWithRetry(final Context context, final String url, final Map<String, String> urlParams
            , final Object objectContent, final HttpMethod method, final RequestListener listener, boolean wait, boolean retried, boolean bypassCache) {
        // The lookup uses the URL alone, so requests to the same URL with different urlParams or
        // body share one cache entry. A hit never touches the network, and a cached body with a
        // null status is passed to the listener as status 0.
        HttpResponse response = ResponseCache.getInstance().get(url);
        if (response != null) {
            if (listener != null) {
                if (response.getBody() != null) {
                    listener.onResponse(response.getStatusCode() == null ? 0 : response.getStatusCode(), response.getBody());
                } else if (response.getError() != null) {
                    listener.onError(response.getStatusCode(), response.getError());
                }
            }
        } else {
            Map<String, String> headers = RequestHeaders.buildHeaders(context);
            // A method other than the three handled here leaves response null.
            if (method == HttpMethod.GET) {
                response = requestGet(context, url, urlParams, headers, listener, wait);
            } else if (method == HttpMethod.POST_URLENCODED) {
                response = requestPostForm(context, url, urlParams, headers, listener, wait);
            } else if (method == HttpMethod.POST_JSON) {
                response = requestPostJson(context, url, objectContent, headers, listener, wait);
            }
            // A retry needs a non-null response, which only the waiting path produces, plus a
            // listener; retried stops a second 401 from looping. The task has already passed the
            // first 401 to the listener through onResponse, so the listener is called again for
            // the retried request.
            if (response != null && listener != null && !retried && response.getStatusCode() != null && response.getStatusCode() == 401) {
                // refreshToken waits for its own GET, so the retry, whose headers are rebuilt from
                // the context, starts only after any new token has been saved.
                refreshToken(context);
                response = requestWithRetry(context, url, urlParams, objectContent, method, listener, wait, true, true);
            }
        }
        return response;

    }

    public boolean isNetworkAvailable(Context context) {
        // With a null context or no ConnectivityManager, the device is treated as online;
        // otherwise an active network must exist and be connected.
        ConnectivityManager cm = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;

        boolean connected = true;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            connected = activeNetwork != null && activeNetwork.isConnected();
        }
        return connected;
    }

    public HttpResponse refreshToken(Context context) {
        // Runs with wait set to true and no listener, so this call blocks until the token response
        // arrives.
        HttpResponse response = requestGet(context, apiBase("https://api.adnetwork.example/v2") + "/token/", null, RequestHeaders.buildHeaders(context), null, true);
        try {
            // A failed request leaves the body null. Any parse failure is reported, not thrown,
            // and the raw response is returned either way.
            TokenResponse tokenResponse = GsonHelper.getCustomGson().fromJson(response.getBody(), TokenResponse.class);
            if (tokenResponse != null) {
                Preferences.getInstance().saveToken(context, tokenResponse.getToken());
            }
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }

        return response;
    }

    public void enableStrictMode() {
        // API 9 and later use the direct call. Earlier versions look up the StrictMode classes by
        // reflection and install a policy that detects all violations and logs them, reporting any
        // reflection failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            relaxStrictMode();
        } else {
            try {
                Class strictMode = Class.forName("android.os.StrictMode", true, Thread.currentThread().getContextClassLoader());
                Class threadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread.currentThread().getContextClassLoader());
                Class threadPolicyBuilderClass = Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true, Thread.currentThread().getContextClassLoader());

                Method setThreadPolicy = strictMode.getMethod("setThreadPolicy", threadPolicyClass);
                Method detectAll = threadPolicyBuilderClass.getMethod("detectAll");
                Method penaltyLog = threadPolicyBuilderClass.getMethod("penaltyLog");
                Method createThreadPolicy = threadPolicyBuilderClass.getMethod("build");

                Object threadPolicyBuilderInstance = threadPolicyBuilderClass.getConstructor().newInstance();
                threadPolicyBuilderInstance = penaltyLog.invoke(detectAll.invoke(threadPolicyBuilderInstance));
                Object threadPolicy = createThreadPolicy.invoke(threadPolicyBuilderInstance);
                setThreadPolicy.invoke(strictMode, threadPolicy);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }


        }
    }
}
