/*
 * Downloads video files into a cache folder, at most one download per URL at a time, on a pool of
 * four worker threads. A per-URL KeyLock is held from the start of a request until its file is
 * written or the attempt fails. A worker writes to a "Temp" file, renames it to the target on
 * success, throttles its own reads from the bandwidth estimate and CacheSettings, and trims the
 * cache afterwards. With a listener the call returns at once and the result comes through
 * callbacks. Without one it blocks and returns the file.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import ir.tapsell.sdk.log.ErrorReporter;
import ir.tapsell.sdk.network.client.HttpClient;
import ir.tapsell.sdk.utils.NetworkPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class VideoDownloader {

    /**
     * Volatile, so the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile VideoDownloader instance = null;
    /**
     * Binary semaphore guarding singleton creation; an interrupted acquire waits on without
     * interruption, so the permit released is always one it took.
     */
    private static final Semaphore lock = new Semaphore(1);

    KeyLock keyLocks = new KeyLock();
    /**
     * At most four downloads run at once, and further submissions queue in the executor.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);

    private VideoDownloader() {

    }

    /**
     * Double-checked creation: the second null check under the semaphore stops two threads that
     * both saw null from each creating an instance.
     */
    public static VideoDownloader getInstance() {
        if (instance == null) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                ErrorReporter.report(e);
                lock.acquireUninterruptibly();
            }
            if (instance == null) {
                instance = new VideoDownloader();
            }
            lock.release();
        }
        return instance;
    }

    /**
     * Returns the target file, or null on failure or when a listener will receive the result. Null
     * arguments fail at once, before any lock is taken.
     */
    private File download(final Context context, final String urlString, final String outputFileName, final File cacheDir,
                          final boolean onlyFreeNet, final int maxCount, final DownloadListener downloadListener) {
        if (context == null || urlString == null || outputFileName == null || cacheDir == null) {
            if (downloadListener != null)
                downloadListener.onFailure(urlString);
            return null;
        }
        // The per-URL lock keeps two callers from downloading the same URL at once, while other
        // URLs go on; it must be released on every exit path. An interrupted wait fails the call.
        try {
            keyLocks.acquire(urlString);
        } catch (InterruptedException e) {
            ErrorReporter.report(e);
            if (downloadListener != null)
                downloadListener.onFailure(urlString);
            return null;
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        final File target = new File(cacheDir, outputFileName);
        // An existing target is reused without network access. The second clause refetches even an
        // existing file when onlyFreeNet is set on a metered network. The public overload always
        // passes false, so there only a missing file is fetched.
        if (!target.exists() || (onlyFreeNet && NetworkPolicy.isMeteredNetwork(context))) {
            if (!HttpClient.getInstance().isNetworkAvailable(context)) {
                keyLocks.release(urlString);
                if (downloadListener != null)
                    downloadListener.onNoNetwork(urlString);
                return null;
            }
            BandwidthEstimator.getInstance();
            // Data goes to a separate Temp-prefixed file and only becomes the target through the
            // rename after a full read, so the target name never points at a partial download. A
            // leftover temp file from an earlier run is deleted first.
            final File tempFile = new File(cacheDir, "Temp" + outputFileName);
            if (tempFile.isFile()) {
                tempFile.delete();
            }
            Future<File> future = executor.submit(new Callable<File>() {
                public File call() {

                    final int READ_TIMEOUT = 60 * 60 * 1000;
                    final int CONNECT_TIMEOUT = 240 * 1000;
                    final int READ_DELAY = 100;//milliseconds
                    final int BANDWIDTH_SAMPLE_SIZE = 50 * 1024;//50 kB

                    final int MIN_RATE = 10;//%
                    final int MAX_RATE = 100;//%

                    //region Status
                    final int HTTP_RETRY = 3;
                    //endregion

                    int read;
                    int totalRead;
                    int priorRead;
                    long startTime = 0;
                    long waitedTime = 0;
                    long priorTime = 0;
                    //region Connections
                    InputStream input = null;
                    FileOutputStream output = null;
                    URLConnection connection = null;
                    long dataSize;
                    //endregion

                    //region Delay
                    long delay;
                    //endregion
                    for (int i = 0; i < HTTP_RETRY; i++) {
                        try {
                            connection = new URL(urlString).openConnection();
                            connection.setConnectTimeout(CONNECT_TIMEOUT);
                            connection.setReadTimeout(READ_TIMEOUT);
                            connection.setRequestProperty("connection", "close");
                            connection.connect();
                            dataSize = connection.getContentLength();
                            input = connection.getInputStream();
                            output = new FileOutputStream(tempFile);
                            byte buffer[] = new byte[2 * 1024];
                            // Sample counters are reset per attempt so a failed attempt's bytes
                            // are not counted again.
                            priorRead = 0;
                            waitedTime = 0;

                            BandwidthEstimator.getInstance().start();

                            startTime = SystemClock.elapsedRealtime();
                            priorTime = startTime;
                            // The first read happens before the loop. The loop then writes the
                            // current chunk and reads the next, ending when read returns -1.
                            read = input.read(buffer);
                            totalRead = read;
                            while (read >= 0) {
                                // The interruption check runs once per 2 KB chunk, which lets an
                                // interrupted worker stop mid-file.
                                if (Thread.currentThread().isInterrupted()) {
                                    if (input != null) {
                                        try {
                                            input.close();
                                        } catch (Throwable t) {
                                            ErrorReporter.report(t);
                                        }
                                        input = null;
                                    }
                                    if (output != null) {
                                        try {
                                            output.close();
                                        } catch (Throwable t) {
                                            ErrorReporter.report(t);
                                        }
                                        output = null;
                                    }
                                    // A missing listener fails here and is handled as a failed attempt
                                    downloadListener.onFailure(urlString);

                                    return null;
                                } else {
                                    output.write(buffer, 0, read);

                                    read = input.read(buffer);
                                    totalRead += read;
                                    // Once more than 50 KB has arrived since the last sample, the
                                    // estimator gets the bytes, the elapsed time since the sample
                                    // began and the sleep time inside it. A new sample then
                                    // starts.
                                    if ((totalRead - priorRead) > BANDWIDTH_SAMPLE_SIZE) {
                                        BandwidthEstimator.getInstance().record(totalRead - priorRead, SystemClock.elapsedRealtime() - startTime, waitedTime);
                                        waitedTime = 0;
                                        startTime = SystemClock.elapsedRealtime();
                                        priorRead = totalRead;
                                    }
                                    long now = SystemClock.elapsedRealtime();
                                    // Throttling is checked only after more than 100 ms of wall
                                    // time since the last check, so the limit is worked out once
                                    // per window rather than per chunk.
                                    if ((now - priorTime) > READ_DELAY) {
                                        long estimate = BandwidthEstimator.getInstance().getEstimate();
                                        if (estimate > 0) {
                                            Pair<Integer, Long> limit = CacheSettings.getLimit(context);
                                            // A null limit or mode 0 means full speed with no
                                            // sleeping.
                                            if (limit != null && limit.first != null && limit.first != 0) {
                                                long rate = -1;
                                                if (limit.first == 2) {
                                                    rate = limit.second;
                                                } else if (limit.first == 1) {
                                                    // Mode 1 turns the size cap into a percent of the
                                                    // estimate. For example, a cap of 100 with an
                                                    // estimate of 400 gives min(100,400)*100/400 = 25. A
                                                    // cap at or above the estimate gives 100.
                                                    rate = ((limit.second > estimate ? estimate : limit.second) * MAX_RATE) / estimate;
                                                }
                                                // The rate is held to 10..100. Mode 2 already stores
                                                // a clamped percent, and mode 1 can fall below 10
                                                // when the cap is small.
                                                rate = rate < MIN_RATE ? MIN_RATE : rate;
                                                rate = rate > MAX_RATE ? MAX_RATE : rate;
                                                if (rate < MAX_RATE) {
                                                    // The sleep makes reading take rate percent of each
                                                    // window. For example, rate 25 after a 120 ms window
                                                    // sleeps 120*75/25 = 360 ms, so reading fills 120 of
                                                    // 480 ms. Rate 50 sleeps as long as the window.
                                                    delay = ((now - priorTime) * (MAX_RATE - rate)) / rate;
                                                    waitedTime += delay;
                                                    try {
                                                        Thread.sleep(delay);
                                                    } catch (Throwable t) {
                                                        ErrorReporter.report(t);
                                                    }
                                                }
                                            }
                                        }
                                        // Set after the sleep, so the next window measures reading
                                        // time only and not the pause just taken.
                                        priorTime = SystemClock.elapsedRealtime();
                                    }
                                }
                            }
                            try {
                                output.flush();
                                output.close();
                            } catch (Throwable t) {
                                ErrorReporter.report(t);
                            }
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (Throwable t) {
                                    ErrorReporter.report(t);
                                }
                                input = null;
                            }


                            tempFile.renameTo(target);
                            if (downloadListener != null) {
                                // A maxCount of 0 turns trimming off. Trimming runs before the URL
                                // lock is released and before onSuccess is called.
                                if (maxCount != 0) {
                                    CacheCleaner.trimCache(cacheDir, maxCount);
                                }
                                // With a listener the worker releases the URL lock; without one
                                // the caller releases it once the download has ended.
                                keyLocks.release(urlString);
                                downloadListener.onSuccess(urlString, target);
                            }
                            return target;
                        } catch (Throwable t) {
                            ErrorReporter.report(t);
                            try {
                                tempFile.delete();
                            } catch (Throwable ti) {
                                ErrorReporter.report(ti);
                            }
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (Throwable ti) {
                                    ErrorReporter.report(ti);
                                }
                                input = null;
                            }
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (Throwable ti) {
                                    ErrorReporter.report(ti);
                                }
                                output = null;
                            }
                            ErrorReporter.report(t);
                        }
                    }

                    // Reached only after all three attempts have failed.
                    if (downloadListener != null) {
                        keyLocks.release(urlString);
                        downloadListener.onFailure(urlString);
                    }
                    return null;
                }
            });
            // Without a listener the caller's thread blocks until the worker finishes and gets its
            // file or null. The URL lock stays held for that whole time.
            if (downloadListener == null) {
                File result = null;
                try {
                    result = future.get();
                } catch (InterruptedException e) {
                    ErrorReporter.report(e);
                } catch (ExecutionException e) {
                    ErrorReporter.report(e);
                }
                // Released only after the download, so other callers for the same URL wait and
                // then find the file.
                keyLocks.release(urlString);

                // Trimming here runs only after a successful download, since the worker trims only
                // when a listener is present.
                if (result != null && maxCount != 0) {
                    CacheCleaner.trimCache(cacheDir, maxCount);
                }
                return result;
            }

            // With a listener the call returns null at once, and the outcome arrives later through
            // onSuccess or onFailure from the worker thread.
            return null;
        } else {
            // The target already exists and no refetch was needed. The lock is released and
            // success is reported at once, without a network check.
            keyLocks.release(urlString);
            if (downloadListener != null)
                downloadListener.onSuccess(urlString, target);
            return target;
        }
    }

    /**
     * cacheOptions is dereferenced directly, so it must not be null. onlyFreeNet is always false
     * on this path.
     */
    public void download(Context context, String urlString, CacheOptions cacheOptions, String outputFileName, final DownloadListener downloadListener) {
        this.download(context, urlString, outputFileName, cacheOptions.getDirectory(), false, cacheOptions.getMaxCount(), downloadListener);
    }
}
