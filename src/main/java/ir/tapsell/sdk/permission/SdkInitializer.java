package ir.tapsell.sdk.permission;

import android.content.Context;

import ir.tapsell.sdk.Preferences;
import ir.tapsell.sdk.network.queue.RequestQueue;

public class SdkInitializer {

    /**
     * Keeps the application context for Preferences and resumes the requests saved by an earlier
     * run.
     */
    public static void initialize(Context appContext) {
        // Preferences gets the context before the queue is created. The queue instance is not
        // kept; the call matters only for its side effect.
        Preferences.getInstance().setContext(appContext);
        RequestQueue.getInstance(appContext);
    }
}
