/*
 * A base for Gson-mapped ad suggestions, generic over the creative type, that carries ids, the
 * creative, a validation rule, a tracker and an expiry time. isValid checks the rule against the
 * apps installed on the device through PackageManager. toRequestModel reduces a suggestion to its
 * id and a cache type. Each rule check walks the full installed-app list, so its cost grows with
 * the number of installed apps.
 */
package ir.tapsell.sdk.network.model.suggestion;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.log.ErrorReporter;
import ir.tapsell.sdk.network.requestmodels.SuggestionRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class SuggestionBase<T extends Creative> implements Serializable {
    @SerializedName("suggestionId")
    private UUID suggestionId;
    @SerializedName("callToActionId")
    private UUID callToActionId;
    @SerializedName("creative")
    private T creative;
    @SerializedName("suggestionValidationRule")
    private SuggestionValidationRule validationRule;
    @SerializedName("tracker")
    private SuggestionTracker tracker;
    @SerializedName("expirationTimeInMillis")
    private Long expirationTimeInMillis;


    /**
     * Only the cache type and the suggestion id are copied, and extras start as an empty map; the
     * creative, rule, tracker and expiry are left out.
     */
    public SuggestionRequest toRequestModel(Integer cacheType) {
        SuggestionRequest suggestionRequest = new SuggestionRequest();
        suggestionRequest.setCacheType(cacheType);
        suggestionRequest.setSuggestionId(suggestionId);
        suggestionRequest.setExtras(new HashMap<String, String>());
        return suggestionRequest;
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    /**
     * A missing rule or rule type, and any rule type other than 2 or 3, counts as valid.
     */
    public boolean isValid(Context context) {
        if (validationRule == null || validationRule.getRuleType() == null) {
            return true;
        }
        switch (validationRule.getRuleType()) {
            case 2: {
                // With no package name there is nothing to look up, so rule type 2 passes.
                if (validationRule.getPackageName() == null) {
                    return true;
                }
                // invalid when the application is already installed
                PackageManager pkManager = context.getPackageManager();
                List<ApplicationInfo> packages = pkManager.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo packageInfo : packages) {
                    if (validationRule.getPackageName().equals(packageInfo.packageName)) {
                        return false;
                    }
                }
                return true;
            }
            case 3: {
                //first find out if application is installed
                PackageManager pkManager = context.getPackageManager();
                List<ApplicationInfo> packages = pkManager.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo packageInfo : packages) {
                    if (validationRule.getPackageName().equals(packageInfo.packageName)) {
                        //if it is installed, it stays valid only while its versionCode is below the minimum
                        try {
                            // With no usable minimum version, any installed version makes the
                            // suggestion invalid.
                            if (validationRule.getMinVersionCode() == null || validationRule.getMinVersionCode() == -1) {
                                return false;
                            }
                            PackageInfo installedPkgInfo = pkManager.getPackageInfo(packageInfo.packageName, 0);
                            // Example: with a minimum of 50, installed versionCode 40 stays valid,
                            // while 50 or 60 is invalid.
                            if (installedPkgInfo.versionCode < validationRule.getMinVersionCode()) {
                                return true;
                            }
                            return false;
                        } catch (PackageManager.NameNotFoundException e) {
                            ErrorReporter.report("AppSuggestion", e);
                            return true;
                        }
                    }
                }
                // A package that isn't in the installed list passes rule type 3.
                return true;
            }
            default:
                return true;
        }
    }

    public UUID getCallToActionId() {
        return callToActionId;
    }

    public SuggestionTracker getTracker() {
        return tracker;
    }

    public Long getExpirationTimeInMillis() {
        return expirationTimeInMillis;
    }

    public T getCreative() {
        return creative;
    }
}
