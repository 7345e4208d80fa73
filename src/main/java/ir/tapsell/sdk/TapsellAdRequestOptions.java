package ir.tapsell.sdk;

/**
 * Cache type 1 downloads the video before the ad is offered; 2 streams it from its URL.
 */
public class TapsellAdRequestOptions {
    private final int cacheType;

    /**
     * Any value other than 1 is treated like 2: the ad is offered without a download.
     */
    public TapsellAdRequestOptions(int cacheType) {
        this.cacheType = cacheType;
    }

    public int getCacheType() {
        return cacheType;
    }
}
