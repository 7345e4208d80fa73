/*
 * Shares one default Gson instance, built once, among all callers.
 */
package ir.tapsell.sdk.utils;

import com.google.gson.Gson;

public class GsonHelper {
    private static final Gson gson = new Gson();

    public static Gson getCustomGson() {
        return gson;
    }
}
