/*
 * Gson model of a rule tied to a package and a minimum version code, with a numeric ruleType
 * choosing the check. Any field absent in the JSON stays null, not 0.
 */
package ir.tapsell.sdk.network.model.suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SuggestionValidationRule implements Serializable {
    @SerializedName("ruleType")
    private Integer ruleType;
    @SerializedName("packageName")
    private String packageName;
    @SerializedName("minVersionCode")
    private Integer minVersionCode;

    public Integer getRuleType() {
        return ruleType;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getMinVersionCode() {
        return minVersionCode;
    }
}
