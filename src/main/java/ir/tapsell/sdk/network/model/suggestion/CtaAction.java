/*
 * Gson model of a call to action, made of a numeric type and a target string. Integer keeps a
 * missing type as null rather than 0.
 */
package ir.tapsell.sdk.network.model.suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CtaAction implements Serializable {
    @SerializedName("type")
    private Integer type;
    @SerializedName("target")
    private String target;

    public Integer getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }
}
