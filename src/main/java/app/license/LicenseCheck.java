/*
 * Holds the shared license state and two entry points. startLicenseCheck configures a
 * LicenseVerifier and sends its results to a LicenseCallback. checkPurchaseStatus records the app
 * version for the dialogs, then decides whether a companion upgrade package grants the purchase.
 * It checks that package's own preferences when it is reported as not installed, then checks
 * signature and installer, and stores the outcome as "a" in this app's default preferences.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.github.javiersantos.piracychecker.enums.InstallerID;

import checker.LicenseVerifier;
import de.zallarex.castbrowsernexusplayer.MainActivity;

public class LicenseCheck {

    /**
     * Set true by a dialog's run after show and cleared by every dialog listener;
     * LicenseCallback.onError reads it so only one dialog appears at a time.
     */
    public static boolean dialogShowing = false;

    /**
     * Set by checkPurchaseStatus as versionName.versionCode, for example "2.1" and 35 give
     * "2.1.35"; both dialogs append it to their message.
     */
    static String appVersion;

    /**
     * Kick off checking license
     */
    public static void startLicenseCheck(Context context, boolean showErrorDialog) {
        LicenseVerifier piracyChecker = new LicenseVerifier(context);

        piracyChecker.setLicenseKey("YOUR_GOOGLE_PLAY_LICENSE_KEY");
        piracyChecker.setSignature("KKZFo6CpQGswPAv+ZcmGoZGXuMg=");
        // The key, expected signature and required installer are all set before the callback and
        // start, so the checks run with this full configuration.
        piracyChecker.setInstaller(InstallerID.GOOGLE_PLAY);

        piracyChecker.setCallback(new LicenseCallback(context, showErrorDialog));
        // Results arrive through LicenseCallback.onLicensed or onError.
        piracyChecker.start();
    }

    /**
     * Check purchase status
     */
    public static boolean checkPurchaseStatus(Context context) {
        appVersion = "?";
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException ignored) {
        }
        appVersion = pInfo.versionName + "." + pInfo.versionCode;

        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // If MainActivity reports the companion package as not installed, its "ultimate"
        // preferences are still read through a package context. A missing package or a false "a"
        // flag returns false, and a true flag falls through to the signature check.
        if (!MainActivity.instance.isPackageInstalled(context, "de.zallarex.video.tv.cast.browser.ultimate")) {
            // app not installed
            // check old ultimate install
            try {
                Context ultimateCtx = context.createPackageContext("de.zallarex.video.tv.cast.browser.ultimate", 0);
                final SharedPreferences uhPrefs = ultimateCtx.getSharedPreferences("ultimate", Context.MODE_PRIVATE);
                uhPrefs.contains("a");
                boolean isUltimate = uhPrefs.getBoolean("a", false); // check from ultimate
                if (!isUltimate) {
                    return false;
                }
            } catch (NameNotFoundException ignored) {
                return false;
            }
        }


        if (context != null) {

            PackageManager packageManager = context.getPackageManager();
            String doubleGuardUid = "de.zallarex.video.tv.cast.browser.ultimate";
            // SIGNATURE_MATCH is returned only when both packages are signed with the same
            // certificates, so a companion package from another signer stores false.
            if (packageManager.checkSignatures(context.getPackageName(), doubleGuardUid) == PackageManager.SIGNATURE_MATCH) {
                String installedBy;
                installedBy = packageManager.getInstallerPackageName(doubleGuardUid);

                // TextUtils.equals treats a null installer, as reported for a package with no
                // recorded installer, as a non-match, so only the two listed installers grant the
                // purchase.
                if (TextUtils.equals("com.android.vending", installedBy) || TextUtils.equals("com.huawei.appmarket", installedBy)) {
                    // real app ...
                    sharedPreferencesEditor.putBoolean("a", true);
                    // commit writes synchronously, so the stored "a" already equals the returned
                    // value when the method returns.
                    sharedPreferencesEditor.commit();
                    return true;
                } else {
                    sharedPreferencesEditor.putBoolean("a", false);
                    sharedPreferencesEditor.commit();
                    return false;
                }

            } else {
                // A signature mismatch also stores false, then reaches the final return false.
                sharedPreferencesEditor.putBoolean("a", false);
                sharedPreferencesEditor.commit();
            }

        }

        return false;
    }

}
