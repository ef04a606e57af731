/*
 * Builds and shows the free-version variant of the unlicensed alert, with its own title and
 * message plus the error text and LicenseCheck.appVersion. Unlike ErrorDialog, its neutral button
 * only dismisses the dialog and never finishes the activity. Its listeners reach the callback and
 * error through this object, and each one clears LicenseCheck.dialogShowing, which run sets after
 * a successful show.
 */
package app.license;

import android.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import de.zallarex.castbrowsernexusplayer.R;

class FreeErrorDialog implements Runnable {

    final LicenseCallback callback;

    final PiracyCheckerError error;

    FreeErrorDialog(LicenseCallback callback, PiracyCheckerError error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        try {
            // callback.context must own a window; the store listener later casts it to Activity
            // when no store app can be opened.
            AlertDialog.Builder builder = new AlertDialog.Builder(callback.context);
            builder.setTitle(callback.context.getResources().getString(R.string.app_unlicensed_free_title))
                    .setMessage(callback.context.getResources().getString(R.string.app_unlicensed_free_msg) +
                            "\n\n" + "Error: " + error.toString() + "\n\n" +
                            callback.context.getResources().getString(R.string.app_verson) + " " + LicenseCheck.appVersion)
                    .setCancelable(false)
                    .setPositiveButton(callback.context.getResources().getString(R.string.app_unlicensed_free_google_play), new FreeDialogMarketListener(this))
                    .setNeutralButton(callback.context.getResources().getString(R.string.ok), new FreeDialogOkListener(this))
                    .setOnCancelListener(new FreeDialogCancelListener(this));
            AlertDialog alert = builder.create();
            alert.show();
            // Set only after show returns, so a BadTokenException leaves the flag unchanged and
            // later errors may still try to show a dialog.
            LicenseCheck.dialogShowing = true;
        } catch (WindowManager.BadTokenException ignored) {
            // Thrown when the context's window token is invalid; the dialog is skipped and the
            // error is only logged.
            Log.e("LicenseChecker", "Fail to display Dialog (BadTokenException)");
        }
    }

}
