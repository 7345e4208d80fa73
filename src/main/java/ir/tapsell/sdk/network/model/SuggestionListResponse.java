/*
 * Gson model of an answer listing suggestions; the list is null when the suggestions field is
 * absent.
 */
package ir.tapsell.sdk.network.model;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.network.model.suggestion.SuggestionItem;

import java.io.Serializable;
import java.util.List;

public class SuggestionListResponse implements Serializable {
    @SerializedName("suggestions")
    private List<SuggestionItem> suggestions;

    public List<SuggestionItem> getSuggestions() {
        return suggestions;
    }
}
