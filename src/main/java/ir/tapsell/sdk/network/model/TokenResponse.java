/*
 * Gson model of an answer carrying a token; the token is null when its field is missing.
 */
package ir.tapsell.sdk.network.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TokenResponse implements Serializable {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
