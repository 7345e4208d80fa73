/*
 * Holds a suggestion API answer mapped by Gson and works on its suggestion list: it converts the
 * list to a request model, checks each item's validity on the device, removes invalid items in
 * place and shuffles the list. getSuggestions hands out the same list object, so removal and
 * shuffling change what earlier callers hold.
 */
package ir.tapsell.sdk.network.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.network.model.suggestion.SuggestionItem;
import ir.tapsell.sdk.network.requestmodels.SuggestionRequest;
import ir.tapsell.sdk.network.requestmodels.SuggestionRequestModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class SuggestionResponse implements Serializable {
    @SerializedName("suggestions")
    private List<SuggestionItem> suggestions;
    @SerializedName("selectDirectAdRandomly")
    private Boolean selectDirectAdRandomly;
    @SerializedName("serverSuggestedCacheType")
    private Integer serverSuggestedCacheType;

    @SerializedName("tapsellUserId")
    private UUID tapsellUserId;


    /**
     * Always returns a model with a non-null list, empty when there are no suggestions; every item
     * is given the same cacheType.
     */
    public SuggestionRequestModel toRequestModel(Integer cacheType) {
        SuggestionRequestModel result = new SuggestionRequestModel();
        result.setSuggestions(new ArrayList<SuggestionRequest>());
        if (suggestions != null && suggestions.size() > 0) {
            for (SuggestionItem suggestionItem : suggestions) {
                result.getSuggestions().add(suggestionItem.toRequestModel(cacheType));
            }
        }
        return result;
    }

    /**
     * Leaves the list unchanged and skips null entries; the ids come back in list order.
     */
    public List<UUID> getInvalidSuggestionIds(Context context) {
        List<UUID> invalidSuggestions = new ArrayList<>();
        if (suggestions != null && suggestions.size() > 0) {
            for (SuggestionItem suggestion : suggestions) {
                if (suggestion != null && !suggestion.isValid(context)) {
                    invalidSuggestions.add(suggestion.getSuggestionId());
                }
            }
        }
        return invalidSuggestions;
    }

    public void shuffleSuggestions() {
        // Seeding with the current time in milliseconds makes the resulting order depend on when
        // the method is called.
        Collections.shuffle(suggestions, new Random(new Date().getTime()));
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<SuggestionItem> getSuggestions() {
        return suggestions;
    }

    public List<SuggestionItem> removeInvalidSuggestions(Context context) {
        // Removal goes through the iterator so the list can shrink while it is walked. Kept items
        // keep their order, and the removed ones are returned in the order they appeared.
        List<SuggestionItem> invalidSuggestions = new ArrayList<>();
        if (suggestions != null && suggestions.size() > 0) {
            Iterator<SuggestionItem> iterator = suggestions.iterator();
            while (iterator.hasNext()) {
                SuggestionItem suggestion = iterator.next();
                if (!suggestion.isValid(context)) {
                    invalidSuggestions.add(suggestion);
                    iterator.remove();
                }
            }
        }
        return invalidSuggestions;
    }

    public Boolean getSelectDirectAdRandomly() {
        return selectDirectAdRandomly;
    }


    public Integer getServerSuggestedCacheType() {
        return serverSuggestedCacheType;
    }

    public UUID getTapsellUserId() {
        return tapsellUserId;
    }
}
