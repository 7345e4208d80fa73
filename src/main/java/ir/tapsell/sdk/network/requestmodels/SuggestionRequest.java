/*
 * Gson-serialized suggestion entry: each setter stores its value as given, and the SerializedName
 * annotations fix the JSON keys, so renaming a field leaves the wire format unchanged.
 */
package ir.tapsell.sdk.network.requestmodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

public class SuggestionRequest implements Serializable {
    @SerializedName("suggestionId")
    private UUID suggestionId;
    @SerializedName("cacheType")
    private Integer cacheType;
    @SerializedName("extras")
    private Map<String, String> extras;

    public void setSuggestionId(UUID suggestionId) {
        this.suggestionId = suggestionId;
    }

    public void setCacheType(Integer cacheType) {
        this.cacheType = cacheType;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }
}
