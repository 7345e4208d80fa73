/*
 * Persists lists as JSON files and reads them back as typed arrays through one shared Gson
 * instance. writeList creates missing parent folders and overwrites the file. readArray parses the
 * file's first line. Both methods throw only for a null context. Other I/O or parse errors are
 * either reported (on write) or turned into null (on read), so callers must check for a null
 * array.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ir.tapsell.sdk.log.ErrorReporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

public class JsonStore {
    /**
     * The exclusion strategy returns false for every field and class, so nothing is skipped.
     * serializeNulls writes null fields as explicit JSON nulls instead of leaving them out.
     */
    public static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            return false;
        }
    }).serializeNulls().create();

    /**
     * Synchronized on the class, so two writes can't interleave in one file. FileWriter truncates
     * any existing content first. Gson's default compact output puts the whole list on one line,
     * which is the only line readArray reads.
     */
    synchronized public static <T> void writeList(Context context, File file, List<T> objects) throws Throwable {
        if (context == null) {
            throw new Throwable("null context");
        }

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            // The first close already happens here. The finally block repeats flush and close and
            // ignores their errors, so a failure partway through still releases the file handle.
            bufferedWriter.write(gson.toJson(objects));
            bufferedWriter.flush();
            bufferedWriter.close();
        } catch (Throwable t) {
            // Write failures are reported and not rethrown, so the caller can't tell a failed
            // write from a successful one.
            ErrorReporter.report(t);
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.flush();
                } catch (Throwable ignored) {
                }
                try {
                    bufferedWriter.close();
                } catch (Throwable ignored) {
                }
            }
            if (fileWriter != null) {
                try {
                    fileWriter.flush();
                } catch (Throwable ignored) {
                }
                try {
                    fileWriter.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Unlike writeList this method is not synchronized. An empty file makes readLine return null,
     * and Gson then returns null for the array.
     */
    public static <T> T[] readArray(Context context, File file, Class<T[]> array) throws Throwable {
        if (context == null) {
            throw new Throwable("null context");
        }

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String json = bufferedReader.readLine();
            return JsonStore.gson.fromJson(json, array);
        } catch (Throwable t) {
            // An unreadable or missing file yields null
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Throwable ignored) {
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }
}
