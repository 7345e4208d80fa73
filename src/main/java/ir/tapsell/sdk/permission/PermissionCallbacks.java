/*
 * Holds one callback per request code in a process-wide singleton: PermissionManager registers it
 * before showing its dialog, and whichever result method runs first for that code removes and
 * calls it.
 */
package ir.tapsell.sdk.permission;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a permission result to the callback registered under its request code, once.
 */
public class PermissionCallbacks {
    private static final PermissionCallbacks instance = new PermissionCallbacks();
    /**
     * Registering again under the same code replaces the earlier callback, which then never hears
     * a result.
     */
    private final Map<Integer, PermissionManager.PermissionCallback> callbacks = new HashMap<>();

    public static PermissionCallbacks getInstance() {
        return instance;
    }

    synchronized void register(Integer requestCode, PermissionManager.PermissionCallback callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * Removal makes delivery one-shot, so a second result for the same code finds null and is
     * dropped; synchronized with register so both see one map.
     */
    private synchronized PermissionManager.PermissionCallback take(Integer requestCode) {
        return callbacks.remove(requestCode);
    }

    public void onGranted(Integer requestCode) {
        PermissionManager.PermissionCallback callback = take(requestCode);
        if (callback != null) {
            callback.onGranted(requestCode);
        }
    }

    public void onDenied(Integer requestCode) {
        PermissionManager.PermissionCallback callback = take(requestCode);
        if (callback != null) {
            callback.onDenied(requestCode);
        }
    }

    public void onRejected(Integer requestCode) {
        PermissionManager.PermissionCallback callback = take(requestCode);
        if (callback != null) {
            callback.onRejected(requestCode);
        }
    }
}
