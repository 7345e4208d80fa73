/*
 * Robolectric test of the persistent request queue. One request is saved to the queue file as if
 * by an earlier run and a new one is enqueued. Both must stay on file while no server listens,
 * then reach the server once it starts, after which the file must be gone. The second half queues
 * two more requests together and checks the order in which the server receives them.
 */
package ir.tapsell.sdk.network.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import adserver.AdServer;
import ir.tapsell.sdk.GameHarness;
import ir.tapsell.sdk.TapsellExtraPlatforms;
import ir.tapsell.sdk.cache.JsonStore;
import ir.tapsell.sdk.network.client.HttpMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

    private static ApiRequest crashReport(String base, String n) {
        // The map is passed as the JSON body, so the server's recorded body shows which report
        // arrived.
        return new ApiRequest(0, base + "/common/send-crash", null, Collections.singletonMap("n", n), HttpMethod.POST_JSON, true);
    }

    @Test
    public void savedRequestsAreResumedKeptUntilSentAndSentNewestFirst() throws Throwable {
        int port;
        // Opening and closing a socket on port 0 picks a free port with nothing listening on it.
        // Sends to it fail until AdServer is started on that port later.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        String base = "http://127.0.0.1:" + port;
        System.setProperty("sdk.api.url", base);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Written into the queue's own file before initialize, so the SDK finds it as a request
        // left by an earlier run.
        File saved = new File(game.getDir("Requests", Context.MODE_PRIVATE), "QueuedRequests.sr");
        JsonStore.writeList(game, saved, Collections.singletonList(crashReport(base, "earlier run")));

        TapsellExtraPlatforms.initialize(game, "key");
        RequestQueue.getInstance(game).enqueueRequest(game, crashReport(base, "newest"));
        // Waits half a second past the worker's wait time. Both requests must still be on file
        // afterwards.
        Thread.sleep(QueueWorker.WAIT_MILLIS + 500);
        assertEquals("kept while the server is away", 2, JsonStore.readArray(game, saved, ApiRequest[].class).length);

        AdServer server = AdServer.start(port, "stubs/ads.json");
        // Once both saved requests are delivered, the queue file is expected to be deleted.
        GameHarness.await(() -> server.received.size() == 2 && !saved.exists());
        assertTrue(server.received.stream().anyMatch(r -> r.body.contains("earlier run")));
        assertTrue(server.received.stream().anyMatch(r -> r.body.contains("newest")));

        // A refused request goes behind the others instead of being taken again at once.
        synchronized (RequestQueue.queueLock) {
            // Both are added while holding queueLock, so any queue code synchronized on that lock
            // sees them arrive together.
            RequestQueue.getInstance(game).enqueueRequest(game, crashReport(base, "after"));
            RequestQueue.getInstance(game).enqueueRequest(game, new ApiRequest(0, base + "/refused", null, "{}", HttpMethod.POST_JSON, true));
        }
        GameHarness.await(() -> server.received.size() >= 4);
        // Index 2 is the newest request, /refused, which AdServer answers with 404. The earlier
        // report coming next at index 3 shows the refused request was not retried straight away.
        assertEquals("/refused", server.received.get(2).path);
        assertTrue(server.received.get(3).body.contains("after"));
    }
}
