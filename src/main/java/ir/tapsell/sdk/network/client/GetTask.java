/*
 * Performs one HTTP GET as a Callable run on HttpClient's pool. It appends the params to the URL
 * as a query string, opens a connection with keep-alive off and the caller's headers, reads the
 * whole response body as text, and passes the status and body to the listener before returning
 * them as an HttpResponse. Failures after the connection is configured are reported, sent to
 * listener.onError and returned as an error response rather than thrown. The shared HttpClient
 * supplies the quiet close and disconnect helpers.
 */
package ir.tapsell.sdk.network.client;

import android.webkit.URLUtil;

import ir.tapsell.sdk.log.ErrorReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

class GetTask implements Callable {

    final HttpClient client;
    final String url;
    final Map headers;
    final Map params;

    final RequestListener listener;

    GetTask(HttpClient client, String url, Map params, Map headers, RequestListener listener) {
        this.client = client;
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.listener = listener;
    }

    public HttpResponse execute() throws IOException {
        Integer responseCode = null;


        // The '?' is always appended, so null or empty params leave the URL ending in a bare '?'.
        // Each key and value is form-encoded as UTF-8, and a null value is concatenated as the
        // text null, so {q: "a b", x: null} gives url?q=a+b&x=null.
        String location = url + "?";
        if (params != null) {
            for (Iterator<Map.Entry<String, String>> entryIterator = params.entrySet().iterator(); entryIterator.hasNext(); ) {
                Map.Entry<String, String> param = entryIterator.next();
                location = location + URLEncoder.encode(param.getKey(), "UTF-8") + "=" + (param.getValue() == null? param.getValue() : URLEncoder.encode(param.getValue(), "UTF-8"));
                if (entryIterator.hasNext()) {
                    location = location + "&";
                }
            }
        }


        URL urlObj = new URL(location);
        HttpURLConnection httpURLConnection = null;


        // This is a process-wide system property, not a setting on this one connection.
        System.setProperty("http.keepAlive", "false");


        if (URLUtil.isHttpsUrl(location)) {
            httpURLConnection = (HttpsURLConnection) urlObj.openConnection();
        } else {
            httpURLConnection = (HttpURLConnection) urlObj.openConnection();
        }

        // Caller headers are applied afterwards, so an entry with the same name replaces this
        // value.
        httpURLConnection.setRequestProperty("connection", "close");

        if (headers != null) {
            for (Iterator<String> iterator = headers.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                httpURLConnection.setRequestProperty(key, (String) headers.get(key));
            }
        }

        // 30000 ms gives 30 seconds to connect; 20 * 60000 is 1200000 ms, so up to twenty minutes
        // may pass between reads.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(20 * 60000);
        httpURLConnection.setDoOutput(false);


        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            // a failed first attempt to read the status code is retried once
            try {
                responseCode = httpURLConnection.getResponseCode();
            } catch (final Throwable t) {
                responseCode = httpURLConnection.getResponseCode();
            }
            // Statuses of 400 and above are read from the error stream, so a 404 body still
            // reaches the listener through onResponse rather than onError.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = httpURLConnection.getErrorStream();
            } else {
                inputStream = httpURLConnection.getInputStream();
            }

            isr = new InputStreamReader(inputStream);
            br = new BufferedReader(isr);
            StringBuilder output = new StringBuilder();

            // Every line, the last one included, gets a single '\n', so a body of "a\r\nb" becomes
            // "a\nb\n" and an empty body stays empty.
            String inputLine = br.readLine();
            while (inputLine != null) {
                output.append(inputLine);
                output.append('\n');
                inputLine = br.readLine();
            }

            client.closeQuietly(inputStream);
            client.closeQuietly(isr);
            client.closeQuietly(br);

            client.disconnectQuietly(httpURLConnection);
            // The locals are nulled after closing so that, if listener.onResponse throws below,
            // the catch block's close and disconnect calls do nothing instead of repeating.
            httpURLConnection = null;
            inputStream = null;
            isr = null;
            br = null;

            String data = output.toString();

            // The listener runs on the pool thread, before the result is returned to any caller
            // waiting on the future.
            if (listener != null)
                listener.onResponse(responseCode, data);
            return HttpResponse.ofResponse(responseCode, data);
        } catch (Throwable t) {
            // This catch also receives exceptions thrown by listener.onResponse, so a listener can
            // get onError after onResponse. responseCode is still null when the failure happens
            // before any status was read.
            client.closeQuietly(inputStream);
            client.closeQuietly(isr);
            client.closeQuietly(br);

            client.disconnectQuietly(httpURLConnection);


            ErrorReporter.report(t);


            if (listener != null)
                listener.onError(responseCode, t);

            return HttpResponse.ofError(t);
        }

    }

    /**
     * Exceptions from building the URL or opening the connection are raised before execute's try
     * block, so they escape from here into the future.
     */
    @Override
    public Object call() throws IOException {
        return this.execute();
    }
}
