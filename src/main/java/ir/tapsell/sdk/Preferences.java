/*
 * Keeps each SDK setting under its own key in one private SharedPreferences file, through a
 * singleton that remembers the last non-null application context. Every accessor passes its
 * context to prefs, which updates the remembered context and then opens the file. Until any
 * non-null context has been given, reads return null, false or the caller's default, and writes
 * are dropped without error. Ints are stored as longs and suggestions as a Gson JSON array. Writes
 * use apply, so a later read sees them at once while the disk write happens in the background.
 */
package ir.tapsell.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import ir.tapsell.sdk.cache.JsonStore;
import ir.tapsell.sdk.suggestion.Suggestion;

/**
 * The SDK's settings, kept in the app's SharedPreferences. A null context reads and writes through
 * the application context kept from an earlier call.
 */
public class Preferences {
    private static final String FILE_NAME = "tapsell_preferences";
    private static final String APP_ID = "app_id";
    private static final String APP_USER_ID = "app_user_id";
    private static final String DEBUG_MODE = "debug_mode";
    private static final String AUTO_HANDLE_PERMISSIONS = "auto_handle_permissions";
    private static final String CACHE_MODE = "cache_mode";
    private static final String MAX_SIZE = "max_size";
    private static final String PERCENT = "percent";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String TAPSELL_USER_ID = "tapsell_user_id";
    private static final String SUGGESTION_SYNC_TIME = "suggestion_sync_time";
    private static final String SUGGESTIONS = "suggestions";

    /**
     * The one shared instance, created eagerly; appContext in it is shared by every caller in the
     * process.
     */
    private static final Preferences instance = new Preferences();
    private Context appContext;

    public static Preferences getInstance() {
        return instance;
    }

    /**
     * Keeps the application context instead of the given one, so a passed Activity is not held
     * after it ends; null leaves the earlier context in place.
     */
    public void setContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Returns null only while no non-null context has ever been seen.
     */
    private SharedPreferences prefs(Context context) {
        setContext(context);
        return appContext == null ? null : appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private String getString(Context context, String key) {
        SharedPreferences prefs = prefs(context);
        return prefs == null ? null : prefs.getString(key, null);
    }

    private void putString(Context context, String key, String value) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    private long getLong(Context context, String key, long defaultValue) {
        SharedPreferences prefs = prefs(context);
        return prefs == null ? defaultValue : prefs.getLong(key, defaultValue);
    }

    private void putLong(Context context, String key, long value) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    public String getAppId(Context context) {
        return getString(context, APP_ID);
    }

    public void setAppId(Context context, String appId) {
        putString(context, APP_ID, appId);
    }

    public String getAppUserId(Context context) {
        return getString(context, APP_USER_ID);
    }

    public void setAppUserId(Context context, String appUserId) {
        putString(context, APP_USER_ID, appUserId);
    }

    /**
     * Without a context this is false, the same as the stored default.
     */
    public boolean isDebugMode(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs != null && prefs.getBoolean(DEBUG_MODE, false);
    }

    public void setDebugMode(Context context, boolean debugMode) {
        SharedPreferences prefs = prefs(context);
        if (prefs != null) {
            prefs.edit().putBoolean(DEBUG_MODE, debugMode).apply();
        }
    }

    /**
     * @return 1 when permissions are handled automatically, 0 when not
     */
    public int getAutoHandlePermissions(Context context) {
        // Int settings are written with putLong, so they must be read with getLong and narrowed.
        // Reading the same key with getInt would throw ClassCastException.
        return (int) getLong(context, AUTO_HANDLE_PERMISSIONS, 0);
    }

    public void setAutoHandlePermissions(Context context, int autoHandle) {
        putLong(context, AUTO_HANDLE_PERMISSIONS, autoHandle);
    }

    /**
     * defaultMode comes back both when the key was never written and when no context is known yet.
     */
    public int getCacheMode(Context context, int defaultMode) {
        return (int) getLong(context, CACHE_MODE, defaultMode);
    }

    public void setCacheMode(Context context, int mode) {
        putLong(context, CACHE_MODE, mode);
    }

    public long getMaxSize(Context context, long defaultSize) {
        return getLong(context, MAX_SIZE, defaultSize);
    }

    public void setMaxSize(Context context, long size) {
        putLong(context, MAX_SIZE, size);
    }

    public long getPercent(Context context, long defaultPercent) {
        return getLong(context, PERCENT, defaultPercent);
    }

    public void setPercent(Context context, long percent) {
        putLong(context, PERCENT, percent);
    }

    public String getAccessToken(Context context) {
        return getString(context, ACCESS_TOKEN);
    }

    public void saveToken(Context context, String token) {
        putString(context, ACCESS_TOKEN, token);
    }

    public String getTapsellUserId(Context context) {
        return getString(context, TAPSELL_USER_ID);
    }

    public void setTapsellUserId(Context context, String tapsellUserId) {
        putString(context, TAPSELL_USER_ID, tapsellUserId);
    }

    /**
     * @return when the install trackers were last synced, or null if never
     */
    public Long getSuggestionSyncTime(Context context) {
        // -1 stands for "never synced", so a stored time of -1 also reads back as null.
        long time = getLong(context, SUGGESTION_SYNC_TIME, -1);
        return time == -1 ? null : time;
    }

    public void setSuggestionSyncTime(Context context, Long time) {
        // The Long is unboxed for putLong, so time must not be null.
        putLong(context, SUGGESTION_SYNC_TIME, time);
    }

    public Suggestion[] getSuggestions(Context context) {
        String json = getString(context, SUGGESTIONS);
        // Null when nothing is stored or no context is known; otherwise the stored JSON array is
        // parsed back into Suggestion objects.
        return json == null ? null : JsonStore.gson.fromJson(json, Suggestion[].class);
    }

    public void setSuggestions(Context context, Suggestion[] suggestions) {
        // Replaces the whole stored array, so callers that add entries must read and merge first,
        // as RequestCallback does.
        putString(context, SUGGESTIONS, JsonStore.gson.toJson(suggestions));
    }
}
