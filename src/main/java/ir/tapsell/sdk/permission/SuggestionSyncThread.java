/*
 * Background thread that reports stored suggestions whose tracked app is installed. startIfDue
 * gates runs using the persisted time of the last completed sync and an in-memory time of the last
 * start. run reads the stored suggestions and, for each one with tracker type 1 whose package is
 * installed at or above the required version code, posts the suggestion and call-to-action ids; a
 * successful post removes that entry from AdEventDispatcher. The persisted sync time is written
 * only after the loop finishes without throwing.
 */
package ir.tapsell.sdk.permission;

import android.content.Context;
import android.content.pm.PackageInfo;

import ir.tapsell.sdk.Preferences;
import ir.tapsell.sdk.log.ErrorReporter;
import ir.tapsell.sdk.network.client.SuggestionApi;
import ir.tapsell.sdk.network.client.SuggestionDoneCallStateListener;
import ir.tapsell.sdk.suggestion.Suggestion;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SuggestionSyncThread extends Thread {
    /**
     * Static and in memory, so the five-minute gap holds per process and resets when the process
     * restarts; the initial 0 lets the first call through.
     */
    private static Long lastRunTime = 0L;
    Context context;

    public SuggestionSyncThread(Context context) {
        this.context = context;
    }

    /**
     * Scans the installed packages and stops at the first match, so each suggestion is posted at
     * most once per run. Example: minimum version 5 with installed versionCode 4 gives no post.
     */
    private void postIfInstalled(int minVersionCode, String packageName, String suggestionId, String callToActionId) {
        for (PackageInfo packageInfo : this.context.getPackageManager().getInstalledPackages(0)) {
            if (packageInfo.packageName.equals(packageName) && packageInfo.versionCode >= minVersionCode) {
                postSuggestion(suggestionId, callToActionId);
                break;
            }
        }
    }

    public static synchronized void startIfDue(Context context) {
        Long suggestionSyncTime = Preferences.getInstance().getSuggestionSyncTime(context);
        // Sync at most once a day, and never within five minutes of the last attempt
        if (suggestionSyncTime == null || suggestionSyncTime + 86400000 <= new Date().getTime()) {
            // Example: last sync 25 hours ago but a thread started 2 minutes ago, so this check
            // fails and nothing starts.
            if (lastRunTime + 300000 <= new Date().getTime()) {
                // Set here as well, so a second call before the thread runs starts no other one.
                lastRunTime = new Date().getTime();
                new SuggestionSyncThread(context).start();
            }
        }
    }

    private void postSuggestion(final String suggestionId, String callToActionId) {
        Map<String, String> body = new HashMap<>();
        body.put("suggestionId", suggestionId);
        body.put("callToActionId", callToActionId);
        SuggestionApi.sendTrackerDone(this.context, new SuggestionDoneCallStateListener() {
            @Override
            public void onFailure(Exception exc) {
            }

            @Override
            public void onSuccess() {
                AdEventDispatcher.getInstance().removeEntry(suggestionId);
            }
        }, body);
    }

    @Override
    public void run() {
        super.run();
        try {
            // Reset at the start of the run so the five-minute window counts from when the thread
            // actually runs.
            lastRunTime = new Date().getTime();
            Suggestion[] suggestions = Preferences.getInstance().getSuggestions(this.context);
            if (suggestions == null || suggestions.length == 0) {
                return;
            }
            for (Suggestion suggestion : suggestions) {
                if (suggestion != null && suggestion.getTracker() != null && suggestion.getTracker().getType() != null && suggestion.getSuggestionId() != null && suggestion.getCallToActionId() != null && suggestion.getTracker().getType() == 1) {
                    // Every field used here was null-checked in the condition above, and a null
                    // version code is treated as 0.
                    postIfInstalled(suggestion.getTracker().getVersionCode() == null ? 0 : suggestion.getTracker().getVersionCode(), suggestion.getTracker().getPackageName(), suggestion.getSuggestionId().toString(), suggestion.getCallToActionId().toString());
                }
            }
            // Reached only when the loop completes; an empty or missing list returns early without
            // updating the time, so startIfDue tries again once five minutes have passed.
            Preferences.getInstance().setSuggestionSyncTime(this.context, new Date().getTime());
        } catch (Throwable throwable) {
            ErrorReporter.report(throwable);
        }
    }
}
