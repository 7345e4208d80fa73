/*
 * Wraps SuggestionRequest entries under the JSON key "suggestions"; the getter hands back the
 * stored list itself, so changes made through it show up in the model.
 */
package ir.tapsell.sdk.network.requestmodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SuggestionRequestModel implements Serializable {
    @SerializedName("suggestions")
    private List<SuggestionRequest> suggestions;

    public List<SuggestionRequest> getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(List<SuggestionRequest> suggestions) {
        this.suggestions = suggestions;
    }
}
