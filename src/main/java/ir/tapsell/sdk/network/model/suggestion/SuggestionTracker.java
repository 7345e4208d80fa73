/*
 * Gson model of an install tracker. Boxed fields keep absent values as null, so a missing type or
 * version code differs from 0, and a null type never equals 1.
 */
package ir.tapsell.sdk.network.model.suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Type 1 reports the install of packageName at versionCode or above.
 */
public class SuggestionTracker implements Serializable {
    @SerializedName("type")
    private Integer type;
    @SerializedName("packageName")
    private String packageName;
    @SerializedName("versionCode")
    private Integer versionCode;

    public Integer getType() {
        return type;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getVersionCode() {
        return versionCode;
    }
}
