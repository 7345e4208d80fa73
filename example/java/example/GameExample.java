/*
 * Each step waits for a line the SDK has already printed. System.out is wrapped so every
 * println(String) line is also stored in messages. await idles the main looper and scans those
 * lines, so callbacks posted to the main thread run between checks. The ad id comes from the JSON
 * in the found message and is passed back to showAd. After the video's end is simulated, a back
 * press closes the dialog, and the test waits for the close and status lines before stopping the
 * server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.gson.JsonParser;

import adserver.AdServer;
import ir.tapsell.sdk.TapsellExtraPlatforms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: plays the game's part under Robolectric, with a plain Activity for the game's, against
 * the stand-in ad server. It requests a cached ad, shows it to its end and closes it; the SDK's
 * messages to the game and the server's requests are printed as they happen.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * CopyOnWriteArrayList lets lines be added from other threads while await iterates on the test
     * thread; each loop walks a snapshot and cannot hit a ConcurrentModificationException.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();

    @Test
    public void play() throws Exception {
        // Only println(String) is overridden, so text written through print or other println
        // overloads reaches the console but is not seen by await.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                messages.add(line);
            }
        });
        AdServer server = AdServer.start(0, "stubs/ads.json");
        System.setProperty("sdk.api.url", server.baseUrl());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        TapsellExtraPlatforms.initialize(game, "example-app-key");
        TapsellExtraPlatforms.setDebugMode(game, true);
        TapsellExtraPlatforms.setAppUserId(game, "player-42");
        TapsellExtraPlatforms.requestAd(game, "rewarded-video", true);
        String found = await("TapsellManager.notifyAdFound");
        // The found line carries a JSON object starting at its first '{'; only its adId field is
        // used, as the id handed to showAd.
        String adId = JsonParser.parseString(found.substring(found.indexOf('{'))).getAsJsonObject().get("adId").getAsString();

        TapsellExtraPlatforms.showAd(game, adId, true, true, 2, false);
        await("TapsellManager.notifyAdOpened");
        Dialog ad = ShadowDialog.getLatestDialog();
        // The dialog's content frame holds the VideoView as its first child, because showAd calls
        // setContentView with it directly.
        VideoView video = (VideoView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Game: the video plays " + shadowOf(video).getVideoPath());
        // Calling the completion listener directly plays the part of the video reaching its end.
        // Null is passed because showAd's listener never reads its MediaPlayer argument. This sets
        // completed, so the back press that follows dismisses the dialog at once.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ad.onBackPressed();
        await("TapsellManager.notifyAdClosed");
        // This waits for a printed line with this text, so the status report sent from the dismiss
        // listener is answered before the server stops.
        await("/status/ -> 200");
        server.stop();
        System.out.println("Game: done, the server got " + server.received.size() + " requests");
    }

    /**
     * Polls every 50 ms for up to 30 seconds and returns the first stored line containing text,
     * even one printed before the current step. It throws AssertionError on timeout. Idling the
     * main looper on each round lets main-thread callbacks run and print.
     */
    private String await(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : messages) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Nothing said " + text);
    }
}
