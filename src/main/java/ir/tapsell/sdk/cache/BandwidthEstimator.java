package ir.tapsell.sdk.cache;

/**
 * Estimates the download bandwidth in bytes per second from the samples of the current download.
 */
public class BandwidthEstimator {
    /**
     * One estimate is shared by all downloads.
     */
    private static final BandwidthEstimator instance = new BandwidthEstimator();

    private long sampledBytes = 0;
    private long activeMillis = 0;
    private long estimate = 0;

    public static BandwidthEstimator getInstance() {
        return instance;
    }

    /**
     * Begins the samples of a new download; the last estimate stands until its first sample.
     */
    public synchronized void start() {
        sampledBytes = 0;
        activeMillis = 0;
    }

    /**
     * @param elapsedMs time since the previous sample, of which waitedMs was spent throttling
     */
    public synchronized void record(int bytes, long elapsedMs, long waitedMs) {
        sampledBytes += bytes;
        // Under a millisecond of reading still counts as one, so the estimate stays finite.
        activeMillis += Math.max(1, elapsedMs - waitedMs);
        // Bytes are multiplied before the division so whole milliseconds keep their precision,
        // e.g. 500000 bytes over 250 ms gives 2000000 bytes per second.
        estimate = sampledBytes * 1000 / activeMillis;
    }

    /**
     * @return bytes per second, 0 until a download has been measured
     */
    public synchronized long getEstimate() {
        return estimate;
    }
}
