/*
 * Holds the process-wide list of pending API requests, stores it as JSON in a private app
 * directory, and lazily creates one instance that loads that file and starts a background
 * QueueWorker thread. enqueueRequest appends a request, rewrites the file and makes sure the
 * worker is running. QueueWorkerCallable reads the same static list under queueLock, sending the
 * last entry and then removing it or moving it to the front.
 */
package ir.tapsell.sdk.network.queue;

import android.content.Context;

import ir.tapsell.sdk.cache.JsonStore;
import ir.tapsell.sdk.log.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class RequestQueue {
    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed instance
     * published by another thread.
     */
    private static volatile RequestQueue instance = null;
    /**
     * One permit, so only one thread at a time can run the second null check and the construction.
     */
    private static final Semaphore instanceSemaphore = new Semaphore(1);
    /**
     * Guards changes to pendingRequests here and in QueueWorkerCallable, which takes from and
     * reorders the same list.
     */
    final static Object queueLock = new Object();
    /**
     * Set before the thread starts, so later startWorker calls on this instance skip creating
     * another worker.
     */
    boolean workerStarted = false;
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null until loadQueue runs; afterwards it is always a synchronized list.
     */
    static List<ApiRequest> pendingRequests;
    private static File queueFile = null;

    private RequestQueue(Context context) {
        // restore the queue from file and start the worker that pushes next requests

        loadQueue(context);
        startWorker(context);
    }

    /**
     * Double-checked creation; an interrupted acquire waits on without interruption, so the permit
     * released is always one it took.
     */
    public static RequestQueue getInstance(Context context) {
        if (instance == null) {
            try {
                instanceSemaphore.acquire();
            } catch (InterruptedException e) {
                ErrorReporter.report(e);
                instanceSemaphore.acquireUninterruptibly();
            }
            if (instance == null) {
                instance = new RequestQueue(context);
            }
            instanceSemaphore.release();
        }

        return instance;
    }


    private static File getQueueFile(Context context) {
        File folder = context.getDir("Requests", Context.MODE_PRIVATE);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        return new File(folder, "QueuedRequests.sr");
    }

    final synchronized void saveQueue(Context context) throws Throwable {
        if (queueFile == null) {
            queueFile = getQueueFile(context);
        }
        synchronized (queueLock) {
            if (pendingRequests == null) {
                pendingRequests = Collections.synchronizedList(new ArrayList<ApiRequest>());
            }

            // An empty queue removes the file instead of writing an empty list, so the next load
            // finds no file and starts empty.
            if (pendingRequests.size() == 0) {
                queueFile.delete();
            } else {
                JsonStore.writeList(context, queueFile, pendingRequests);
            }
        }
    }

    private void startWorker(Context context) {
        if (pendingRequests == null) {
            loadQueue(context);
        }
        if (!workerStarted) {
            workerStarted = true;

            Thread worker = new Thread(new QueueWorker(this, context));
            worker.start();
        }
    }

    public void enqueueRequest(Context context, ApiRequest request) {
        if (request != null && context != null) {
            try {
                synchronized (queueLock) {
                    if (pendingRequests == null) {
                        try {
                            loadQueue(context);
                        } catch (Throwable e) {
                            // loadQueue already swallows read errors, so this fallback only covers
                            // failures such as locating the queue file.
                            pendingRequests = Collections.synchronizedList(new ArrayList<ApiRequest>());
                            ErrorReporter.report(e);
                        }
                    }
                }

                synchronized (queueLock) {
                    pendingRequests.add(request);
                }
                try {
                    saveQueue(context);
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                }
            } catch (Throwable e) {
                ErrorReporter.report(e);
            }
        }

        // Runs even when the request was rejected, so a call with a valid context still starts a
        // worker that has not been started.
        startWorker(context);
    }


    public synchronized void loadQueue(Context context) {
        if (queueFile == null) {
            queueFile = getQueueFile(context);
        }
        if (queueFile.getParentFile() != null && !queueFile.getParentFile().exists()) {
            queueFile.getParentFile().mkdirs();
        }

        ApiRequest[] array = null;
        try {
            array = JsonStore.readArray(context, queueFile, ApiRequest[].class);
        } catch (Throwable e) {
            // missing or unreadable file: start with an empty queue
        }

        // The list is always replaced, so after a load it matches the file exactly.
        pendingRequests = Collections.synchronizedList(new ArrayList<ApiRequest>());

        if (array != null) {
            // File order is kept; since the worker sends from the end, the last saved request is
            // tried first.
            for (int i = 0; i < array.length; i++) {
                pendingRequests.add(array[i]);
            }
        }

    }
}
