/*
 * DialogInterface listener given to the rationale dialog's buttons: negative hands the permissions
 * to handleResult, positive asks the system again with code 123 on API 23 and later, and other
 * buttons are ignored. PermissionDialog.onStart later sets view listeners on these same buttons.
 */
package ir.tapsell.sdk.permission;

import android.content.DialogInterface;
import android.os.Build;

class RetryClickListener implements DialogInterface.OnClickListener {
    final PermissionDialog dialog;

    RetryClickListener(PermissionDialog permissionDialog) {
        this.dialog = permissionDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                this.dialog.handleResult(this.dialog.permissions);
                return;
            case DialogInterface.BUTTON_POSITIVE:
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    this.dialog.requestPermissions(this.dialog.permissions, 123);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
