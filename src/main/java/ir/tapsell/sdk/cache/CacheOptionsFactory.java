/*
 * Builds cache options rooted at a "videos" folder in the app's private files directory, with 10
 * passed alongside; a null context is logged and yields null.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;

import ir.tapsell.sdk.log.Logger;

import java.io.File;

public class CacheOptionsFactory {
    public static CacheOptions create(Context context) {

        if (context == null) {
            Logger.logError("null context for cache options");
            return null;
        }

        return new CacheOptions(new File(context.getFilesDir(), "videos"), 10);
    }
}
