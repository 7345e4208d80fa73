/*
 * Positive-button handler that PermissionDialog.onStart installs; it asks again for the dialog's
 * permissions with code 123, answered in onRequestPermissionsResult, and does nothing below API
 * 23.
 */
package ir.tapsell.sdk.permission;

import android.os.Build;
import android.view.View;

class GrantClickListener implements View.OnClickListener {
    final PermissionDialog dialog;

    GrantClickListener(PermissionDialog permissionDialog) {
        this.dialog = permissionDialog;
    }

    @Override
    public void onClick(View view) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            this.dialog.requestPermissions(this.dialog.permissions, 123);
        }
    }
}
