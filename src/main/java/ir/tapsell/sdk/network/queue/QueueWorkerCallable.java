package ir.tapsell.sdk.network.queue;

import ir.tapsell.sdk.log.ErrorReporter;
import ir.tapsell.sdk.network.client.HttpClient;
import ir.tapsell.sdk.network.client.HttpResponse;
import ir.tapsell.sdk.network.client.SuggestionApi;

import java.util.concurrent.Callable;

class QueueWorkerCallable implements Callable {
    final QueueWorker worker;

    QueueWorkerCallable(QueueWorker worker) {
        this.worker = worker;
    }

    // Sends the last queued request; drops it when done (or on 500 / -1), otherwise moves it to the front.
    public Boolean processNext() {
        Boolean result = false;
        try {
            // Checked again under the lock because another thread may empty or replace the list in
            // between.
            if (RequestQueue.pendingRequests != null && RequestQueue.pendingRequests.size() > 0) {
                ApiRequest request = null;
                synchronized (RequestQueue.queueLock) {
                    if (RequestQueue.pendingRequests != null && RequestQueue.pendingRequests.size() > 0) {
                        // Takes the last element, so the newest request is sent first.
                        request = RequestQueue.pendingRequests.get(RequestQueue.pendingRequests.size() - 1);
                    }
                }
                if (request != null) {
                    HttpResponse response = SuggestionApi.sendRequest(worker.context, request);
                    // A 401 gets one token refresh and one retry; a second 401 falls through to
                    // the requeue path.
                    if (response != null && response.getStatusCode() != null && response.getStatusCode() == 401) {
                        HttpClient.getInstance().refreshToken(worker.context);
                        response = SuggestionApi.sendRequest(worker.context, request);
                    }

                    // Status 500 and -1 are treated like success and the request is dropped, never
                    // retried; a missing status code is a failure like any other.
                    if (response != null && (response.isSuccessful() || Integer.valueOf(500).equals(response.getStatusCode()) || Integer.valueOf(-1).equals(response.getStatusCode()))) {
                        synchronized (RequestQueue.queueLock) {
                            RequestQueue.pendingRequests.remove(request);
                        }
                        try {
                            worker.queue.saveQueue(worker.context);
                        } catch (Throwable e) {
                            ErrorReporter.report(e);
                        }
                        return true;
                    }

                    // Any other outcome rotates the request to the front, the slot taken last, so
                    // the other requests are tried before it again.
                    synchronized (RequestQueue.queueLock) {
                        RequestQueue.pendingRequests.remove(request);
                        RequestQueue.pendingRequests.add(0, request);
                    }
                    try {
                        worker.queue.saveQueue(worker.context);
                    } catch (Throwable e) {
                        ErrorReporter.report(e);
                    }
                }
                result = false;
            } else {
                // True means the queue was empty; false means there may be more work.
                result = true;
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
            result = false;
        }
        return result;
    }

    @Override
    public Object call() {
        return processNext();
    }
}
