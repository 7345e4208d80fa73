/*
 * Sends one JSON POST as a Callable on HttpClient's pool. The body object is serialised with the
 * shared Gson helper and written with a JSON content type and the caller's headers. The reply is
 * read as text, handed to the listener and returned. A failure while writing is reported and the
 * response is still read; a failure while reading goes to listener.onError and comes back as an
 * error response.
 */
package ir.tapsell.sdk.network.client;

import android.webkit.URLUtil;

import ir.tapsell.sdk.log.ErrorReporter;
import ir.tapsell.sdk.utils.GsonHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

class PostJsonTask implements Callable {

    final HttpClient client;
    final String url;
    final Map headers;

    final RequestListener listener;
    final Object body;

    PostJsonTask(HttpClient client, String url, Object body, Map headers, RequestListener listener) {
        this.client = client;
        this.url = url;
        this.headers = headers;
        this.listener = listener;
        this.body = body;
    }

    public HttpResponse execute() throws IOException {
        Integer responseCode = null;

        // Serialisation happens before any connection opens, so a serialisation failure escapes
        // execute instead of becoming an error response.
        String payload = GsonHelper.getCustomGson().toJson(body);

        URL urlObj = new URL(url);
        HttpURLConnection httpURLConnection = null;

        System.setProperty("http.keepAlive", "false");


        if (URLUtil.isHttpsUrl(url)) {
            httpURLConnection = (HttpsURLConnection) urlObj.openConnection();
        } else {
            httpURLConnection = (HttpURLConnection) urlObj.openConnection();
        }

        // These defaults are set before the caller's headers, which can replace them.
        httpURLConnection.setRequestProperty("connection", "close");
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        httpURLConnection.setRequestProperty("User-Agent", "Android-Agent");
        httpURLConnection.setRequestProperty("Accept", "application/json");

        if (headers != null) {
            for (Iterator<String> iterator = headers.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                httpURLConnection.setRequestProperty(key, (String) headers.get(key));
            }
        }

        // Allows 30 seconds to connect and 1200000 ms, twenty minutes, between reads.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(20 * 60000);

        // With neither fixed-length nor chunked streaming set, the connection buffers the whole
        // payload in memory before sending it.
        OutputStream outputStream = null;

        // A failed write is reported, and execution continues to read whatever status the server
        // returns.
        try {
            outputStream = httpURLConnection.getOutputStream();
            outputStream.write(payload.getBytes());
            outputStream.flush();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        } finally {
            client.closeQuietly(outputStream);
        }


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
            // Error statuses are read from the error stream and still reach onResponse.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = httpURLConnection.getErrorStream();
            } else {
                inputStream = httpURLConnection.getInputStream();
            }

            isr = new InputStreamReader(inputStream);
            br = new BufferedReader(isr);
            StringBuilder output = new StringBuilder();

            // A '\n' follows every line, so a body of "{}" comes back as "{}\n".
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
            // These are cleared so that, if listener.onResponse throws, the catch block's close
            // and disconnect calls find nothing to repeat.
            httpURLConnection = null;
            inputStream = null;
            isr = null;
            br = null;


            String data = output.toString();

            if (listener != null)
                listener.onResponse(responseCode, data);
            return HttpResponse.ofResponse(responseCode, data);
        } catch (Throwable t) {
            // This catch does not call ErrorReporter; the error goes only to the listener and to
            // the returned response, and responseCode is null if no status was read.
            client.closeQuietly(inputStream);
            client.closeQuietly(isr);
            client.closeQuietly(br);

            client.disconnectQuietly(httpURLConnection);

            if (listener != null)
                listener.onError(responseCode, t);

            return HttpResponse.ofError(t);
        }
    }

    /**
     * Exceptions raised before the read block, such as a serialisation or URL error, escape here
     * to the future.
     */
    @Override
    public Object call() throws IOException {
        return this.execute();
    }
}
