package ir.tapsell.sdk.network.queue;

import android.content.Context;

import ir.tapsell.sdk.log.ErrorReporter;

/**
 * Sends the queued requests one at a time on the queue's executor, for the life of the process.
 */
class QueueWorker implements Runnable {
    static final long WAIT_MILLIS = 3000;

    final RequestQueue queue;
    final Context context;

    QueueWorker(RequestQueue queue, Context context) {
        this.queue = queue;
        this.context = context;
    }

    @Override
    public void run() {
        while (true) {
            boolean wait;
            try {
                // get() blocks until the send ends, so this worker never has more than one send
                // running. The next send is queued only after the previous one finishes.
                Object sent = queue.executor.submit(new QueueWorkerCallable(this)).get();
                // A failed send, or nothing left to send, waits before the next try.
                wait = !Boolean.TRUE.equals(sent) || RequestQueue.pendingRequests == null
                        || RequestQueue.pendingRequests.isEmpty();
            } catch (Throwable t) {
                ErrorReporter.report(t);
                wait = true;
            }
            if (wait) {
                try {
                    Thread.sleep(WAIT_MILLIS);
                } catch (InterruptedException e) {
                    // An interrupt during the pause is the only way out of this loop. Throwables
                    // from a send are reported and then retried.
                    return;
                }
            }
        }
    }
}
