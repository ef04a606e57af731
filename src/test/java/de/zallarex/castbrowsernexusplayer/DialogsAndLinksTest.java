/*
 * Robolectric tests that drive MainActivity through its menus, dialogs and permission results and
 * check the intents it starts. Setup skips the intro and gives every network the connectivity
 * service reports a loopback link address before any activity exists. Each test then arranges
 * preferences or installed packages, builds the activity with start(), fires a menu item, public
 * method or permission callback, and clicks a dialog button found by its title. Started activities
 * are read in order from the shadow application's queue. installLauncherApp makes companion apps
 * look installed, and findText walks the view tree to reach snackbar text.
 */
package de.zallarex.castbrowsernexusplayer;

import static de.zallarex.castbrowsernexusplayer.TestHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.license.NetworkStatus;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Dialogs, feedback e-mail, companion-app and store links. */
@RunWith(RobolectricTestRunner.class)
public class DialogsAndLinksTest {

    /**
     * The app's package id, which also forms the store URLs, the crash log file name, the file
     * provider authority and the package: settings URI asserted below.
     */
    private static final String PACKAGE = "de.zallarex.castbrowsernexusplayer";

    private Application app;
    /**
     * Null until start() runs, so tests can first change preferences, packages or system features
     * that the activity reads while it is built.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.skipIntro();
        // The app's local address: 127.0.0.1 on every network the host reports
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("lo");
        lp.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        for (android.net.Network network : cm.getAllNetworks()) {
            shadowOf(cm).setLinkProperties(network, lp);
        }
        // The active network is set separately as well, so a lookup through getActiveNetwork sees
        // the same link properties as one through getAllNetworks.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        TestHost.resetNetworkStatus();
    }

    private void start() {
        // setup() runs the whole create, start and resume sequence. idle() follows, as it does
        // after every click here, so work the activity posts during startup is done before a test
        // looks at dialogs or views.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Scans every dialog shown so far and keeps the last showing AlertDialog whose title matches.
     * If two with that title are open, the later one wins, and the test fails when none is found.
     * String.valueOf turns a null title into "null" instead of throwing.
     */
    private AlertDialog dialogTitled(int titleRes) {
        String title = app.getString(titleRes);
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found = (AlertDialog) dialog;
            }
        }
        assertNotNull("dialog " + title, found);
        return found;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls yield started
     * activities in order and return null once none remain.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Registers the package, an activity named after it with a ".Main" suffix, and a MAIN/LAUNCHER
     * filter, so the package manager can resolve a launch intent for it. For example, PACKAGE +
     * ".pro" gets the component PACKAGE.pro/PACKAGE.pro.Main.
     */
    private void installLauncherApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Depth-first search that returns the first TextView with exactly this text that isShown(),
     * which needs the view and all its ancestors to be visible. Hidden matches are skipped.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void rateMenuOpensStorePageOrFeedbackMailWithDiagnosticsAndLog() throws IOException {
        // The log must exist before the feedback mail is built, because the mail attaches it and
        // the body mentions the last crash report.
        File log = new File(app.getFilesDir(), PACKAGE + ".log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("last crash".getBytes(StandardCharsets.UTF_8));
        }
        start();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.rate_menu_item));
        // The positive button opens the market: store page and stores ratingRemindLater as false.
        // The read defaults to true, so a missing key would fail the check.
        click(dialogTitled(R.string.rating_from_menu_popup_title), AlertDialog.BUTTON_POSITIVE);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + PACKAGE, store.getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ratingRemindLater", true));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.rate_menu_item));
        // The negative button starts a chooser that wraps the ACTION_SEND feedback mail. Its body
        // carries device, SDK and network details.
        click(dialogTitled(R.string.rating_from_menu_popup_title), AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("VTC-Cast Browser 1.0.1 - Report Problem", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains(Build.MANUFACTURER + " / " + Build.MODEL));
        assertTrue(body, body.contains("Android SDK: " + Build.VERSION.SDK_INT));
        assertTrue(body, body.contains(NetworkStatus.getInstance(app).getNetworkDescription()));
        assertTrue(body, body.contains("Attached is my last crash report:"));
        // A content URI under the PACKAGE + ".provider" authority, so the mail app reads the log
        // through the provider rather than by file path.
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + PACKAGE + ".provider/files/" + PACKAGE + ".log", attachment.toString());
        // The manifest's provider serves it
        try (Cursor cursor = app.getContentResolver().query(attachment, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(PACKAGE + ".log", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(log.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void storeLinksFallBackToWebPageAndCompanionAppOpensWhenInstalled() {
        start();
        // With only a browser installed, the same rating button yields the http store page instead
        // of the market: URI seen in the previous test.
        TestHost.onlyBrowserInstalled(app);

        activity.showStoreRatingDialog();
        click(dialogTitled(R.string.rating_main_title), AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, nextStarted().getDataString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.remote_menu_item));
        // The referrer value is URL-encoded: %3D stands for "=".
        assertEquals("http://play.google.com/store/apps/details?id=" + NetworkStatus.rokuRemotePackage
                + "&referrer=utm_source%3D2k-vtc-g-f-remote-f", nextStarted().getDataString());

        // The unsupported-format dialog offers the screen-mirroring app
        assertTrue(activity.handleUnsupportedFormat("http://example.org/clip.flv", null, true));
        idle();
        click(dialogTitled(R.string.browser_unsupported_format_title), AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://play.google.com/store/apps/details?id=" + NetworkStatus.chromecastProPackage,
                nextStarted().getDataString());

        // Once the screen-mirroring package has a launcher activity, the same dialog button
        // launches that app directly instead of opening its store page.
        installLauncherApp(NetworkStatus.chromecastPackage);
        activity.handleUnsupportedFormat("http://example.org/clip.flv", null, true);
        idle();
        click(dialogTitled(R.string.browser_unsupported_format_title), AlertDialog.BUTTON_POSITIVE);
        assertEquals(NetworkStatus.chromecastPackage, nextStarted().getComponent().getPackageName());
    }

    @Test
    public void startupDialogAsksForRatingEveryNinthUseAndOffersUpgradeOtherwise() {
        // A stored use count of 9 makes showStartupDialog open the rating intro rather than the
        // upgrade offer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("usesCount", 9).commit();
        start();

        activity.showStartupDialog();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rating_intro_msg), String.valueOf(shadowOf(intro).getMessage()));
        // The intro title is one of four time-of-day titles, so any of them is accepted because
        // the hour the test runs at varies.
        assertTrue(Arrays.asList(app.getString(R.string.rating_intro_morning_title),
                app.getString(R.string.rating_intro_afternoon_title), app.getString(R.string.rating_intro_evening_title),
                app.getString(R.string.rating_intro_night_title)).contains(String.valueOf(shadowOf(intro).getTitle())));
        click(intro, AlertDialog.BUTTON_POSITIVE);
        // "No" in the rating dialog: no more rating prompts
        click(dialogTitled(R.string.rating_main_title), AlertDialog.BUTTON_NEUTRAL);

        // After "No" in the rating dialog, the next startup dialog is the upgrade offer. Its
        // negative button opens the in-app store activity.
        activity.showStartupDialog();
        AlertDialog upgrade = dialogTitled(R.string.cast_upgrade_popup_title);
        click(upgrade, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(de.zallarex.castbrowsernexusplayer.iab.IABStoreActivity.class.getName(),
                nextStarted().getComponent().getClassName());
    }

    @Test
    public void notificationPermissionResultsThanksExplainsOrOpensAppSettings() {
        start();
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        activity.notificationPermissionButton.performClick();
        // Request code 31 is what the activity uses for the notification permission, and the
        // results below are fed back with that same code.
        assertEquals(31, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(31, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted", activity.notificationPermissionButton.getText().toString());

        // When a rationale should be shown, a denial only explains why the permission is needed.
        // Without a rationale the denial counts as permanent, and that dialog's positive button
        // opens the app's details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission[0], true);
        activity.onRequestPermissionsResult(31, permission, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_post_notification_denied_msg),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission[0], false);
        activity.onRequestPermissionsResult(31, permission, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog permanently = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_post_notification_denied_permanently_msg),
                String.valueOf(shadowOf(permanently).getMessage()));
        click(permanently, AlertDialog.BUTTON_POSITIVE);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
    }

    @Test
    public void resumeOffersInstalledProAppAndExplainsDesktopMode() {
        // The pro package and the desktop user-agent preference are both set before start, so
        // resuming shows the desktop-mode snackbar and the pro-app dialog together.
        installLauncherApp(PACKAGE + ".pro");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useragentEnabled", true).commit();
        start();

        View snackbarAction = findText(activity.getWindow().getDecorView(),
                app.getString(R.string.desktop_mode_check_snackbar_action_button));
        assertNotNull(findText(activity.getWindow().getDecorView(), app.getString(R.string.desktop_mode_check_snackbar_message)));
        // The snackbar action opens the desktop-mode explanation, whose positive button starts
        // SettingsActivity with the current homepage URL as an extra.
        snackbarAction.performClick();
        idle();
        click(dialogTitled(R.string.desktop_mode_check_title), AlertDialog.BUTTON_POSITIVE);
        Intent settings = nextStarted();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(activity.buildHomepageUrl(), settings.getStringExtra("defaultHomepageUrl"));

        // Accepting the pro-app offer launches that package and finishes this activity.
        click(dialogTitled(R.string.pro_app_detect_title), AlertDialog.BUTTON_POSITIVE);
        assertEquals(PACKAGE + ".pro", nextStarted().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void supportPageSupportMailAndCastDialogs() {
        start();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.support_menu_item));
        // The support page loads inside the app's own WebView, with app, version and region as
        // query parameters.
        assertEquals("https://www.example.com/support.html?app=browser&v=1.0.1&r=US",
                shadowOf(activity.webView).getLastLoadedUrl());

        // Called through reflection. The mail it starts is wrapped in a chooser like the feedback
        // mail, but with a different subject suffix.
        ReflectionHelpers.callInstanceMethod(activity, "showSupportDialog");
        click(dialogTitled(R.string.support_send_email_popup_title), AlertDialog.BUTTON_POSITIVE);
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Support Menu"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.cast_off_menu_item));
        // With no receiver discovered, the cast menu item explains that instead of offering a
        // device.
        assertNotNull(dialogTitled(R.string.cast_no_chromecast_discovered_title));

        // Cast with no video found: the report button thanks the user
        activity.movieUrlToPlay = "";
        activity.castVideo("", false);
        idle();
        click(dialogTitled(R.string.cast_not_movielink_title), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(dialogTitled(R.string.cast_not_movielink_report_website_thanks_title));

        activity.showVideoErrorFeedbackDialog();
        assertNotNull(dialogTitled(R.string.cast_video_loading_failed_feedback_thanks_title));
    }

    @Test
    public void tvDeviceGetsUnsupportedDialogThatLeavesTheApp() {
        // Reporting the TV feature makes startup show the unsupported dialog. Its button moves the
        // task to the back, and the WebView is never created.
        shadowOf(app.getPackageManager()).setSystemFeature("com.google.android.tv", true);
        start();
        AlertDialog tv = dialogTitled(R.string.tv_unsupported_title);
        click(tv, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertNull(activity.webView);
    }
}
