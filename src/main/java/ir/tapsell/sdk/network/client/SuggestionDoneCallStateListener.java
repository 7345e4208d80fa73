package ir.tapsell.sdk.network.client;

/**
 * Callback of a tracker-done report, where only success or the failure matters.
 */
public abstract class SuggestionDoneCallStateListener implements Callback<String> {

    public abstract void onSuccess();

    public abstract void onFailure(Exception exception);

    @Override
    public void onSuccess(String response) {
        // The response body is dropped; only the fact of success is passed on.
        onSuccess();
    }

    @Override
    public void onFailure(int statusCode, Throwable throwable) {
        // The status and its cause are folded into one Exception whose message is "Status" and the
        // code.
        onFailure(new Exception("Status " + statusCode, throwable));
    }

    @Override
    public void onFinish() {
    }
}
