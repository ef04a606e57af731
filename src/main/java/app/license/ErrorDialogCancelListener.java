/*
 * Clears LicenseCheck.dialogShowing when the unlicensed dialog is canceled, so a later license
 * error can show a new dialog.
 */
package app.license;

import android.content.DialogInterface;

class ErrorDialogCancelListener implements DialogInterface.OnCancelListener {
    final ErrorDialog dialog;

    ErrorDialogCancelListener(ErrorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        LicenseCheck.dialogShowing = false;
    }
}
