/*
 * Handles the unlicensed dialog's store button by opening this app's store listing, then reporting
 * the same error back to the callback.
 */
package app.license;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ErrorDialogMarketListener implements DialogInterface.OnClickListener {
    final ErrorDialog dialog;

    ErrorDialogMarketListener(ErrorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        LicenseCheck.dialogShowing = false;

        try {
            // The market URI needs an app that handles it; if none is installed, startActivity
            // throws ActivityNotFoundException and the activity is finished instead.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + this.dialog.callback.context.getPackageName()));
            this.dialog.callback.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (!((Activity) this.dialog.callback.context).isFinishing()) {
                ((Activity) this.dialog.callback.context).finish();
            }
        }
        // dialogShowing was cleared above, so onError on the same callback posts a new ErrorDialog
        // for this error.
        this.dialog.callback.onError(this.dialog.error);
    }

}
