/*
 * Handles the free-version dialog's OK button by clearing LicenseCheck.dialogShowing only, which
 * leaves the activity running.
 */
package app.license;

import android.content.DialogInterface;

class FreeDialogOkListener implements DialogInterface.OnClickListener {
    final FreeErrorDialog dialog;

    FreeDialogOkListener(FreeErrorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        LicenseCheck.dialogShowing = false;
    }

}
