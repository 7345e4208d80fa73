/*
 * Each test builds a harness, which clears the shared capture list and the dispatcher's zone
 * cache, starts a server from stubs/ads.json, points the SDK at it through the sdk.api.url system
 * property and creates a Robolectric Activity. Tests then poll with await, reading either the
 * captured stdout lines, such as the UnitySendMessage ones, or the requests the server recorded.
 */
package ir.tapsell.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import adserver.AdServer;
import ir.tapsell.sdk.permission.AdEventDispatcher;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the stand-in ad server with the SDK pointed at it, a game Activity, and the lines
 * printed for the messages the SDK sends the game.
 */
public class GameHarness {
    public static final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Stdout is replaced only by the first harness; later ones reuse the same capture and just
     * clear lines.
     */
    private static boolean capturing = false;

    public final AdServer server;
    public final Activity game;

    public GameHarness(boolean permission) throws IOException {
        if (!capturing) {
            capturing = true;
            // Only println(String) is captured, so text written through other print overloads
            // never reaches lines.
            System.setOut(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    super.println(line);
                    lines.add(line);
                }
            });
        }
        lines.clear();
        AdEventDispatcher.getInstance().cacheMap.clear();
        server = AdServer.start(0, "stubs/ads.json");
        System.setProperty("sdk.api.url", server.baseUrl());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        if (permission) {
            shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
    }

    /**
     * Idles the main looper until the check holds, for at most 20 seconds.
     */
    public static <T> T await(Callable<T> check) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = check.call();
            // Any non-null result other than Boolean.FALSE ends the wait, so a check may return a
            // found object or a plain true.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }

    /**
     * @return the JSON of the first message to the game with this method name
     */
    public static JsonObject awaitMessage(final String method) throws Exception {
        String line = await(() -> message(method));
        // A line reads "UnitySendMessage TapsellManager.<method> " followed by the JSON, which
        // starts at the first brace.
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    public static String message(String method) {
        for (String line : lines) {
            if (line.startsWith("UnitySendMessage TapsellManager." + method + " ")) {
                return line;
            }
        }
        return null;
    }

    public AdServer.Received awaitRequest(final String path) throws Exception {
        return await(() -> request(path));
    }

    public AdServer.Received request(String path) {
        for (AdServer.Received received : server.received) {
            // Returns the earliest recorded request whose path starts with the given text, so
            // "/videos/" matches any video download.
            if (received.path.startsWith(path)) {
                return received;
            }
        }
        return null;
    }
}
