/*
 * Gson model of an ad creative that holds only its video URL, null when absent.
 */
package ir.tapsell.sdk.network.model.suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Creative implements Serializable {
    @SerializedName("videoUrl")
    private String videoUrl;

    public String getVideoUrl() {
        return videoUrl;
    }
}
