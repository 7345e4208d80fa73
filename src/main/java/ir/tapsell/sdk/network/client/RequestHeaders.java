/*
 * Builds the header map sent with API calls from fixed values, device and app facts, stored
 * preferences and network state. buildHeaders reads ids and tokens from Preferences, the bandwidth
 * estimate from BandwidthEstimator and the cache limit from CacheSettings. It turns the estimate
 * and the limit into a clamped cache-capacity percentage. The authorization, Tapsell user id and
 * customer user id headers are added only when stored values exist, so the map's contents vary
 * between calls.
 */
package ir.tapsell.sdk.network.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Pair;

import ir.tapsell.sdk.Preferences;
import ir.tapsell.sdk.cache.BandwidthEstimator;
import ir.tapsell.sdk.cache.CacheSettings;
import ir.tapsell.sdk.platform.AdCacheState;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RequestHeaders {

    /**
     * These public static fields hold header names and are not final, so any code can change a
     * name for every later call.
     */
    public static String sdkVersion = "sdk-version";
    public static String sdkType = "sdk-type";
    public static String devPlatform = "dev-platform";
    public static String developerKey = "developer-key";
    public static String deviceModel = "device-model";
    public static String deviceImei = "device-imei";
    public static String deviceOs = "device-os";
    public static String deviceOsVersion = "device-os-version";
    public static String appPackageName = "app-package-name";
    public static String deviceClientDate = "device-client-date";
    public static String authorization = "authorization";
    public static String secretToken = "secret-token";
    public static String customerUserId = "customer-user-id";

    public static String networkType = "t-network-type";
    public static String networkBandwidth = "t-network-bandwidth";
    public static String networkCacheCapacity = "t-network-cache-capacity";
    public static String tapsellUserId = "t-user-id";
    /**
     * Unlike the fields above it, this is a header value, sent under device-os.
     */
    public static String osName = "android";

    /**
     * Returns the cache capacity as a percentage of the current bandwidth, clamped to 10..100.
     * Without a limit or a measured bandwidth the result is 100; an unknown limit kind gives -1,
     * which the clamp raises to 10.
     */
    private static long computeCachePercent(Context context, long bandwidth) {
        long cacheLargeSizePercent;
        Pair<Integer, Long> limit = CacheSettings.getLimit(context);
        if (limit != null) {
            if (limit.first == 0) {
                cacheLargeSizePercent = 100;
            } else if (limit.first == 2) {
                // Kind 2 takes the stored value as the percentage itself, so 250 becomes 100 and 5
                // becomes 10 after the clamp.
                cacheLargeSizePercent = limit.second;
            } else if (limit.first == 1) {
                // The limit is capped at the bandwidth before dividing, so this kind never exceeds
                // 100. Example: limit 500, bandwidth 2000 gives 25. A bandwidth of 0 is not yet
                // measured.
                long size = limit.second > bandwidth ? bandwidth : limit.second;
                cacheLargeSizePercent = bandwidth <= 0 ? 100 : size * 100 / bandwidth;
            } else {
                cacheLargeSizePercent = -1;
            }
            if (cacheLargeSizePercent < 10) {
                cacheLargeSizePercent = 10;
            } else if (cacheLargeSizePercent > 100) {
                cacheLargeSizePercent = 100;
            }
        } else {
            cacheLargeSizePercent = 100;
        }
        return cacheLargeSizePercent;
    }

    /**
     * Joins manufacturer and model unless the model already starts with the manufacturer; only the
     * first letter is capitalized. Manufacturer "samsung" with model "SM-G900" gives "Samsung
     * SM-G900". The check is case-sensitive, so "samsung" with "Samsung X" gives "Samsung Samsung
     * X".
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns "" for null or empty input; otherwise only the first character is upper-cased and
     * the rest is left as it is.
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public static Map<String, String> buildHeaders(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String devId = tm.getDeviceId();
        String devKey = Preferences.getInstance().getAppId(context);
        String packageName = context.getPackageName();

        Map<String, String> headers = new HashMap<>();
        headers.put(sdkVersion, "3.0.19");
        headers.put(developerKey, devKey);
        headers.put(deviceModel, getDeviceModel());
        // The value joins the device id, the package name, a number derived from the developer key
        // and a fixed suffix; by string concatenation, a null device id is appended as the text
        // "null".
        headers.put(deviceImei, devId + packageName + seededRandom(devKey) + "direct");
        headers.put(deviceOs, osName);
        headers.put(deviceOsVersion, String.valueOf(Build.VERSION.SDK_INT));
        headers.put(appPackageName, packageName);
        // Client time in epoch milliseconds, read anew each time the map is built.
        headers.put(deviceClientDate, String.valueOf(System.currentTimeMillis()));
        headers.put(secretToken, getSecretToken(context));
        // Read here but used only at the end: the authorization header is added just when a token
        // is stored, and is otherwise absent rather than empty.
        String accessToken = Preferences.getInstance().getAccessToken(context);

        headers.put(sdkType, "video-sdk");
        headers.put(networkType, getNetworkType(context));
        // One estimate feeds both the bandwidth header and the cache percentage, so the two
        // headers always come from the same reading.
        long available = BandwidthEstimator.getInstance().getEstimate();
        headers.put(networkBandwidth, String.valueOf(available));
        headers.put(networkCacheCapacity, String.valueOf(computeCachePercent(context, available)));
        headers.put(devPlatform, AdCacheState.getPlatform());
        if (accessToken != null)
            headers.put(authorization, "bearer " + accessToken);
        String tapsellUserId = Preferences.getInstance().getTapsellUserId(context);
        if (tapsellUserId != null)
            headers.put(RequestHeaders.tapsellUserId, tapsellUserId);
        String customerUserId = Preferences.getInstance().getAppUserId(context);
        if (customerUserId != null)
            headers.put(RequestHeaders.customerUserId, customerUserId);

        return headers;
    }

    /**
     * Sums the key's char codes and seeds java.util.Random with that sum, so the same key always
     * yields the same number. The key "ab" gives seed 97+98=195. A null key seeds with 0, and keys
     * whose characters add up to the same sum share a result.
     */
    private static int seededRandom(String devKey) {
        int sum = 0;
        if (devKey != null) {
            for (int i = 0; i < devKey.length(); i++) {
                sum += devKey.charAt(i);
            }
        }
        Random random = new Random(sum);
        return random.nextInt();
    }

    /**
     * Reports "wifi" for Wi-Fi, "data" for any of the listed mobile types, and "none" when no
     * network is connected or connecting. Any other connected type, such as Ethernet, also stays
     * "none".
     */
    private static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        String netStat = "none";
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    netStat = "wifi";
                    break;
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE:
                    netStat = "data";
                    break;
            }

        return netStat;
    }

    private static String getSecretToken(Context context) {
        // fixed value sent in the secret-token header
        return "YOUR_SECRET_TOKEN";
    }


}
