/*
 * Writes a throwable and its stack trace as one error entry through Logger, under the tag
 * "Tapsell" unless another tag is given.
 */
package ir.tapsell.sdk.log;

import android.util.Log;

/**
 * Logs caught throwables with their stack traces.
 */
public class ErrorReporter {

    public static void report(Throwable throwable) {
        report("Tapsell", throwable);
    }

    public static void report(String tag, Throwable throwable) {
        Logger.logError(tag, String.valueOf(throwable) + "\n" + Log.getStackTraceString(throwable));
    }
}
