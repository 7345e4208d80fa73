/*
 * Robolectric tests of an ad request that needs the phone-state permission when the game has not
 * granted it. A denial must reach the game as exactly one error, and a grant in the dialog must
 * let the ad request go on. With auto handling on, a lasting refusal must open the app's settings
 * screen without any error. Errors are counted from the lines GameHarness captured for messages
 * sent to the game.
 */
package ir.tapsell.sdk.permission;

import static ir.tapsell.sdk.GameHarness.awaitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import ir.tapsell.sdk.GameHarness;
import ir.tapsell.sdk.TapsellExtraPlatforms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private static final String[] PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};

    private static PermissionDialog askForAd(GameHarness harness) {
        TapsellExtraPlatforms.initialize(harness.game, "key");
        // Idling the main looper runs the work the request posted to the main thread, such as
        // adding the dialog fragment, before the lookup by tag.
        TapsellExtraPlatforms.requestAd(harness.game, "rewarded-video", true);
        shadowOf(Looper.getMainLooper()).idle();
        return (PermissionDialog) harness.game.getFragmentManager().findFragmentByTag("PermissionDialog");
    }

    private static long errors() {
        // Counts captured lines containing ".notifyError ", the method name with the space that
        // UnityPlayer.UnitySendMessage prints between method and message.
        return GameHarness.lines.stream().filter(line -> line.contains(".notifyError ")).count();
    }

    @Test
    public void deniedReachesTheGameOnce() throws Exception {
        GameHarness harness = new GameHarness(false);
        PermissionDialog dialog = askForAd(harness);
        // Request code 123 and result -1 (PackageManager.PERMISSION_DENIED) imitate the system's
        // answer to the dialog.
        dialog.onRequestPermissionsResult(123, PHONE_STATE, new int[]{-1});
        assertEquals("rewarded-video", awaitMessage("notifyError").get("zoneId").getAsString());
        // A second denial delivered straight to the callbacks must not produce a second error. No
        // suggestions request may reach the server either.
        PermissionCallbacks.getInstance().onDenied(16);
        assertEquals(1, errors());
        assertNull(harness.request("/suggestions/"));
    }

    @Test
    public void grantedInTheDialogSendsTheAdRequest() throws Exception {
        GameHarness harness = new GameHarness(false);
        PermissionDialog dialog = askForAd(harness);
        // The permission is granted in Robolectric before the result arrives, so any later
        // permission check agrees with the 0 (PERMISSION_GRANTED) result.
        shadowOf(harness.game.getApplication()).grantPermissions(PHONE_STATE);
        dialog.onRequestPermissionsResult(123, PHONE_STATE, new int[]{0});
        awaitMessage("notifyAdFound");
        assertEquals(0, errors());
    }

    @Test
    public void refusedForGoodWithAutoHandlingOpensTheAppSettings() throws Exception {
        GameHarness harness = new GameHarness(false);
        TapsellExtraPlatforms.setAutoHandlePermissions(harness.game, true);
        PermissionDialog dialog = askForAd(harness);
        dialog.onRequestPermissionsResult(123, PHONE_STATE, new int[]{-1});
        // Clicking the positive button of the latest alert dialog accepts going to the settings.
        // Idling afterwards lets the started activity be recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(harness.game).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The settings intent must name the game's own package as a package: URI, and the refusal
        // must produce no error.
        assertEquals("package:com.ixtatia.battlefishtd", settings.getDataString());
        assertEquals(0, errors());
    }
}
