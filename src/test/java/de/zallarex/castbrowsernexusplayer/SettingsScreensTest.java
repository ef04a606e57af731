/*
 * Tests the Settings, About and TV screens and the keep-awake service, all reached from
 * MainActivity. setUp clears MainActivity's static flags and the bookmarks manager and resets
 * TestHost state, so no test sees flags left by another. Screens are opened through MainActivity's
 * menu and built from the intent it started, and their views are found by walking the decor view
 * tree by text or type. returnTo pauses MainActivity while another screen runs, then waits past
 * one second and resumes, so settings are re-read. alertShowsDialog tells whether the ad blocker
 * is on by counting shown dialogs around a page alert.
 */
package de.zallarex.castbrowsernexusplayer;

import static de.zallarex.castbrowsernexusplayer.TestHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import de.zallarex.castbrowsernexusplayer.util.KeepAwakeService;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Settings, About and TV screens and the keep-awake service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.castPlaybackActive = false;
        MainActivity.pendingBackgroundStart = false;
        MainActivity.isInBackground = false;
        BookmarksActivity.bookmarksManager = null;
        TestHost.resetCastStandIns();
        TestHost.forgetConnectivityManager();
        prefs = TestHost.prefs();
        TestHost.skipIntro();
        TestHost.useLoopbackAddress();
    }

    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Three seconds of looper time let startup work scheduled that far ahead run before a test
        // acts.
        idleFor(3000);
        return controller;
    }

    /** Leaves MainActivity for the screen it started, and comes back after more than a second. */
    private static void returnTo(ActivityController<MainActivity> main, Runnable onOtherScreen) throws InterruptedException {
        main.pause().stop();
        onOtherScreen.run();
        Thread.sleep(1100); // onResume re-reads the settings only after a pause of a second or more
        // Restart, start and resume in that order take the activity back to the front as returning
        // from another screen does.
        main.restart().start().resume();
        idleFor(3000);
    }

    private SettingsActivity openSettings(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.settings_menu_item));
        // SettingsActivity is built from the exact intent MainActivity started, so any extras it
        // carries are kept.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static <T extends View> T byText(android.app.Activity screen, String text, Class<T> type) {
        List<View> found = new ArrayList<View>();
        collect(screen.getWindow().getDecorView(), found);
        for (View view : found) {
            // contentEquals compares any CharSequence, so styled text also matches; the first
            // matching view in tree order wins, and if none matches an AssertionError is thrown.
            if (type.isInstance(view) && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no view with text " + text);
    }

    private static <T extends View> T byText(android.app.Activity screen, int textId, Class<T> type) {
        // Resolves the string resource first, so the match uses the text shown on screen.
        return byText(screen, screen.getString(textId), type);
    }

    private static <T extends View> T first(android.app.Activity screen, Class<T> type) {
        List<View> found = new ArrayList<View>();
        collect(screen.getWindow().getDecorView(), found);
        for (View view : found) {
            // Returns the first view of the type in pre-order; the tests rely on the first
            // EditText being the homepage field.
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void collect(View view, List<View> out) {
        // Pre-order: a group is added before its children, so outer views come first in the list.
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static int shownDialogs() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs can still list dialogs that were dismissed, so only those still
            // showing are counted.
            if (dialog.isShowing()) {
                shown++;
            }
        }
        return shown;
    }

    /** A page's JavaScript alert: without the ad blocker the app tells about it in a dialog. */
    private static boolean alertShowsDialog(MainActivity main) {
        // The count before the alert is compared, so dialogs from earlier steps don't count.
        int before = shownDialogs();
        WebView webView = main.webView;
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://127.0.0.1:9/", "popup",
                new JsResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        // One second of looper time lets the alert's dialog appear before counting again.
        idleFor(1000);
        return shownDialogs() > before;
    }

    /** With premium owned, the playbar step and the ad blocker chosen in Settings are applied when MainActivity resumes. */
    @Test
    public void settingsChangedReachMainActivity() throws Exception {
        // Premium is stored before the start so the paid switches in Settings are enabled.
        prefs.edit().putBoolean("iabPurchasedPremium", true).commit();
        ActivityController<MainActivity> controller = startMain();
        final MainActivity main = controller.get();
        // With the ad blocker still off, the alert must open a dialog.
        assertTrue(alertShowsDialog(main));

        returnTo(controller, new Runnable() {
            @Override
            public void run() {
                SettingsActivity settings = openSettings(main);
                // Turns the playbar and the ad blocker on and picks the 30-second step.
                byText(settings, R.string.settings_screen_playbar, CompoundButton.class).performClick();
                byText(settings, R.string.settings_screen_adblocker, CompoundButton.class).performClick();
                byText(settings, settings.getString(R.string.settings_screen_seconds, 30), CompoundButton.class).performClick();
                settings.finish();
            }
        });
        // After returning, the ad blocker must suppress the alert's dialog.
        assertFalse("ad blocker on", alertShowsDialog(main));

        main.castVideo("http://127.0.0.1:9/video.mp4", false);
        idleFor(3000);
        assertTrue(main.isMediaActive());
        assertEquals(View.VISIBLE, main.findViewById(R.id.playToolbarForwardBtn).getVisibility());
        com.google.android.gms.cast.RemoteMediaPlayer player = ReflectionHelpers.getField(main, "remotePlayer");
        long before = player.getApproximateStreamPosition();
        main.findViewById(R.id.playToolbarForwardBtn).performClick();
        // Forward must add the chosen step of 30000 ms, e.g. a position of 0 becomes 30000.
        assertEquals(before + 30000, player.getApproximateStreamPosition());
    }

    /** Unpaid, the paid options cannot be switched on; a premium purchase unlocks them, already on. */
    @Test
    public void paidOptionsLockedWithoutPurchase() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        int[] paid = {R.string.settings_screen_adblocker, R.string.settings_screen_adblocker_ai,
                R.string.settings_screen_useragent, R.string.settings_screen_homepage_save_on_exit,
                R.string.settings_screen_playbar};
        SettingsActivity settings = openSettings(main);
        for (int textId : paid) {
            CompoundButton option = byText(settings, textId, CompoundButton.class);
            // Unpaid, each of the five paid options must be both disabled and off.
            assertFalse(settings.getString(textId), option.isEnabled());
            assertFalse(settings.getString(textId), option.isChecked());
        }
        assertFalse(byText(settings, settings.getString(R.string.settings_screen_seconds, 30), CompoundButton.class).isEnabled());
        assertFalse(first(settings, EditText.class).isEnabled());
        // Analytics is not paid, so it stays enabled.
        assertTrue(byText(settings, R.string.settings_screen_analytics, CompoundButton.class).isEnabled());
        settings.finish();

        com.android.billingclient.api.Purchase premium = new com.android.billingclient.api.Purchase(
                "{\"productId\":\"premium\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":false}", "");
        main.onPurchasesUpdated(com.android.billingclient.api.BillingResult.newBuilder()
                .setResponseCode(com.android.billingclient.api.BillingClient.BillingResponseCode.OK).build(),
                java.util.Collections.singletonList(premium));
        idleFor(1000);
        settings = openSettings(main);
        for (int textId : paid) {
            CompoundButton option = byText(settings, textId, CompoundButton.class);
            assertTrue(settings.getString(textId), option.isEnabled());
            // After the purchase each paid option is enabled, and all but the user agent are
            // already on.
            assertEquals(settings.getString(textId), textId != R.string.settings_screen_useragent, option.isChecked());
        }
        assertTrue(first(settings, EditText.class).isEnabled());
    }

    /** The "ultimate" app from the store counts as premium in Settings too, as in MainActivity: a paid switch can be turned on. */
    @Test
    public void ultimateAppUnlocksPaidOptions() {
        TestHost.installUltimate();
        // The ultimate app is installed and reported as installed by the store's installer
        // package, which the app counts as premium.
        app.getPackageManager().setInstallerPackageName(TestHost.ULTIMATE, "com.android.vending");
        SettingsActivity settings = openSettings(startMain().get());
        CompoundButton playbar = byText(settings, R.string.settings_screen_playbar, CompoundButton.class);
        assertTrue(playbar.isEnabled());
        playbar.performClick();
        // Enabled, the switch must write playbarEnabled when clicked.
        assertTrue(prefs.getBoolean("playbarEnabled", false));
    }

    /** The homepage set in Settings is loaded on the next start while the homepage purchase is owned, and not without it. */
    @Test
    public void homepageFromSettingsLoadedOnNextStart() {
        prefs.edit().putBoolean("iabPurchasedHomepage", true).commit();
        ActivityController<MainActivity> controller = startMain();
        // The default homepage is taken before the setting changes, to compare with the last
        // start.
        String defaultHomepage = controller.get().buildHomepageUrl();
        SettingsActivity settings = openSettings(controller.get());
        first(settings, EditText.class).setText("http://127.0.0.1:9/home.html");
        settings.finish();
        // Destroying the activity makes the next startMain a fresh start that reads the homepage
        // again.
        controller.pause().stop().destroy();

        controller = startMain();
        assertEquals("http://127.0.0.1:9/home.html", shadowOf(controller.get().webView).getLastLoadedUrl());
        controller.pause().stop().destroy();

        // Without the homepage purchase the default must load, though the saved homepage is still
        // stored.
        prefs.edit().putBoolean("iabPurchasedHomepage", false).commit();
        controller = startMain();
        assertEquals(defaultHomepage, shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    /** About shows the app's version; a start in TV mode shows the TV screen. */
    @Test
    public void aboutShowsVersionAndTvModeShowsTvScreen() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.about_menu_item));
        Intent toAbout = shadowOf(main).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        // byText throws if no TextView shows this exact version line.
        byText(about, "Version 1.0 (1)", TextView.class);
        controller.pause().stop().destroy();

        // TV mode is set before the next start so MainActivity must start TvActivity.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        main = startMain().get();
        Intent toTv = shadowOf(main).getNextStartedActivity();
        assertEquals(TvActivity.class.getName(), toTv.getComponent().getClassName());
        TvActivity tv = Robolectric.buildActivity(TvActivity.class, toTv).setup().get();
        byText(tv, R.string.tv_unsupported_msg, TextView.class);
    }

    /** Casting a local video starts the keep-awake service, which runs in the foreground; the playbar's stop stops it. */
    @Test
    public void castStartsAndStopStopsKeepAwakeService() throws Exception {
        prefs.edit().putBoolean("iabPurchasedPremium", true).commit();
        MainActivity main = startMain().get();
        java.io.File video = new java.io.File(app.getFilesDir(), "clip.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[] {0, 0, 0, 24});
        main.onOptionsItemSelected(new RoboMenuItem(R.id.browser_open_videos));
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(video)));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAwakeService.class.getName(), started.getComponent().getClassName());
        // The service is built from the started intent and given onStartCommand with flags 0 and
        // start id 1, so its foreground notification can be checked.
        ServiceController<KeepAwakeService> service = Robolectric.buildService(KeepAwakeService.class, started).create().startCommand(0, 1);
        assertTrue(MainActivity.castPlaybackActive);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        idleFor(3000);
        assertTrue(main.isMediaActive());
        // While the local video plays, the service must not be stopped.
        assertNull("kept while the local video plays", shadowOf(app).getNextStoppedService());

        main.findViewById(R.id.playToolbarStopBtn).performClick();
        // The playbar's stop must stop the service and clear castPlaybackActive.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(KeepAwakeService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(MainActivity.castPlaybackActive);
        service.destroy();
        // Destroying the service must end its foreground state.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    /** Asked to start while the app is in the background (API 32+), the service waits until the app is back in front. */
    @Test
    public void backgroundStartWaitsForForeground() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // Once stopped, the app is in the background: startKeepAliveService must not start the
        // service, only set pendingBackgroundStart and show the not-yet-started toast.
        controller.pause().stop();
        main.startKeepAliveService();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(MainActivity.pendingBackgroundStart);
        assertEquals(app.getString(R.string.cast_background_service_not_yet_started_toast), ShadowToast.getTextOfLatestToast());

        // Returning to the front must start the pending service, clear the flag and show the
        // now-started toast.
        controller.restart().start().resume();
        idleFor(1000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAwakeService.class.getName(), started.getComponent().getClassName());
        assertFalse(MainActivity.pendingBackgroundStart);
        assertEquals(app.getString(R.string.cast_background_service_now_is_started_toast), ShadowToast.getTextOfLatestToast());
    }
}
