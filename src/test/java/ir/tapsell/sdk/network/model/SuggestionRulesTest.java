/*
 * Robolectric tests of the rules that decide whether a parsed ad may be shown. They cover the
 * package-based validation rules, the fields each call-to-action type needs, and how stored ads
 * are dropped when they are expired or their video file is missing. Items are built straight from
 * JSON with the SDK's custom Gson, so each case states only the fields it is about. The
 * dispatcher's cacheMap is a process-wide singleton that the last test writes to directly.
 */
package ir.tapsell.sdk.network.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellAdManager;
import ir.tapsell.sdk.network.model.suggestion.CtaCreative;
import ir.tapsell.sdk.network.model.suggestion.SuggestionItem;
import ir.tapsell.sdk.permission.AdEventDispatcher;
import ir.tapsell.sdk.utils.GsonHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SuggestionRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static SuggestionItem item(String json) {
        return GsonHelper.getCustomGson().fromJson(json, SuggestionItem.class);
    }

    /**
     * Wraps the rule JSON in an otherwise empty item, so the result depends on the rule alone.
     */
    private static boolean valid(Application app, String rule) {
        return item("{\"suggestionValidationRule\":" + rule + "}").isValid(app);
    }

    private static boolean cta(String creative) {
        return GsonHelper.getCustomGson().fromJson(creative, CtaCreative.class).isCtaValid();
    }

    @Test
    public void installedAppsInvalidateTheirOwnAds() {
        // Installs com.example.fish at versionCode 4 in Robolectric's package manager. Every rule
        // case below is judged against this one installed package.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.fish";
        info.versionCode = 4;
        shadowOf(app.getPackageManager()).installPackage(info);

        // Rule 2 rejects an ad whose package is installed. A package that is absent from the
        // device, or not named at all, leaves the ad valid.
        assertFalse("rule 2: installed", valid(app, "{\"ruleType\":2,\"packageName\":\"com.example.fish\"}"));
        assertTrue("rule 2: not installed", valid(app, "{\"ruleType\":2,\"packageName\":\"com.example.other\"}"));
        assertTrue("rule 2: no package", valid(app, "{\"ruleType\":2}"));
        // Rule 3 keeps an ad valid while the installed version is below minVersionCode: 4 against
        // 5 is valid, and 4 against 4 is not. A missing minimum also makes it invalid. A package
        // that is not installed is valid whatever the minimum.
        assertTrue("rule 3: below the minimum", valid(app, "{\"ruleType\":3,\"packageName\":\"com.example.fish\",\"minVersionCode\":5}"));
        assertFalse("rule 3: at the minimum", valid(app, "{\"ruleType\":3,\"packageName\":\"com.example.fish\",\"minVersionCode\":4}"));
        assertFalse("rule 3: no minimum", valid(app, "{\"ruleType\":3,\"packageName\":\"com.example.fish\"}"));
        assertTrue("rule 3: not installed", valid(app, "{\"ruleType\":3,\"packageName\":\"com.example.other\",\"minVersionCode\":1}"));
        // An unrecognised rule type does not invalidate the ad.
        assertTrue("unknown rule", valid(app, "{\"ruleType\":9}"));

        // Two items go in: one that rule 2 rejects and one with no rule, so one should be left.
        // The second assertion checks that the response's own list was trimmed, not only the
        // returned list.
        SuggestionResponse response = GsonHelper.getCustomGson().fromJson("{\"suggestions\":[{\"suggestionValidationRule\":"
                + "{\"ruleType\":2,\"packageName\":\"com.example.fish\"}},{}]}", SuggestionResponse.class);
        assertEquals(1, response.removeInvalidSuggestions(app).size());
        assertEquals(1, response.getSuggestions().size());
    }

    @Test
    public void callToActionNeedsWhatItsTypeUses() {
        // Type 2 needs only a URL, and type 1 also needs an action. Type 3 with a type 2 action,
        // type 4, and a missing type all fail in these cases even when a URL is given.
        assertTrue(cta("{\"ctaType\":2,\"ctaUrl\":\"u\"}"));
        assertFalse(cta("{\"ctaType\":2}"));
        assertTrue(cta("{\"ctaType\":1,\"ctaUrl\":\"u\",\"action\":{\"type\":1,\"target\":\"t\"}}"));
        assertFalse(cta("{\"ctaType\":3,\"ctaUrl\":\"u\",\"action\":{\"type\":2,\"target\":\"t\"}}"));
        assertFalse(cta("{\"ctaType\":1,\"ctaUrl\":\"u\"}"));
        assertFalse(cta("{\"ctaType\":4,\"ctaUrl\":\"u\"}"));
        assertFalse(cta("{\"ctaUrl\":\"u\"}"));
    }

    @Test
    public void storedAdsExpireAndNeedTheirVideo() throws Exception {
        // Expiration is compared with the wall clock. One millisecond in the past counts as
        // expired, and a minute ahead counts as live.
        long now = System.currentTimeMillis();
        AdEventDispatcher.getInstance().cacheMap.put("late", new TapsellAd("late", item("{\"expirationTimeInMillis\":" + (now - 1) + "}"), 2));
        AdEventDispatcher.getInstance().cacheMap.put("live", new TapsellAd("live", item("{\"expirationTimeInMillis\":" + (now + 60000) + "}"), 2));
        // This ad points at a video file that is only created later, so readiness can be checked
        // both without the file and with it.
        TapsellAd cached = new TapsellAd("cached", item("{}"), 1);
        cached.setVideoFile(new File(app.getFilesDir(), "gone.mp4"));
        AdEventDispatcher.getInstance().cacheMap.put("cached", cached);

        assertNull(TapsellAdManager.findValidAd(app, "late", null));
        // Finding an expired ad also removes it from the shared cache map.
        assertFalse(AdEventDispatcher.getInstance().cacheMap.containsKey("late"));
        assertNotNull(TapsellAdManager.findValidAd(app, "live", null));
        assertFalse(TapsellAdManager.isAdReady(app, "cached"));
        cached.getVideoFile().createNewFile();
        // Re-added so the second readiness check sees the ad whether or not the first check
        // removed it.
        AdEventDispatcher.getInstance().cacheMap.put("cached", cached);
        assertTrue(TapsellAdManager.isAdReady(app, "cached"));
    }
}
