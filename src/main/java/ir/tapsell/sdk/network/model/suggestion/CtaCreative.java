/*
 * A Gson-mapped call-to-action creative that adds a target URL, a CTA type, an action, skip-start
 * data and vibration patterns to Creative, and decides whether that data is complete enough to
 * use.
 */
package ir.tapsell.sdk.network.model.suggestion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CtaCreative extends Creative implements Serializable {

    @SerializedName("ctaUrl")
    private String ctaUrl;
    @SerializedName("ctaType")
    private Integer ctaType;
    @SerializedName("action")
    private CtaAction action;
    @SerializedName("skipStartPercentage")
    private SkipStartPercentage skipStartPercentage;
    @SerializedName("vibrationPatterns")
    private List<VibrationPattern> vibrationPatterns;


    public CtaAction getAction() {
        return action;
    }

    public SkipStartPercentage getSkipStartPercentage() {
        return skipStartPercentage;
    }

    public String getCtaUrl() {
        return ctaUrl;
    }

    public Integer getCtaType() {
        return ctaType;
    }

    /**
     * A missing or unknown ctaType is invalid. Types 1 and 3 need a URL plus an action whose type
     * is 1 and whose target is set; type 2 needs only the URL. Example: type 2 with a URL and no
     * action passes, while type 1 with the same data fails.
     */
    public boolean isCtaValid() {
        if (ctaType == null)
            return false;
        else {
            if (ctaType == 3 ||
                    ctaType == 1) {
                return action != null && ctaUrl != null
                        && action.getType() != null && action.getType() == 1 && action.getTarget() != null;
            } else if (ctaType == 2) {
                return ctaUrl != null;
            } else {
                return false;
            }
        }
    }

    public List<VibrationPattern> getVibrationPatterns() {
        return vibrationPatterns;
    }
}
