/*
 * Exercises the video downloader, the cache trimmer and the JSON store against the harness server
 * and the Activity's files directory. Download outcomes reach a shared listener that turns each
 * callback into a string in a blocking queue, so a test takes them in order and waits until each
 * one arrives. Other tests check per-URL locking, the slowdown from a bandwidth cap and trimming
 * to the newest files.
 */
package ir.tapsell.sdk.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ir.tapsell.sdk.GameHarness;
import ir.tapsell.sdk.TapsellExtraPlatforms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Callbacks may come on downloader threads, so a blocking queue lets the test thread wait on
     * them with take or poll.
     */
    private final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onSuccess(String url, File file) {
            // Only the file name is recorded, so assertions ignore the directory.
            outcomes.add("success " + file.getName());
        }

        @Override
        public void onFailure(String url) {
            outcomes.add("failure");
        }

        @Override
        public void onNoNetwork(String url) {
            outcomes.add("no network");
        }
    };

    private static long videoRequests(GameHarness harness) {
        return harness.server.received.stream().filter(r -> r.path.startsWith("/videos/")).count();
    }

    @Test
    public void videoIsDownloadedOnceUnderItsName() throws Exception {
        GameHarness harness = new GameHarness(true);
        CacheOptions options = CacheOptionsFactory.create(harness.game);
        String url = harness.server.baseUrl() + "/videos/a.mp4";
        VideoDownloader.getInstance().download(harness.game, url, options, "a.mp4", listener);
        assertEquals("success a.mp4", outcomes.take());
        // Each video path on the harness server is expected to serve 256 KiB, 262144 bytes.
        assertEquals(256 * 1024, new File(options.getDirectory(), "a.mp4").length());
        // Asking again for a file already on disk still reports success, and the server count
        // stays at one.
        VideoDownloader.getInstance().download(harness.game, url, options, "a.mp4", listener);
        assertEquals("success a.mp4", outcomes.take());
        assertEquals(1, videoRequests(harness));

        // A null listener is accepted; the listing taken straight after already holds b.mp4, so
        // this call finishes the download before it returns.
        VideoDownloader.getInstance().download(harness.game, harness.server.baseUrl() + "/videos/b.mp4", options, "b.mp4", null);
        assertEquals("[a.mp4, b.mp4]", sorted(options.getDirectory()));
    }

    @Test
    public void aBusyUrlWaitsWhileOtherUrlsGoOn() throws Exception {
        GameHarness harness = new GameHarness(true);
        CacheOptions options = CacheOptionsFactory.create(harness.game);
        String url = harness.server.baseUrl() + "/videos/e.mp4";
        Thread second = new Thread(() -> VideoDownloader.getInstance().download(harness.game, url, options, "e.mp4", null));
        second.start();
        // Two threads ask for the same URL at once, yet the server sees one request, so only one
        // of them downloads.
        VideoDownloader.getInstance().download(harness.game, url, options, "e.mp4", null);
        second.join();
        assertEquals(1, videoRequests(harness));
        assertEquals(256 * 1024, new File(options.getDirectory(), "e.mp4").length());

        // Holding the URL's lock from the test makes the next download for it block.
        VideoDownloader.getInstance().keyLocks.acquire(url);
        Thread waiting = new Thread(() -> VideoDownloader.getInstance().download(harness.game, url, options, "e.mp4", listener));
        waiting.start();
        // Waits until that thread is parked on the lock, so the f.mp4 download surely starts while
        // e.mp4 is blocked.
        while (waiting.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        new Thread(() -> VideoDownloader.getInstance().download(harness.game, harness.server.baseUrl() + "/videos/f.mp4", options, "f.mp4", listener)).start();
        // f.mp4 finishes within 20 seconds while e.mp4 is held, so locks are per URL, not global.
        assertEquals("success f.mp4", outcomes.poll(20, TimeUnit.SECONDS));
        VideoDownloader.getInstance().keyLocks.release(url);
        // Releasing the lock lets the waiting download finish.
        assertEquals("success e.mp4", outcomes.take());
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        GameHarness harness = new GameHarness(true);
        CacheOptions options = CacheOptionsFactory.create(harness.game);
        // A missing path fails and leaves the directory empty, with no partial file.
        VideoDownloader.getInstance().download(harness.game, harness.server.baseUrl() + "/missing.mp4", options, "m.mp4", listener);
        assertEquals("failure", outcomes.take());
        assertEquals("[]", sorted(options.getDirectory()));
        // A null URL is reported as a failure, not thrown.
        VideoDownloader.getInstance().download(harness.game, null, options, "m.mp4", listener);
        assertEquals("failure", outcomes.take());
    }

    @Test
    public void capSlowsTheDownload() throws Exception {
        GameHarness harness = new GameHarness(true);
        CacheOptions options = CacheOptionsFactory.create(harness.game);
        // Robolectric's clock stands still unless moved; this moves it faster than real time.
        Thread clock = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(5);
                    // Each 5 ms real sleep moves the clock 20 ms, four times real time.
                    ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                }
            } catch (InterruptedException e) {
                // stopped
            }
        });
        clock.start();
        try {
            // The same download runs once with a cap of 1 and once with no cap, and the capped run
            // must take over 600 ms longer.
            TapsellExtraPlatforms.setMaxAllowedBandwidthUsage(harness.game, 1);
            long start = System.currentTimeMillis();
            VideoDownloader.getInstance().download(harness.game, harness.server.baseUrl() + "/videos/c.mp4", options, "c.mp4", null);
            long capped = System.currentTimeMillis() - start;
            TapsellExtraPlatforms.clearBandwidthUsageConstrains(harness.game);
            start = System.currentTimeMillis();
            VideoDownloader.getInstance().download(harness.game, harness.server.baseUrl() + "/videos/d.mp4", options, "d.mp4", null);
            long free = System.currentTimeMillis() - start;
            assertTrue(free + " ms free, " + capped + " ms capped", capped > free + 600);
        } finally {
            // Interrupting ends the clock loop through the InterruptedException from sleep.
            clock.interrupt();
        }
    }

    @Test
    public void trimCacheKeepsTheNewest() throws Exception {
        File dir = new File(new GameHarness(true).game.getFilesDir(), "videos");
        dir.mkdirs();
        for (int i = 0; i < 12; i++) {
            File file = new File(dir, "v" + (char) ('a' + i));
            file.createNewFile();
            // The names run from newest to oldest.
            file.setLastModified(1_000_000_000L - i * 1000L);
        }
        // With 12 files and a limit of 10, the two oldest by modification time, vk and vl, are
        // deleted.
        CacheCleaner.trimCache(dir, 10);
        assertEquals("[va, vb, vc, vd, ve, vf, vg, vh, vi, vj]", sorted(dir));
    }

    @Test
    public void jsonStoreWritesAndReadsALine() throws Throwable {
        GameHarness harness = new GameHarness(true);
        File file = new File(harness.game.getFilesDir(), "store/list.json");
        JsonStore.writeList(harness.game, file, Arrays.asList("one", "two"));
        // The list written as JSON reads back in order as a String array.
        assertArrayEquals(new String[]{"one", "two"}, JsonStore.readArray(harness.game, file, String[].class));
        // A missing file reads as null instead of throwing.
        assertNull(JsonStore.readArray(harness.game, new File(file.getParent(), "none.json"), String[].class));
        try {
            JsonStore.readArray(null, file, String[].class);
            fail();
        } catch (Throwable expected) {
            // The null context must throw something other than fail's AssertionError, so fail
            // itself cannot pass the test.
            assertFalse(expected instanceof AssertionError);
        }
    }

    private static String sorted(File dir) {
        // Sorting makes the result independent of File.list order, which is unspecified.
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.toString(names);
    }
}
