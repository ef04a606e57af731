/*
 * Receives the verifier's result. A pass stores flag "l" in the default shared preferences and
 * sets MainActivity.adsEnabled, while a failure posts one of two dialogs through
 * MainActivity.instance, chosen by showErrorDialog.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import de.zallarex.castbrowsernexusplayer.MainActivity;

import callbacks.VerifierCallback;

class LicenseCallback implements VerifierCallback {

    final Context context;
    /**
     * True selects ErrorDialog, whose close button finishes the activity; false selects
     * FreeErrorDialog, whose OK button only dismisses it.
     */
    final boolean showErrorDialog;

    LicenseCallback(Context context, boolean showErrorDialog) {
        this.context = context;
        this.showErrorDialog = showErrorDialog;
    }

    @Override
    public void onLicensed() {
        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext()).edit();
        sharedPreferencesEditor.putBoolean("l", true);
        // commit writes synchronously, so flag "l" is stored before adsEnabled is changed.
        sharedPreferencesEditor.commit();

        MainActivity.adsEnabled = true;
    }

    @Override
    public void onError(PiracyCheckerError piracyCheckerError) {
        // Skips any new dialog while one is marked as showing, so repeated errors do not stack
        // dialogs.
        if (!LicenseCheck.dialogShowing) {
            if (showErrorDialog) {
                // Dialogs must be built on the UI thread, so construction is posted through
                // MainActivity.instance, while the dialog itself uses this callback's context.
                MainActivity.instance.runOnUiThread(new ErrorDialog(this, piracyCheckerError));
            } else {
                MainActivity.instance.runOnUiThread(new FreeErrorDialog(this, piracyCheckerError));
            }
        }
    }
}
