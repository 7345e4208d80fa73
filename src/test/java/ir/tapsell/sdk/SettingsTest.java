/*
 * Checks that debug mode, the app user id, the developer key and the bandwidth cap are kept and
 * reach the game, logcat or request headers. restart clears static fields so a value that still
 * shows afterwards must have come from storage.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import adserver.AdServer;
import ir.tapsell.sdk.cache.BandwidthEstimator;
import ir.tapsell.sdk.cache.CacheSettings;
import ir.tapsell.sdk.log.Logger;
import ir.tapsell.sdk.network.client.RequestHeaders;
import ir.tapsell.sdk.network.client.SuggestionApi;
import ir.tapsell.sdk.platform.AdCacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clears values a class keeps in memory, as a new process starts without them.
     */
    private static void restart(Class<?> type, String... fields) throws Exception {
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Setting null works only on reference-typed fields; a primitive field would make this
            // throw IllegalArgumentException.
            field.set(null, null);
        }
    }

    private static String capacity(GameHarness harness) {
        // Reads the cache capacity header the SDK builds for this Activity, a string such as "30".
        return RequestHeaders.buildHeaders(harness.game).get("t-network-cache-capacity");
    }

    @Test
    public void debugModeIsKeptAndRoutesLogsByPlatform() throws Exception {
        GameHarness harness = new GameHarness(true);
        TapsellExtraPlatforms.setDebugMode(harness.game, false);
        Logger.logError("hidden");
        // With debug off, an error log sends no debugLog message to the game.
        assertNull(GameHarness.message("debugLog"));

        TapsellExtraPlatforms.setDebugMode(harness.game, true);
        // After this, isDebugMode can only return true if setDebugMode stored the flag.
        restart(Logger.class, "debugEnabled");
        assertTrue(TapsellExtraPlatforms.isDebugMode(harness.game));
        Logger.logError("to the game");
        assertTrue(GameHarness.message("debugLog").endsWith(" to the game"));

        Field platform = AdCacheState.class.getDeclaredField("platform");
        platform.setAccessible(true);
        platform.set(null, AdCacheState.ANDROID);
        try {
            // With the platform set to Android, the assertions below count four Tapsell logcat
            // entries ending with the warning, and a single debugLog line, the one sent before the
            // platform switch.
            Logger.logError(String.join("", Collections.nCopies(2500, "x")));
            Logger.logWarning("careful");
        } finally {
            // Restored in finally so the platform goes back to Unity even if logging throws.
            platform.set(null, AdCacheState.UNITY);
        }
        assertEquals("long lines go to logcat in chunks", 4, ShadowLog.getLogsForTag("Tapsell").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Tapsell").get(3).type);
        assertEquals(1, GameHarness.lines.stream().filter(line -> line.contains(".debugLog ")).count());
    }

    @Test
    public void appUserIdAndKeyAreSentAsHeaders() throws Exception {
        GameHarness harness = new GameHarness(true);
        TapsellExtraPlatforms.initialize(harness.game, "key");
        TapsellExtraPlatforms.setAppUserId(harness.game, "player-7");
        assertEquals("player-7", TapsellExtraPlatforms.getAppUserId(harness.game));
        SuggestionApi.sendCrashReport(harness.game, Collections.singletonMap("crash", "none"));
        AdServer.Received crash = harness.awaitRequest("/common/send-crash");
        assertEquals("player-7", crash.headers.get("customer-user-id"));
        assertEquals("key", crash.headers.get("developer-key"));
        assertEquals("100", crash.headers.get("t-network-cache-capacity"));
    }

    @Test
    public void bandwidthLimitsAreClampedKeptAndSent() throws Exception {
        GameHarness harness = new GameHarness(true);
        TapsellExtraPlatforms.setMaxAllowedBandwidthUsagePercentage(harness.game, 5);
        // 5 is raised to 10 and 150 lowered to 100, so the percentage is clamped to the range 10
        // to 100.
        assertEquals("10", capacity(harness));
        TapsellExtraPlatforms.setMaxAllowedBandwidthUsagePercentage(harness.game, 150);
        assertEquals("100", capacity(harness));
        TapsellExtraPlatforms.setMaxAllowedBandwidthUsagePercentage(harness.game, 30);
        restart(CacheSettings.class, "percent", "maxSize", "mode");
        // 30 still comes back after the restart, so the percentage is read from storage.
        assertEquals("30", capacity(harness));

        BandwidthEstimator.getInstance().start();
        TapsellExtraPlatforms.setMaxAllowedBandwidthUsage(harness.game, 1000);
        assertEquals("nothing measured yet", "100", capacity(harness));
        BandwidthEstimator.getInstance().record(4000, 1000, 0);
        assertEquals("25", capacity(harness));
        restart(CacheSettings.class, "percent", "maxSize", "mode");
        // 25 holds across the restart, so the absolute cap is kept too.
        assertEquals("25", capacity(harness));

        TapsellExtraPlatforms.clearBandwidthUsageConstrains(harness.game);
        // Clearing the constraints brings the header back to the full 100.
        assertEquals("100", capacity(harness));
    }
}
