/*
 * Tests MainActivity's start-up licence step and LicenseCheck.checkPurchaseStatus under
 * Robolectric. setUp resets preference-backed state through TestHost and turns adsEnabled off.
 * Each test then starts a fresh activity with start() and finds the licence dialog among the shown
 * dialogs by its title. The preference keys "iabPurchasedPremium" and "l", the static
 * LicenseCheck.dialogShowing and the device manufacturer select which start-up path runs, and the
 * tests read adsEnabled as the licence flag.
 */
package de.zallarex.castbrowsernexusplayer;

import static de.zallarex.castbrowsernexusplayer.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toolbar;
import app.license.LicenseCheck;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import de.zallarex.castbrowsernexusplayer.iab.IABStoreActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The licence check and the "ultimate" check stay in force. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = TestHost.prefs();
        TestHost.skipIntro();
        TestHost.resetForStart();
        // A static that survives between tests, so each one starts from off.
        MainActivity.adsEnabled = false;
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Scans every dialog shown so far and keeps the last one still showing with the unlicensed
     * title; null when none is.
     */
    private AlertDialog shownLicenceDialog() {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).equals(app.getString(R.string.app_unlicensed))) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    @Test
    public void unlicensedStartShowsDialogAndAppStaysUsable() throws Exception {
        MainActivity activity = start();

        AlertDialog dialog = shownLicenceDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.app_unlicensed_free_title), shadowOf(dialog).getTitle().toString());
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        String message = shadowOf(dialog).getMessage().toString();
        // The message names the checker's error and the version as versionName.versionCode.
        assertTrue(message, message.contains("Error: " + PiracyCheckerError.NOT_LICENSED));
        assertTrue(message, message.contains(app.getString(R.string.app_verson) + " " + info.versionName + "." + info.versionCode));
        assertFalse(MainActivity.adsEnabled);

        // Google Play opens the store page of the app; the app still is not licensed
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        dialog = shownLicenceDialog();
        assertNotNull(dialog);

        // OK closes it; the browser behind it works
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNull(shownLicenceDialog());
        assertFalse(LicenseCheck.dialogShowing);
        assertFalse(activity.isFinishing());
        MainActivity.urlField.setText("http://127.0.0.1/page.html");
        // Loading a typed URL after closing the dialog shows the browser still works.
        activity.loadUrlFromInput(false, false, false);
        WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void premiumUserGetsErrorDialogWhoseCloseFinishes() {
        // With the premium purchase flag set, the dialog's neutral button closes the app instead
        // of only the dialog.
        prefs.edit().putBoolean("iabPurchasedPremium", true).commit();
        MainActivity activity = start();

        AlertDialog dialog = shownLicenceDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.app_unlicensed_close),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(LicenseCheck.dialogShowing);
    }

    @Test
    public void licenceStepSkipsForCachedLicenceShowingDialogAndKindle() {
        // cached licence: no check, the licence flag is on (and the feedback subject says so)
        prefs.edit().putBoolean("l", true).commit();
        MainActivity cached = start();
        assertNull(shownLicenceDialog());
        assertTrue(MainActivity.adsEnabled);
        // The feedback mail goes out through a chooser intent; its subject prefix is checked on
        // the wrapped mail intent.
        cached.sendFeedbackEmail("x");
        Intent chooser = shadowOf(cached).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("VTC "));

        // a licence dialog already showing: no second check
        prefs.edit().remove("l").commit();
        MainActivity.adsEnabled = false;
        // Stands for a licence dialog already on screen, so start() must not run a second check.
        LicenseCheck.dialogShowing = true;
        start();
        assertNull(shownLicenceDialog());
        assertFalse(MainActivity.adsEnabled);

        // Kindle/Surface: licensed without a check
        LicenseCheck.dialogShowing = false;
        // This manufacturer counts as licensed without a check.
        ShadowBuild.setManufacturer("Microsoft Corporation");
        start();
        assertNull(shownLicenceDialog());
        assertTrue(MainActivity.adsEnabled);
    }

    @Test
    public void ultimateCheckNeedsStoreInstallWithSameSignature() {
        MainActivity activity = start();
        // absent: not ultimate, and the shop item opens the store screen
        assertFalse(LicenseCheck.checkPurchaseStatus(app));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.shop_menu_item, 0));
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(IABStoreActivity.class.getName(), shop.getComponent().getClassName());

        // installed with the app's signature, but not from a store: still not ultimate
        TestHost.installUltimate();
        assertFalse(LicenseCheck.checkPurchaseStatus(app));

        // installed from the store: ultimate, and the shop item says so instead of opening the store
        app.getPackageManager().setInstallerPackageName(TestHost.ULTIMATE, "com.android.vending");
        assertTrue(LicenseCheck.checkPurchaseStatus(app));
        assertTrue(menu.performIdentifierAction(R.id.shop_menu_item, 0));
        idle();
        // No store screen is started; a dialog with the installed title is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.browser_ultimate_installed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
