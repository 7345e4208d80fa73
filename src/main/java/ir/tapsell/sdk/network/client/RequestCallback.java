/*
 * Merges the suggestions in an answer into the array stored in Preferences. Entries already stored
 * stay in front, and a new entry is added only when no entry in the merged list has its id. A
 * failure is only logged with the request's URL.
 */
package ir.tapsell.sdk.network.client;

import android.content.Context;

import ir.tapsell.sdk.Preferences;
import ir.tapsell.sdk.log.Logger;
import ir.tapsell.sdk.network.model.SuggestionListResponse;
import ir.tapsell.sdk.network.model.suggestion.SuggestionItem;
import ir.tapsell.sdk.network.queue.ApiRequest;
import ir.tapsell.sdk.suggestion.Suggestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the suggestions that a queued request's answer names, so their install trackers can be
 * synced later.
 */
class RequestCallback implements Callback<SuggestionListResponse> {
    final Context context;
    final ApiRequest request;

    RequestCallback(Context context, ApiRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void onSuccess(SuggestionListResponse response) {
        // A null answer or a missing list leaves the stored suggestions untouched.
        if (response == null || response.getSuggestions() == null) {
            return;
        }
        Suggestion[] stored = Preferences.getInstance().getSuggestions(context);
        List<Suggestion> suggestions = new ArrayList<>();
        if (stored != null) {
            suggestions.addAll(Arrays.asList(stored));
        }
        for (SuggestionItem item : response.getSuggestions()) {
            // Items that fromResponse turns into null are skipped.
            Suggestion suggestion = Suggestion.fromResponse(item);
            // Duplicates are checked against the growing list, so repeats inside one answer are
            // also dropped. For example, stored ids 1 and 2 merged with an answer of 2, 3 and 3
            // give 1, 2, 3.
            if (suggestion != null && !contains(suggestions, suggestion)) {
                suggestions.add(suggestion);
            }
        }
        // The whole merged array is written back in a single write.
        Preferences.getInstance().setSuggestions(context, suggestions.toArray(new Suggestion[0]));
    }

    private static boolean contains(List<Suggestion> suggestions, Suggestion suggestion) {
        for (Suggestion s : suggestions) {
            // Entries whose id is null never match, so a new suggestion with a null id is always
            // added.
            if (s != null && s.getSuggestionId() != null && s.getSuggestionId().equals(suggestion.getSuggestionId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFailure(int statusCode, Throwable throwable) {
        Logger.logError("Request to " + request.getUrl() + " failed with status " + statusCode);
    }

    @Override
    public void onFinish() {
    }
}
