/*
 * Checks each permission against the calling app, then either answers the callback at once or
 * parks it in PermissionCallbacks and shows a dialog whose outcome reaches the callback later
 * through that registry.
 */
package ir.tapsell.sdk.permission;

import android.app.Activity;

/**
 * Asks for permissions through PermissionDialog unless all are already granted.
 */
public class PermissionManager {

    public interface PermissionCallback {
        void onGranted(Integer requestCode);

        void onDenied(Integer requestCode);

        void onRejected(Integer requestCode);
    }

    public static void checkPermission(Activity activity, String[] permissions, PermissionCallback callback, int requestCode) {
        boolean allGranted = true;
        // The loop does not stop at the first missing permission, and one missing entry is enough
        // to show the dialog; an empty array counts as all granted.
        for (String permission : permissions) {
            // 0 means PERMISSION_GRANTED.
            if (activity.checkCallingOrSelfPermission(permission) != 0) {
                allGranted = false;
            }
        }
        if (allGranted) {
            callback.onGranted(requestCode);
            return;
        }
        PermissionCallbacks.getInstance().register(requestCode, callback);
        PermissionDialog.newInstance(permissions, requestCode,
                "Ads need the phone state permission. Allow it?", "Allow", "Deny",
                "The permission was refused for good. Allow it in the app's settings?", "Settings")
                .show(activity.getFragmentManager(), "PermissionDialog");
    }
}
