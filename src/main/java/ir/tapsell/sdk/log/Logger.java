package ir.tapsell.sdk.log;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.sdk.Preferences;
import ir.tapsell.sdk.platform.AdCacheState;

/*
 * Logs debug messages to logcat, or to Unity when running under Unity.
 */

public class Logger {
    /**
     * Use default tag to log messages for Tapsell.
     */
    private static final String tag = AdCacheState.isB4aPlatform()? "B4A" : "Tapsell";
    /**
     * Null until first read, then cached; setDebugEnabled overrides the stored preference for the
     * rest of the process.
     */
    private static Boolean debugEnabled = null;

    /**
     * Use this function to log an error using default tag.
     *
     * @param message message to log.
     */
    public static void logError(String message) {
        if (isDebugEnabled()) {
            logError(tag, message);
        }
    }

    /**
     * Use this function to log an error with custom tag. Useful when need some category for logs.
     *
     * @param tag     tag to categorize this message.
     * @param message message to log.
     */
    public static void logError(String tag, String message) {
        if (isDebugEnabled()) {
            // Split logging takes priority over every platform branch, so Unity never receives the
            // message when splitting is on.
            if (AdCacheState.shouldSplitLog()) {
                // Split by chunk of 1000.
                for (int i = 0; i <= message.length() / 1000; i++) {
                    int start = i * 1000;
                    int end = (i + 1) * 1000;
                    end = end > message.length() ? message.length() : end;
                    android.util.Log.e(tag, message.substring(start, end));
                }

            } else if (AdCacheState.isUnityPlatform()) {
                // Under Unity the message goes to the TapsellManager game object and the tag is
                // dropped.
                UnityPlayer.UnitySendMessage("TapsellManager", "debugLog", message);
            } else if (AdCacheState.isAndroidPlatform()) {
                android.util.Log.e(tag, message);
            } else if (AdCacheState.isIosPlatform()) {
                android.util.Log.e(tag, message);
            } else if (AdCacheState.isB4aPlatform()) {
                android.util.Log.e(tag, message);
            }
        }
    }

    public final static void setDebugEnabled(boolean debugEnabled) {
        Logger.debugEnabled = debugEnabled;
    }

    /**
     * The first call reads Preferences, so it needs Preferences to be usable before any logging
     * happens.
     */
    private static boolean isDebugEnabled() {
        if (debugEnabled == null) {
            debugEnabled = Preferences.getInstance().isDebugMode(null);
        }

        return debugEnabled;
    }

    /**
     * Use this function to log a warning using default tag.
     *
     * @param message message to log.
     */
    public static void logWarning(String message) {
        if (isDebugEnabled()) {
            logWarning(tag, message);
        }
    }

    /**
     * Use this function to log a warning with custom tag. Useful when need some category for logs.
     *
     * @param tag     tag to categorize this message.
     * @param message message to log.
     */
    public static void logWarning(String tag, String message) {
        if (isDebugEnabled()) {
            // Unlike logError, warnings are not chunked when splitting is on.
            if (AdCacheState.shouldSplitLog()) {
                android.util.Log.w(tag, message);
            } else if (AdCacheState.isUnityPlatform()) {
                UnityPlayer.UnitySendMessage("TapsellManager", "debugLog", message);
            } else if (AdCacheState.isAndroidPlatform()) {
                android.util.Log.w(tag, message);
            } else if (AdCacheState.isIosPlatform()) {
                android.util.Log.w(tag, message);
            } else if (AdCacheState.isB4aPlatform()) {
                android.util.Log.w(tag, message);
            }
        }
    }
}
