/*
 * Holds the identifiers and tracker of one suggestion, copied from a network SuggestionItem, for
 * JSON or Java serialization.
 */
package ir.tapsell.sdk.suggestion;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.network.model.suggestion.SuggestionItem;
import ir.tapsell.sdk.network.model.suggestion.SuggestionTracker;

import java.io.Serializable;
import java.util.UUID;

public class Suggestion implements Serializable {

    /**
     * Java serialization also writes the tracker field, so the object it holds must be
     * serializable at runtime.
     */
    @SerializedName("suggestionId")
    private UUID suggestionId;
    @SerializedName("callToActionId")
    private UUID callToActionId;
    @SerializedName("tracker")
    private SuggestionTracker tracker;

    /**
     * A null item gives null. Otherwise the three values are copied as references, not cloned.
     */
    public static Suggestion fromResponse(SuggestionItem item) {

        if (item == null) {
            return null;
        }

        Suggestion instance = new Suggestion();
        instance.suggestionId = item.getSuggestionId();
        instance.callToActionId = item.getCallToActionId();
        instance.tracker = item.getTracker();

        return instance;
    }


    public UUID getCallToActionId() {
        return callToActionId;
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public SuggestionTracker getTracker() {
        return tracker;
    }
}
