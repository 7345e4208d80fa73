/*
 * A DialogFragment that checks a set of runtime permissions and reports the outcome through
 * PermissionCallbacks as granted, denied or rejected, keyed by the caller's request code.
 * onCreateDialog decides first: if every permission is held it reports granted; on API 23 and
 * later it builds a rationale dialog when the system suggests one, and otherwise requests the
 * system prompt with code 123. onRequestPermissionsResult and the button listeners feed back into
 * handleResult, which reports denial or, with auto handling on and no rationale left, offers the
 * app's settings page. Fields survive recreation through onSaveInstanceState and restoreState.
 */
package ir.tapsell.sdk.permission;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.tapsell.sdk.Preferences;

@SuppressLint("NewApi")
public class PermissionDialog extends DialogFragment {
    /**
     * Set by newInstance or restored from the bundle; null makes onCreateDialog report rejected.
     */
    String[] permissions = null;
    /**
     * Kept as Integer so a missing code stays null; it is saved only when non-null and passed
     * unchanged to every callback.
     */
    Integer requestCode = null;
    private String message = null;
    private String settingsButtonText = null;
    private String negativeButtonText = null;
    private String positiveButtonText = null;
    private String title = null;

    /**
     * Fields are assigned directly rather than through setArguments, so after the system recreates
     * the fragment they come back only from the state saved in onSaveInstanceState.
     */
    public static PermissionDialog newInstance(String[] permissions, Integer requestCode, String title, String positiveButtonText, String negativeButtonText, String message, String settingsButtonText) {
        PermissionDialog permissionDialog = new PermissionDialog();
        permissionDialog.permissions = permissions;
        permissionDialog.requestCode = requestCode;
        permissionDialog.title = title;
        permissionDialog.positiveButtonText = positiveButtonText;
        permissionDialog.negativeButtonText = negativeButtonText;
        permissionDialog.message = message;
        permissionDialog.settingsButtonText = settingsButtonText;
        return permissionDialog;
    }

    /**
     * Reached only from onCreateDialog when no permissions were given.
     */
    private void notifyRejected() {
        PermissionCallbacks.getInstance().onRejected(this.requestCode);
        dismiss();
    }

    private void notifyGranted(String[] grantedPermissions) {
        PermissionCallbacks.getInstance().onGranted(this.requestCode);
        dismiss();
    }

    final void handleResult(String[] requestedPermissions) {
        // On API 22 and below, or unless auto handling is on (stored as 1), a refusal is reported
        // as denied with no settings prompt.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || Preferences.getInstance().getAutoHandlePermissions(getContext()) != 1) {
            PermissionCallbacks.getInstance().onDenied(this.requestCode);
            dismiss();
            return;
        }
        // Becomes true if the system would show a rationale for any requested permission, and
        // stays true once set.
        boolean rationaleShown = false;
        for (String permission : requestedPermissions) {
            if (rationaleShown || shouldShowRequestPermissionRationale(permission)) {
                rationaleShown = true;
            }
        }
        if (!rationaleShown) {
            // The user chose not to be asked again, so offer the app settings instead
            SettingsClickListener settingsClickListener = new SettingsClickListener(this);
            // No callback fires yet; SettingsClickListener reports denied or opens settings when
            // the user picks a button.
            new AlertDialog.Builder(getContext()).setMessage(this.message).setPositiveButton(this.settingsButtonText, settingsClickListener).setNegativeButton(this.negativeButtonText, settingsClickListener).create().show();
            return;
        }
        // A rationale is still possible, so the user only declined this time and the refusal is
        // reported as denied.
        PermissionCallbacks.getInstance().onDenied(this.requestCode);
        dismiss();
    }

    /**
     * Overwrites a field only when its key is present, so values from newInstance survive a null
     * or partial bundle; onCreate, onActivityCreated and onCreateView each call it.
     */
    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("REQUEST_CODE")) {
                this.requestCode = bundle.getInt("REQUEST_CODE");
            }
            if (bundle.containsKey("DIALOG_TITLE")) {
                this.title = bundle.getString("DIALOG_TITLE");
            }
            if (bundle.containsKey("DIALOG_POSITIVE")) {
                this.positiveButtonText = bundle.getString("DIALOG_POSITIVE");
            }
            if (bundle.containsKey("DIALOG_NEGATIVE")) {
                this.negativeButtonText = bundle.getString("DIALOG_NEGATIVE");
            }
            if (bundle.containsKey("DIALOG_DONTSHOWAGAIN")) {
                // The settings-prompt message is stored under the DIALOG_DONTSHOWAGAIN key.
                this.message = bundle.getString("DIALOG_DONTSHOWAGAIN");
            }
            if (bundle.containsKey("DIALOG_SETTINGS")) {
                this.settingsButtonText = bundle.getString("DIALOG_SETTINGS");
            }
            if (bundle.containsKey("PERMISSIONS")) {
                this.permissions = bundle.getStringArray("PERMISSIONS");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        restoreState(bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        restoreState(bundle);
    }

    /**
     * Every path except the rationale one falls through to the default dialog returned by the
     * superclass.
     */
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        if (this.permissions == null) {
            notifyRejected();
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean allGranted = true;
            boolean showRationale = false;
            for (String permission : this.permissions) {
                // A single missing permission means the whole set is not granted.
                if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
                // Rationale is asked for every permission, including ones already held.
                if (shouldShowRequestPermissionRationale(permission)) {
                    showRationale = true;
                }
            }
            if (allGranted) {
                notifyGranted(this.permissions);
            } else if (showRationale) {
                RetryClickListener retryClickListener = new RetryClickListener(this);
                return new AlertDialog.Builder(getContext()).setMessage(this.title).setPositiveButton(this.positiveButtonText, retryClickListener).setNegativeButton(this.negativeButtonText, retryClickListener).create();
            } else {
                // The system answers in onRequestPermissionsResult with the same code 123.
                requestPermissions(this.permissions, 123);
            }
        } else {
            // Below API 23 there is no prompt to show, so a missing permission goes to
            // handleResult, whose API check at once reports denied and dismisses.
            boolean allGranted = true;
            for (String permission : this.permissions) {
                if (getActivity().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            if (allGranted) {
                notifyGranted(this.permissions);
            } else {
                handleResult(this.permissions);
            }
            dismiss();
        }
        return super.onCreateDialog(bundle);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        restoreState(bundle);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] requestedPermissions, int[] grantResults) {
        boolean allGranted;
        if (code == 123) {
            if (grantResults == null || grantResults.length <= 0) {
                handleResult(requestedPermissions);
                return;
            }
            int length = grantResults.length;
            boolean granted = true;
            int index = 0;
            // allGranted stays true only if every entry is PERMISSION_GRANTED.
            while (true) {
                allGranted = granted;
                if (index >= length) {
                    break;
                }
                granted = allGranted;
                // Example: results {GRANTED, DENIED} set granted to false at index 1, so the loop
                // exits with allGranted false and handleResult runs.
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
                index++;
            }
            if (allGranted) {
                notifyGranted(requestedPermissions);
            } else {
                handleResult(requestedPermissions);
            }
        }
    }

    /**
     * Keys match those read in restoreState; null fields are skipped, so restoreState leaves those
     * fields untouched.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            if (this.requestCode != null) {
                bundle.putInt("REQUEST_CODE", this.requestCode);
            }
            if (this.negativeButtonText != null) {
                bundle.putString("DIALOG_NEGATIVE", this.negativeButtonText);
            }
            if (this.positiveButtonText != null) {
                bundle.putString("DIALOG_POSITIVE", this.positiveButtonText);
            }
            if (this.title != null) {
                bundle.putString("DIALOG_TITLE", this.title);
            }
            if (this.settingsButtonText != null) {
                bundle.putString("DIALOG_SETTINGS", this.settingsButtonText);
            }
            if (this.message != null) {
                bundle.putString("DIALOG_DONTSHOWAGAIN", this.message);
            }
            if (this.permissions != null) {
                bundle.putStringArray("PERMISSIONS", this.permissions);
            }
        }
    }

    /**
     * Only the rationale AlertDialog qualifies, since the default dialog is not an AlertDialog.
     * View click listeners replace the buttons' own handlers, so a press no longer closes the
     * dialog by itself: positive asks again, negative goes to handleResult.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && (dialog instanceof AlertDialog)) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new GrantClickListener(this));
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new RecheckClickListener(this));
        }
    }
}
