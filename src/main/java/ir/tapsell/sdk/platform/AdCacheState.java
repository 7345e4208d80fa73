/*
 * The platform is fixed when the class loads: if the Unity player class loads it is Unity,
 * otherwise plain Android, so the b4a and iOS checks stay false unless the field is set another
 * way, as SettingsTest does by reflection.
 */
package ir.tapsell.sdk.platform;

/**
 * The platform the SDK serves, found once, and the state of the ad that TapsellAdManager is
 * working on.
 */
public class AdCacheState {
    public static final String UNITY = "unity";
    public static final String ANDROID = "android";
    public static final String B4A = "b4a";
    public static final String IOS = "ios";

    public static final int IDLE = 0;
    public static final int LOADING = 1;
    public static final int SHOWING = 2;
    public static final int EXPIRED = 3;
    public static final int CLEAR_CACHE = 4;

    private static String platform = detectPlatform();
    /**
     * Volatile so a state set on one thread, such as CLEAR_CACHE from notifyAdClosed, is seen on
     * others; it holds one value, so at most one is-method is true at a time.
     */
    private static volatile int state = IDLE;

    private static String detectPlatform() {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            return UNITY;
        } catch (Throwable t) {
            return ANDROID;
        }
    }

    public static String getPlatform() {
        return platform;
    }

    public static boolean isUnityPlatform() {
        return UNITY.equals(platform);
    }

    public static boolean isAndroidPlatform() {
        return ANDROID.equals(platform);
    }

    public static boolean isB4aPlatform() {
        return B4A.equals(platform);
    }

    public static boolean isIosPlatform() {
        return IOS.equals(platform);
    }

    /**
     * Logcat cuts long lines, so plain Android logs in chunks.
     */
    public static boolean shouldSplitLog() {
        return isAndroidPlatform();
    }

    public static void setState(int newState) {
        state = newState;
    }

    public static boolean isIdle() {
        return state == IDLE;
    }

    public static boolean isLoading() {
        return state == LOADING;
    }

    public static boolean isShowing() {
        return state == SHOWING;
    }

    public static boolean isExpired() {
        return state == EXPIRED;
    }

    public static boolean shouldClearCache() {
        return state == CLEAR_CACHE;
    }
}
