/*
 * Clears cached zone entries on the AdEventDispatcher when AdCacheState says a clear is due: a
 * null zone id empties the whole map, otherwise only that zone's entry is removed, and the state
 * is then set back to IDLE.
 */
package ir.tapsell.sdk.permission;

import ir.tapsell.sdk.platform.AdCacheState;

class CacheCleanupRunnable implements Runnable {
    final AdEventDispatcher dispatcher;
    final String zoneId;

    CacheCleanupRunnable(AdEventDispatcher dispatcher, String zoneId) {
        this.dispatcher = dispatcher;
        this.zoneId = zoneId;
    }

    @Override
    public void run() {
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
            this.dispatcher.cacheMap.clear();
        } else {
            this.dispatcher.cacheMap.remove(this.zoneId);
        }
        AdCacheState.setState(AdCacheState.IDLE);
    }
}
