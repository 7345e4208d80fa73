/*
 * Sends one form-encoded POST as a Callable on HttpClient's pool. The params become the request
 * body; fixed defaults for method, agent, accept and content type are set before the caller's
 * headers; and the body is written with a fixed length. The response is read as in a GET, with
 * statuses of 400 and above taken from the error stream, and the outcome is handed to the listener
 * and returned. A failure while writing the body is reported but does not stop the response from
 * being read.
 */
package ir.tapsell.sdk.network.client;

import android.webkit.URLUtil;

import ir.tapsell.sdk.log.ErrorReporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

class PostFormTask implements Callable {
    final HttpClient client;
    final String url;
    final Map headers;
    final Map params;

    final RequestListener listener;

    PostFormTask(HttpClient client, String url, Map params, Map headers, RequestListener listener) {
        this.client = client;
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.listener = listener;
    }

    public HttpResponse execute() throws IOException {
        Integer responseCode = null;

        // Encoded like a query string but without a leading '?'. Null params give an empty body of
        // length 0, and a null value is sent as the text null.
        String payload = "";
        if (params != null) {
            for (Iterator<Map.Entry<String, String>> entryIterator = params.entrySet().iterator(); entryIterator.hasNext(); ) {
                Map.Entry<String, String> param = entryIterator.next();
                payload = payload + URLEncoder.encode(param.getKey(), "UTF-8") + "=" + (param.getValue() == null? param.getValue() : URLEncoder.encode(param.getValue(), "UTF-8"));
                if (entryIterator.hasNext()) {
                    payload = payload + "&";
                }
            }
        }

        URL urlObj = new URL(url);
        HttpURLConnection httpURLConnection = null;

        System.setProperty("http.keepAlive", "false");


        if (URLUtil.isHttpsUrl(url)) {
            httpURLConnection = (HttpsURLConnection) urlObj.openConnection();
        } else {
            httpURLConnection = (HttpURLConnection) urlObj.openConnection();
        }
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestProperty("connection", "close");
        httpURLConnection.setRequestProperty("User-Agent", "Android-Agent");
        httpURLConnection.setRequestProperty("Accept", "application/json");
        httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

        // Headers from the map are set last, so they replace same-named defaults such as
        // Content-Type.
        if (headers != null) {
            for (Iterator<String> iterator = headers.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                httpURLConnection.setRequestProperty(key, (String) headers.get(key));
            }
        }
        // The length counts bytes. URLEncoder output is ASCII, so "a=1&b=x+y" is 9 bytes, matching
        // what the PrintWriter writes. This mode must be set before the connection opens, which
        // happens at getOutputStream below.
        httpURLConnection.setFixedLengthStreamingMode(payload.getBytes().length);
        httpURLConnection.setConnectTimeout(30000);
        // Allows up to 1200000 ms, twenty minutes, between reads after at most 30 seconds to
        // connect.
        httpURLConnection.setReadTimeout(20 * 60000);

        PrintWriter pw = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            // A write failure is reported and swallowed. The code still asks for the response
            // code, so the server's reply or a second failure decides the result.
            try {
                outputStream = httpURLConnection.getOutputStream();
                pw = new PrintWriter(outputStream);
                pw.write(payload);
                pw.flush();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            } finally {
                // Closing the output stream ends the request body before the response is read.
                client.closeQuietly(outputStream);
                client.closeQuietly(pw);
            }

            // a failed first attempt to read the status code is retried once
            try {
                responseCode = httpURLConnection.getResponseCode();
            } catch (final Throwable t) {
                responseCode = httpURLConnection.getResponseCode();
            }
            // A 4xx or 5xx body still goes to onResponse; only exceptions reach onError.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = httpURLConnection.getErrorStream();
            } else {
                inputStream = httpURLConnection.getInputStream();
            }

            isr = new InputStreamReader(inputStream);
            br = new BufferedReader(isr);
            StringBuilder output = new StringBuilder();

            // Each line gets a trailing '\n', so a body of "ok" comes back as "ok\n".
            String inputLine = br.readLine();
            while (inputLine != null) {
                output.append(inputLine);
                output.append('\n');
                inputLine = br.readLine();
            }

            client.closeQuietly(inputStream);
            client.closeQuietly(isr);
            client.closeQuietly(br);
            client.closeQuietly(pw);

            client.disconnectQuietly(httpURLConnection);
            // These are cleared so that, if listener.onResponse throws, the catch block does not
            // close or disconnect a second time.
            httpURLConnection = null;
            inputStream = null;
            isr = null;
            br = null;


            String data = output.toString();

            if (listener != null)
                listener.onResponse(responseCode, data);
            return HttpResponse.ofResponse(responseCode, data);
        } catch (Throwable t) {
            // This catch also receives listener failures, so onError can follow onResponse;
            // responseCode stays null if no status was read.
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
     * Errors raised before execute's try block, such as a malformed URL, propagate out of call and
     * into the future.
     */
    @Override
    public Object call() throws IOException {
        return this.execute();
    }
}
