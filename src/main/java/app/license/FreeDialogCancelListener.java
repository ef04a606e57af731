/*
 * Clears LicenseCheck.dialogShowing when the free-version dialog is canceled, so a later license
 * error can show a new dialog.
 */
package app.license;

import android.content.DialogInterface;

class FreeDialogCancelListener implements DialogInterface.OnCancelListener {
    final FreeErrorDialog dialog;

    FreeDialogCancelListener(FreeErrorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        LicenseCheck.dialogShowing = false;
    }
}
