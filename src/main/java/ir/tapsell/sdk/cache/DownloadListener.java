/*
 * Receives the outcome of a video download, keyed by the URL that was requested.
 */
package ir.tapsell.sdk.cache;

import java.io.File;

public interface DownloadListener {
    void onSuccess(String url, File file);

    void onFailure(String url);

    void onNoNetwork(String url);
}
