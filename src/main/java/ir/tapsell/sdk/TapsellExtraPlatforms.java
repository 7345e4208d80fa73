/*
 * Exposes static entry points that take an Activity and forward to the ad manager, preferences and
 * permission helpers, mostly through the application context. Ads handed back to the game are kept
 * in a synchronized map keyed by ad id, so showAd can later find one by its id alone. initialize
 * stores the app id, and requestAd refuses to run while the stored app id is null. requestAd then
 * posts to the main thread, passes READ_PHONE_STATE through PermissionManager on API 16 and later,
 * and either reports a still-valid stored ad or starts a fetch. Failures are logged and, for
 * requests, also sent to AdEventDispatcher.
 */
package ir.tapsell.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ir.tapsell.sdk.log.Logger;
import ir.tapsell.sdk.permission.AdEventDispatcher;
import ir.tapsell.sdk.permission.PermissionManager;
import ir.tapsell.sdk.permission.SdkInitializer;
import ir.tapsell.sdk.permission.SuggestionSyncThread;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TapsellExtraPlatforms implements NoProguardUnity {
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread the caller is
     * on; requestAd and showAd rely on this for the permission check and ad display.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Wrapped with synchronizedMap so each single put, get or remove is synchronized across
     * threads; nothing in this class evicts entries, which leave only through removeCachedAd or
     * removeCachedAdWithId.
     */
    private static final Map<String, TapsellAd> cachedAds = Collections.synchronizedMap(new HashMap<>());

    /**
     * Ads without an id are ignored because the id is the map key; a second ad with the same id
     * replaces the first.
     */
    public static void cacheAd(TapsellAd tapsellAd) {
        if (tapsellAd == null || tapsellAd.getId() == null) {
            return;
        }
        cachedAds.put(tapsellAd.getId(), tapsellAd);
    }

    public static void clearBandwidthUsageConstrains(Activity activity) {
        if (activity == null) {
            Logger.logError("Null activity");
        } else {
            TapsellAdManager.clearBandwidthUsageConstraints(activity.getApplicationContext());
        }
    }

    public static String getAppUserId(Activity activity) {
        return Preferences.getInstance().getAppUserId(activity);
    }

    public static String getVersion() {
        return "3.0.19";
    }

    /**
     * Returns false only for a null activity; the app id is stored as given, and requestAd checks
     * just that the stored value is non-null.
     */
    public static boolean initialize(Activity activity, String appId) {
        if (activity == null) {
            Logger.logError("Null context");
            return false;
        }
        Preferences.getInstance().setAppId(activity.getApplicationContext(), appId);
        // Suggestion sync only runs when the phone-state permission is already held.
        if (activity.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            SuggestionSyncThread.startIfDue(activity.getApplicationContext());
        }
        // Runs whether or not the permission is granted, unlike the suggestion sync above.
        SdkInitializer.initialize(activity.getApplicationContext());
        return true;
    }

    /**
     * A missing phone-state permission also yields false, so apart from the log a caller cannot
     * tell it from an ad that is not ready.
     */
    public static boolean isAdReadyToShow(Activity activity, String zoneId) {
        if (activity == null) {
            Logger.logError("Null context");
            return false;
        } else if (activity.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            Logger.logError("Permission denied: android.permission.READ_PHONE_STATE");
            return false;
        } else {
            return TapsellAdManager.isAdReady(activity.getApplicationContext(), zoneId);
        }
    }

    public static boolean isDebugMode(Activity activity) {
        return Preferences.getInstance().isDebugMode(activity);
    }

    public static void removeCachedAd(TapsellAd tapsellAd) {
        if (tapsellAd == null || tapsellAd.getId() == null) {
            return;
        }
        cachedAds.remove(tapsellAd.getId());
    }

    public static void removeCachedAdWithId(String adId) {
        if (adId != null) {
            cachedAds.remove(adId);
        }
    }

    /**
     * The boolean only says the request was queued; the ad or error arrives later through
     * AdEventDispatcher. cached=true becomes option 1 and false becomes option 2 for
     * TapsellAdRequestOptions.
     */
    public static boolean requestAd(final Activity activity, final String zoneId, boolean cached) {
        if (activity == null) {
            Logger.logError("Null context");
            AdEventDispatcher.getInstance().notifyError(zoneId, "Null context");
            return false;
        } else if (Preferences.getInstance().getAppId(activity) == null) {
            Logger.logError("Tapsell must be initialized before requesting ad");
            AdEventDispatcher.getInstance().notifyError(zoneId, "Tapsell must be initialized before requesting ad");
            return false;
        } else {
            final TapsellAdRequestOptions tapsellAdRequestOptions = new TapsellAdRequestOptions(cached ? 1 : 2);
            // The runnable executes after requestAd has already returned true, so errors from here
            // on reach the game only through AdEventDispatcher.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Below API 16 the request goes ahead without calling PermissionManager.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        TapsellExtraPlatforms.requestAdWithPermission(activity, zoneId, tapsellAdRequestOptions);
                    } else {
                        // On denial or rejection the game is told through AdEventDispatcher.
                        PermissionManager.checkPermission(activity, new String[]{"android.permission.READ_PHONE_STATE"}, new PermissionManager.PermissionCallback() {
                            @Override
                            public void onDenied(Integer requestCode) {
                                Logger.logError("Permission denied: android.permission.READ_PHONE_STATE");
                                AdEventDispatcher.getInstance().notifyError(zoneId, "Permission denied: android.permission.READ_PHONE_STATE");
                            }

                            @Override
                            public void onGranted(Integer requestCode) {
                                TapsellExtraPlatforms.requestAdWithPermission(activity, zoneId, tapsellAdRequestOptions);
                            }

                            @Override
                            public void onRejected(Integer requestCode) {
                                Logger.logError("Permission denied: android.permission.READ_PHONE_STATE");
                                AdEventDispatcher.getInstance().notifyError(zoneId, "Permission denied: android.permission.READ_PHONE_STATE");
                            }
                        }, 16);
                    }
                }
            });
            return true;
        }
    }

    /**
     * requestAd calls this once the permission step has passed. An empty zoneId becomes null
     * before the lookup, so "" and null are handled alike by TapsellAdManager. A valid stored ad
     * is reported at once; otherwise fetchAd is started and its outcome is not reported from here.
     */
    static void requestAdWithPermission(Activity activity, String zoneId, TapsellAdRequestOptions options) {
        if ("".equals(zoneId)) {
            Logger.logError("Empty zoneId was replaced with null.");
            zoneId = null;
        }
        TapsellAd validAd = TapsellAdManager.findValidAd(activity.getApplicationContext(), zoneId, null);
        if (validAd != null) {
            Logger.logError("Ad is found and valid! returning to listener");
            AdEventDispatcher.getInstance().notifyAdFound(zoneId, validAd);
        } else {
            Logger.logError("Ad is not found :-( fetching new ad ...");
            TapsellAdManager.fetchAd(activity.getApplicationContext(), zoneId, options, null);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void setAppUserId(Activity activity, String appUserId) {
        Preferences.getInstance().setAppUserId(activity.getApplicationContext(), appUserId);
    }

    /**
     * Stored as 1 or 0; PermissionDialog.handleResult treats only 1 as enabled and then offers the
     * app settings prompt after a permanent refusal.
     */
    public static void setAutoHandlePermissions(Activity activity, boolean autoHandle) {
        Preferences.getInstance().setAutoHandlePermissions(activity.getApplicationContext(), autoHandle ? 1 : 0);
    }

    public static void setDebugMode(Activity activity, boolean debug) {
        Logger.setDebugEnabled(debug);
        Preferences.getInstance().setDebugMode(activity, debug);
    }

    public static void setMaxAllowedBandwidthUsage(Activity activity, long maxUsage) {
        if (activity == null) {
            Logger.logError("Null activity");
        } else {
            TapsellAdManager.setMaxAllowedBandwidthUsage(activity.getApplicationContext(), maxUsage);
        }
    }

    public static void setMaxAllowedBandwidthUsagePercentage(Activity activity, int percentage) {
        if (activity == null) {
            Logger.logError("Null activity");
        } else {
            TapsellAdManager.setMaxAllowedBandwidthUsagePercentage(activity.getApplicationContext(), percentage);
        }
    }

    /**
     * Shows nothing and sends no callback when the activity is null, the permission is missing, or
     * the id was never passed to cacheAd or was already removed; each case only logs.
     */
    public static void showAd(final Activity activity, String adId, final boolean backDisabled, final boolean immersive, final int rotationMode, final boolean showDialog) {
        if (activity == null) {
            Logger.logError("Null context");
        } else if (activity.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            Logger.logError("Permission denied: android.permission.READ_PHONE_STATE");
        } else {
            // The lookup happens on the calling thread before posting, so removing the ad after
            // this call still lets it show.
            final TapsellAd tapsellAd = cachedAds.get(adId);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tapsellAd != null) {
                        TapsellAdManager.showAd(activity, tapsellAd, backDisabled, immersive, rotationMode, showDialog);
                    } else {
                        Logger.logError("No valid ad see the log to find out the reason");
                    }
                }
            });
        }
    }
}
