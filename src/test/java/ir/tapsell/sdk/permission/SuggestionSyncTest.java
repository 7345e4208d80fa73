/*
 * Robolectric test that an install is reported to the tracker only once the installed version
 * reaches the version tracked for the ad. The status of a fixed ad id is fetched and saved first.
 * The sync then runs at initialize with version 2 installed, and again directly with version 3.
 * Only the second run may send a tracker-done request, and after it the cached ad is expected to
 * be removed.
 */
package ir.tapsell.sdk.permission;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import ir.tapsell.sdk.GameHarness;
import ir.tapsell.sdk.Preferences;
import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellExtraPlatforms;
import ir.tapsell.sdk.network.client.SuggestionApi;
import ir.tapsell.sdk.network.model.suggestion.SuggestionItem;
import ir.tapsell.sdk.utils.GsonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuggestionSyncTest {
    private static final String AD = "0d6c1f52-3a5e-4f0b-9a51-2f7c3f0b8a11";

    private static void install(GameHarness harness, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.reefracers";
        info.versionCode = versionCode;
        shadowOf(harness.game.getPackageManager()).installPackage(info);
    }

    @Test
    public void installAtTheTrackedVersionIsReported() throws Exception {
        GameHarness harness = new GameHarness(true);
        // Fetches and stores the status of the ad. The wait that follows ends once Preferences
        // holds saved suggestions.
        SuggestionApi.sendSuggestionStatus(harness.game, AD, null);
        GameHarness.await(() -> Preferences.getInstance().getSuggestions(harness.game));
        SuggestionItem item = GsonHelper.getCustomGson().fromJson("{\"suggestionId\":\"" + AD + "\"}", SuggestionItem.class);
        // The ad is cached under the zone id with the same suggestion id, so that the final wait
        // can see the report clear it from the cache.
        AdEventDispatcher.getInstance().cacheMap.put("rewarded-video", new TapsellAd("rewarded-video", item, 2));

        install(harness, 2);
        TapsellExtraPlatforms.initialize(harness.game, "key");
        // A saved sync time shows the sync ran. The extra half second gives a late tracker request
        // time to arrive before the null check.
        GameHarness.await(() -> Preferences.getInstance().getSuggestionSyncTime(harness.game));
        Thread.sleep(500);
        assertNull("version 2 is below the tracked 3", harness.request("/suggestions/tracker/done/"));

        install(harness, 3);
        // Runs the sync on the test thread instead of waiting for another scheduled run.
        new SuggestionSyncThread(harness.game).run();
        String body = harness.awaitRequest("/suggestions/tracker/done/").body;
        // The body must contain the ad id and a second fixed id.
        assertTrue(body, body.contains(AD) && body.contains("7b0a1c33-5d2e-4c6a-8f41-0e9d2b6c7a22"));
        GameHarness.await(() -> AdEventDispatcher.getInstance().cacheMap.isEmpty());
    }
}
