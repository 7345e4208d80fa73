/*
 * Keeps the download throttling limit in static fields and mirrors every change into Preferences.
 * Each setter overwrites all three values together, and the getters load from Preferences only on
 * first use. Mode 0 means no limit, mode 1 caps by size and mode 2 uses a fixed percent.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;
import android.util.Pair;

import ir.tapsell.sdk.Preferences;

public class CacheSettings {

    /**
     * Null means the value has not been loaded yet; the getters then read it from Preferences once
     * and keep it.
     */
    private static Long percent = null;
    private static Long maxSize = null;
    private static Integer mode = null;

    /**
     * Returns to mode 0, so the downloader stops throttling. A null context changes nothing,
     * neither in memory nor in Preferences.
     */
    public static void reset(Context context) {
        if (context != null) {
            maxSize = Long.MAX_VALUE;
            percent = 100L;
            mode = 0;
            Preferences.getInstance().setCacheMode(context, 0);
            Preferences.getInstance().setMaxSize(context, Long.MAX_VALUE);
            Preferences.getInstance().setPercent(context, 100L);
        }
    }

    /**
     * @param percent share of the estimated bandwidth to use; held in memory clamped to 10..100
     */
    public static void setPercent(Context context, int percent) {
        // Clamps the value into 10..100. For example, 5 becomes 10 and 150 becomes 100. Setting a
        // percent also clears the size cap to Long.MAX_VALUE.
        long limitedPercent = percent >= 10 ? percent : 10;
        limitedPercent = limitedPercent > 100 ? 100 : limitedPercent;
        if (context != null) {
            maxSize = Long.MAX_VALUE;
            CacheSettings.percent = limitedPercent;
            mode = 2;

            Preferences.getInstance().setCacheMode(context, mode);
            Preferences.getInstance().setMaxSize(context, maxSize);
            Preferences.getInstance().setPercent(context, limitedPercent);
        }
    }

    /**
     * @param size cap compared against the estimated bandwidth
     */
    public static void setMaxSize(Context context, long size) {
        // Size is stored as given, without clamping, and percent is reset to 100.
        if (context != null) {
            maxSize = size;
            percent = 100L;
            mode = 1;

            Preferences.getInstance().setCacheMode(context, mode);
            Preferences.getInstance().setMaxSize(context, size);
            Preferences.getInstance().setPercent(context, percent);
        }
    }

    /**
     * @return first : mode, second: max size or percent
     */
    public static Pair<Integer, Long> getLimit(Context context) {
        // Mode 0, or any mode other than 1 or 2, gives a null pair, which the downloader treats as
        // no throttling. A null context also gives null.
        if (context != null) {
            Pair<Integer, Long> limit = null;
            if (getMode(context) == 1) {
                limit = new Pair<Integer, Long>(1, getMaxSize(context));
            } else if (getMode(context) == 2) {
                limit = new Pair<Integer, Long>(2, getPercent(context));
            }

            return limit;
        } else {
            return null;
        }

    }

    private static long getPercent(Context context) {
        if (percent == null) {
            percent = Preferences.getInstance().getPercent(context, 100L);
        }
        return percent;
    }

    private static long getMaxSize(Context context) {
        if (maxSize == null) {
            maxSize = Preferences.getInstance().getMaxSize(context, Long.MAX_VALUE);
        }
        return maxSize;
    }

    private static int getMode(Context context) {
        if (mode == null) {
            mode = Preferences.getInstance().getCacheMode(context, 0);
        }

        return mode;
    }
}
