/*
 * Drives the public entry points as a game would, through initialize, requestAd, isAdReadyToShow,
 * showAd and removeCachedAdWithId, and checks the JSON messages the game receives, the files and
 * server requests that follow, and the state of the video dialog and Activity. One test covers an
 * ad downloaded and played from disk, one an ad streamed from the server and served again from
 * storage, and one the errors reported for bad input or no network.
 */
package ir.tapsell.sdk;

import static ir.tapsell.sdk.GameHarness.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TapsellExtraPlatformsTest {
    /**
     * Ad ids the server from stubs/ads.json is expected to return for the rewarded-video and
     * interstitial-video zones.
     */
    private static final String CACHED_AD = "0d6c1f52-3a5e-4f0b-9a51-2f7c3f0b8a11";
    private static final String STREAMED_AD = "4e2a9b71-8c3d-4f6e-b5a0-1d7c9e3f2b44";

    private static VideoView video(Dialog dialog) {
        // The video view is taken as the first child of the dialog's content frame, so this breaks
        // if the player layout puts anything before it.
        return (VideoView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void initializeKeepsTheKey() throws Exception {
        GameHarness harness = new GameHarness(true);
        // A null context fails initialization instead of throwing.
        assertFalse(TapsellExtraPlatforms.initialize(null, "key"));
        assertTrue(TapsellExtraPlatforms.initialize(harness.game, "key"));
        assertEquals("key", Preferences.getInstance().getAppId(harness.game));
        // The test fails whenever the reported version changes.
        assertEquals("3.0.19", TapsellExtraPlatforms.getVersion());
    }

    @Test
    public void cachedAdIsDownloadedShownAndReported() throws Exception {
        GameHarness harness = new GameHarness(true);
        TapsellExtraPlatforms.initialize(harness.game, "key");
        // This request leads to the video being saved as videos/<ad id>.mp4 under the files
        // directory, which the next lines check.
        assertTrue(TapsellExtraPlatforms.requestAd(harness.game, "rewarded-video", true));
        JsonObject found = awaitMessage("notifyAdFound");
        assertEquals(CACHED_AD, found.get("adId").getAsString());
        assertEquals("rewarded-video", found.get("zoneId").getAsString());
        File video = new File(harness.game.getFilesDir(), "videos/" + CACHED_AD + ".mp4");
        assertTrue(video.isFile());
        assertTrue(TapsellExtraPlatforms.isAdReadyToShow(harness.game, "rewarded-video"));

        // With these arguments the player is expected in landscape with the navigation bar hidden;
        // the streamed test's arguments give portrait instead.
        TapsellExtraPlatforms.showAd(harness.game, CACHED_AD, true, true, 2, false);
        // Idling runs the main-thread work that builds the dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(video.getPath(), shadowOf(video(dialog)).getVideoPath());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, harness.game.getRequestedOrientation());
        assertTrue((dialog.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        awaitMessage("notifyAdOpened");
        dialog.onBackPressed();
        assertTrue("back is held until the end", dialog.isShowing());
        // The completion listener is fired by hand, since Robolectric's VideoView plays nothing.
        shadowOf(video(dialog)).getOnCompletionListener().onCompletion(null);
        assertTrue(awaitMessage("notifyAdShowFinished").get("completed").getAsBoolean());
        dialog.onBackPressed();
        // Back after completion closes the dialog, sends notifyAdClosed and restores the
        // unspecified orientation.
        awaitMessage("notifyAdClosed");
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, harness.game.getRequestedOrientation());
        // The zone is no longer ready because closing cleared its cached ad on the main looper,
        // which awaitMessage idled.
        assertFalse(TapsellExtraPlatforms.isAdReadyToShow(harness.game, "rewarded-video"));
        // The status report carries completed as the string "true" in its JSON body.
        assertTrue(harness.awaitRequest("/suggestions/" + CACHED_AD + "/status/").body.contains("\"completed\":\"true\""));
    }

    @Test
    public void streamedAdIsOfferedAgainAndAsksBeforeClosingEarly() throws Exception {
        GameHarness harness = new GameHarness(true);
        TapsellExtraPlatforms.initialize(harness.game, "key");
        TapsellExtraPlatforms.requestAd(harness.game, "interstitial-video", false);
        assertEquals(STREAMED_AD, awaitMessage("notifyAdFound").get("adId").getAsString());
        // No /videos/ request was made, so this ad is streamed rather than downloaded.
        assertNull(harness.request("/videos/"));
        int requests = harness.server.received.size();
        // Clearing lines makes awaitMessage below find the second notifyAdFound, not the first.
        GameHarness.lines.clear();
        TapsellExtraPlatforms.requestAd(harness.game, "interstitial-video", false);
        assertEquals(STREAMED_AD, awaitMessage("notifyAdFound").get("adId").getAsString());
        assertEquals("a valid stored ad needs no server call", requests, harness.server.received.size());

        TapsellExtraPlatforms.showAd(harness.game, STREAMED_AD, false, false, 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, harness.game.getRequestedOrientation());
        // The player gets the server's video URL directly instead of a local file.
        assertEquals(harness.server.baseUrl() + "/videos/coral-chef.mp4", shadowOf(video(dialog)).getVideoPath());
        video(dialog).performClick();
        // Clicking the video starts an ACTION_VIEW intent for the ad's link, read back from the
        // shadow Activity.
        Intent cta = shadowOf(harness.game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, cta.getAction());
        assertEquals("https://play.example.com/coral-chef", cta.getDataString());

        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Back before the end shows an alert, and its positive button confirms closing, after
        // which the ad is reported as not completed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(awaitMessage("notifyAdShowFinished").get("completed").getAsBoolean());
        awaitMessage("notifyAdClosed");

        // Kept so the last check can show that no new dialog appears.
        Dialog latest = ShadowDialog.getLatestDialog();
        TapsellExtraPlatforms.removeCachedAdWithId(STREAMED_AD);
        TapsellExtraPlatforms.showAd(harness.game, STREAMED_AD, false, false, 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a removed ad is not shown", latest, ShadowDialog.getLatestDialog());
    }

    @Test
    public void harmlessMistakesReachTheGame() throws Exception {
        GameHarness harness = new GameHarness(true);
        assertFalse(TapsellExtraPlatforms.requestAd(harness.game, "rewarded-video", true));
        // requestAd before initialize returns false and reports an error that mentions
        // initialization.
        assertTrue(awaitMessage("notifyError").get("error").getAsString().contains("initialized"));
        GameHarness.lines.clear();
        assertFalse(TapsellExtraPlatforms.requestAd(null, "rewarded-video", true));
        assertEquals("Null context", awaitMessage("notifyError").get("error").getAsString());
        assertFalse(TapsellExtraPlatforms.isAdReadyToShow(null, "rewarded-video"));

        TapsellExtraPlatforms.initialize(harness.game, "key");
        GameHarness.lines.clear();
        TapsellExtraPlatforms.requestAd(harness.game, "", true);
        // An empty zone id gives notifyNoAdAvailable with zoneId as JSON null, not an empty
        // string.
        assertTrue(awaitMessage("notifyNoAdAvailable").get("zoneId").isJsonNull());
        GameHarness.lines.clear();
        TapsellExtraPlatforms.requestAd(harness.game, "no-such-zone", true);
        assertEquals("no-such-zone", awaitMessage("notifyNoAdAvailable").get("zoneId").getAsString());

        ConnectivityManager connectivity = (ConnectivityManager) harness.game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, requestAd reports an error for the zone and the server sees no
        // new request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GameHarness.lines.clear();
        int requests = harness.server.received.size();
        TapsellExtraPlatforms.requestAd(harness.game, "rewarded-video", true);
        assertEquals("rewarded-video", awaitMessage("notifyError").get("zoneId").getAsString());
        assertEquals(requests, harness.server.received.size());

        TapsellExtraPlatforms.showAd(harness.game, "unknown-ad", false, false, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown ad id opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
