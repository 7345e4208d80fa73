/*
 * Handles the two buttons of the settings prompt built in PermissionDialog.handleResult, closing
 * both that prompt and the permission fragment in either case.
 */
package ir.tapsell.sdk.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

class SettingsClickListener implements DialogInterface.OnClickListener {
    final PermissionDialog dialog;

    SettingsClickListener(PermissionDialog permissionDialog) {
        this.dialog = permissionDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            // Declining is reported as denied.
            case DialogInterface.BUTTON_NEGATIVE:
                // The prompt closes first, then denial is reported, and then the fragment itself
                // is dismissed.
                dialogInterface.dismiss();
                PermissionCallbacks.getInstance().onDenied(this.dialog.requestCode);
                this.dialog.dismiss();
                return;
            // Opens this app's details page in system settings and reports no result.
            case DialogInterface.BUTTON_POSITIVE:
                dialogInterface.dismiss();
                // Holds on API 9 and later, where the application details settings action exists.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // The package URI selects this app, so the details page opens for it rather
                    // than for another app.
                    intent.setData(Uri.fromParts("package", this.dialog.getActivity().getPackageName(), null));
                    this.dialog.startActivity(intent);
                }
                this.dialog.dismiss();
                return;
            default:
                return;
        }
    }
}
