/*
 * Negative-button handler installed by PermissionDialog.onStart; it passes the dialog's
 * permissions to handleResult, which reports denial or offers settings.
 */
package ir.tapsell.sdk.permission;

import android.view.View;

class RecheckClickListener implements View.OnClickListener {
    final PermissionDialog dialog;

    RecheckClickListener(PermissionDialog permissionDialog) {
        this.dialog = permissionDialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.handleResult(this.dialog.permissions);
    }
}
