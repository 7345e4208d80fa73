package ir.tapsell.sdk.cache;

import java.io.File;

/**
 * Where downloaded videos go, and how many of them are kept.
 */
public class CacheOptions {
    private final File directory;
    private final int maxCount;

    /**
     * Nothing is checked: a null directory or a non-positive count is kept as given.
     */
    public CacheOptions(File directory, int maxCount) {
        this.directory = directory;
        this.maxCount = maxCount;
    }

    public File getDirectory() {
        return directory;
    }

    public int getMaxCount() {
        return maxCount;
    }
}
