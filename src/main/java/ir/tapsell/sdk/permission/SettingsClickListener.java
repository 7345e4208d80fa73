package ir.tapsell.sdk.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Handles the settings prompt shown once every permission has been refused permanently.
 */
class SettingsClickListener implements DialogInterface.OnClickListener {
    final PermissionDialog dialog;

    SettingsClickListener(PermissionDialog permissionDialog) {
        this.dialog = permissionDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            // -2 is BUTTON_NEGATIVE, and declining is reported as denied.
            case -2:
                dialogInterface.dismiss();
                PermissionCallbacks.getInstance().onDenied(this.dialog.requestCode);
                this.dialog.dismiss();
                return;
            // -1 is BUTTON_POSITIVE; it opens this app's details page in system settings and
            // reports no result.
            case -1:
                dialogInterface.dismiss();
                if (Build.VERSION.SDK_INT > 8) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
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
