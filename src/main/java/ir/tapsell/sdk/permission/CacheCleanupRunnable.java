package ir.tapsell.sdk.permission;

import ir.tapsell.sdk.platform.AdCacheState;

/**
 * Clears ad cache entries for one zone, or all of them when zoneId is null, but only when
 * AdCacheState asks for it.
 */
class CacheCleanupRunnable implements Runnable {
    final AdEventDispatcher outer;
    final String zoneId;

    CacheCleanupRunnable(AdEventDispatcher adEventDispatcher, String zoneId) {
        this.outer = adEventDispatcher;
        this.zoneId = zoneId;
    }

    @Override
    public void run() {
        // In every other state the runnable leaves the cache as it is.
        if (!AdCacheState.shouldClearCache()) {
            if (!AdCacheState.isLoading() && !AdCacheState.isShowing()) {
                if (!AdCacheState.isExpired()) {
                    AdCacheState.isIdle();
                }
                return;
            }
            return;
        }
        if (this.zoneId == null) {
            this.outer.cacheMap.clear();
        } else {
            this.outer.cacheMap.remove(this.zoneId);
        }
        AdCacheState.setState(AdCacheState.IDLE);
    }
}
