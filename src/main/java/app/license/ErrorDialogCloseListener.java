/*
 * Handles the unlicensed dialog's close button by clearing LicenseCheck.dialogShowing and
 * finishing the activity behind the dialog.
 */
package app.license;

import android.app.Activity;
import android.content.DialogInterface;

class ErrorDialogCloseListener implements DialogInterface.OnClickListener {
    final ErrorDialog dialog;

    ErrorDialogCloseListener(ErrorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        LicenseCheck.dialogShowing = false;
        // The cast requires callback.context to be an Activity, and the isFinishing guard keeps
        // finish from being called twice.
        if (!((Activity) this.dialog.callback.context).isFinishing()) {
            ((Activity) this.dialog.callback.context).finish();
        }
    }
}
