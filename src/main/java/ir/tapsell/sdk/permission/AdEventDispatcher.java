package ir.tapsell.sdk.permission;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellExtraPlatforms;
import ir.tapsell.sdk.cache.JsonStore;
import ir.tapsell.sdk.platform.AdCacheState;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells the game about ads through UnitySendMessage, each message named after the method that
 * sends it, and keeps the ad found for each zone.
 */
public class AdEventDispatcher {
    /**
     * The instance is created when the class loads. The Handler is bound to the main looper, so
     * this works from any thread.
     */
    private static final AdEventDispatcher instance = new AdEventDispatcher();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Zone id to the ad found for it.
     */
    public final Map<String, TapsellAd> cacheMap = Collections.synchronizedMap(new HashMap<String, TapsellAd>());

    public static AdEventDispatcher getInstance() {
        return instance;
    }

    private static void send(String method, String zoneId, TapsellAd ad, String extraKey, Object extraValue) {
        // LinkedHashMap keeps insertion order, so the JSON always lists adId, zoneId, then the
        // extra key.
        Map<String, Object> message = new LinkedHashMap<>();
        if (ad != null) {
            message.put("adId", ad.getId());
        }
        message.put("zoneId", zoneId);
        if (extraKey != null) {
            message.put(extraKey, extraValue);
        }
        // "TapsellManager" must match the receiving game object's name, and method must match its
        // method name.
        UnityPlayer.UnitySendMessage("TapsellManager", method, JsonStore.gson.toJson(message));
    }

    public void notifyAdFound(String zoneId, TapsellAd ad) {
        // A later ad found for the same zone replaces the earlier entry.
        cacheMap.put(zoneId, ad);
        TapsellExtraPlatforms.cacheAd(ad);
        send("notifyAdFound", zoneId, ad, null, null);
    }

    public void notifyNoAdAvailable(String zoneId) {
        send("notifyNoAdAvailable", zoneId, null, null, null);
    }

    public void notifyError(String zoneId, String error) {
        send("notifyError", zoneId, null, "error", error);
    }

    public void notifyAdOpened(TapsellAd ad) {
        send("notifyAdOpened", ad.getZoneId(), ad, null, null);
    }

    public void notifyAdShowFinished(TapsellAd ad, boolean completed) {
        send("notifyAdShowFinished", ad.getZoneId(), ad, "completed", completed);
    }

    /**
     * The shown ad leaves its zone's cache once the cleanup runs on the main thread.
     */
    public void notifyAdClosed(TapsellAd ad) {
        send("notifyAdClosed", ad.getZoneId(), ad, null, null);
        // The state changes at once, but the entry stays in cacheMap until the posted cleanup runs
        // on the main thread.
        AdCacheState.setState(AdCacheState.CLEAR_CACHE);
        mainHandler.post(new CacheCleanupRunnable(this, ad.getZoneId()));
    }

    /**
     * Drops the zone entry whose ad is this suggestion.
     */
    public void removeEntry(String suggestionId) {
        // Iterating a synchronizedMap's view needs the map's own lock. Without it, a concurrent
        // put can break the iteration.
        synchronized (cacheMap) {
            Iterator<TapsellAd> ads = cacheMap.values().iterator();
            while (ads.hasNext()) {
                TapsellAd ad = ads.next();
                if (ad != null && suggestionId != null && suggestionId.equals(ad.getId())) {
                    // Every zone holding this ad is dropped, not just the first. A null id drops
                    // nothing.
                    ads.remove();
                }
            }
        }
    }
}
