/*
 * Limits a cache folder to a given number of entries by deleting the oldest by last-modified time.
 * It lists the folder's direct children, sorts them newest first and deletes everything past the
 * first maxCount. Nothing happens when the folder can't be listed or already holds maxCount or
 * fewer entries.
 */
package ir.tapsell.sdk.cache;

import ir.tapsell.sdk.log.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CacheCleaner {

    public static void trimCache(File fileDir, int maxCount) {
        Logger.logError("Cache Manager: cleanDir, maxCount = " + maxCount);
        File files[] = fileDir.listFiles();
        if (files != null && files.length > maxCount) {
            Logger.logError("Cache Manager: maxCount = " + maxCount + ", files len: " + files.length);
            // Each timestamp is read once before sorting, so the comparator works on fixed values
            // even if files change while it runs.
            final Map<File, Long> lastModifiedTimes = new HashMap<>();
            for (File f : files) {
                lastModifiedTimes.put(f, f.lastModified());
            }
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    if (lastModifiedTimes.containsKey(o1) && lastModifiedTimes.containsKey(o2)) {
                        // The sign of the long difference is returned rather than casting it to
                        // int, which could overflow. A newer o2 gives 1, which puts newer files
                        // first.
                        return lastModifiedTimes.get(o2) - lastModifiedTimes.get(o1) == 0 ? 0 : (lastModifiedTimes.get(o2) - lastModifiedTimes.get(o1) > 0 ? 1 : -1);
                    }
                    return 0;
                }
            });
            lastModifiedTimes.clear();

            // Indexes from maxCount up hold the oldest entries. For example, 12 files with
            // maxCount 10 deletes indexes 10 and 11. A failed delete is skipped silently.
            for (int i = maxCount; i < files.length; i++) {
                File file = files[i];
                if (file.delete()) {
                    Logger.logError("Cache Manager: file deleted " + i);
                }
            }
        }
    }
}
