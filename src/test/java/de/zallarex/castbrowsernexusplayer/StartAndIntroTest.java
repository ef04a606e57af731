/*
 * Robolectric tests that follow a user opening the app: they start MainActivity, then check the
 * licence dialog, the intro pages for free and premium users, the homepage choice, the TV-mode
 * branches, the toolbar menu and the lifecycle. setUp clears static state that persists across
 * tests in the JVM and sets the MainActivity flags the lifecycle test changes. Each test writes
 * preferences or shadow system state first and then calls start(), so the new activity reads them
 * when it is created. The helpers visible, click and loadedUrl read views of the activity they are
 * given. After each action the helpers or the test idle the main looper, so work the activity
 * posted has run before the asserts.
 */
package de.zallarex.castbrowsernexusplayer;

import static de.zallarex.castbrowsernexusplayer.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toolbar;
import de.zallarex.castbrowsernexusplayer.util.KeepAwakeService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A user opens the app - intro, licence dialog, browser screen, TV mode, menu, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class StartAndIntroTest {

    /**
     * The Robolectric application for the current test, used for strings, permission grants and
     * started-service checks.
     */
    private Application app;
    /**
     * The default shared preferences that MainActivity reads at start; tests commit to them before
     * start() so the values are in place at creation.
     */
    private SharedPreferences prefs;

    /**
     * Statics survive between tests in one JVM, so the lifecycle test's isInBackground = true and
     * pendingBackgroundStart would otherwise leak into the next test.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = TestHost.prefs();
        TestHost.resetForStart();
        MainActivity.isInBackground = false;
        MainActivity.castPlaybackActive = false;
        MainActivity.pendingBackgroundStart = false;
    }

    /**
     * setup() runs create, start, resume and visible; the idle afterwards runs what those posted,
     * such as the licence dialog and the intro state, before any assert.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * INVISIBLE and GONE both give false; an id missing from the layout throws a
     * NullPointerException here.
     */
    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * performClick returns true only when a click listener ran, so a button without a handler
     * fails the test here rather than silently doing nothing.
     */
    private static void click(MainActivity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /**
     * Grants in the shadow application first, so later permission checks see it, then delivers the
     * result directly with request code 31, the code the intro's request is asserted to use.
     */
    private void grantNotifications(MainActivity activity) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(31, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void firstStartShowsIntroAndLicenceDialogThenSecondStartShowsBrowser() {
        MainActivity activity = start();

        // the unlicensed dialog over the app; OK closes it
        AlertDialog licence = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(licence);
        assertTrue(licence.isShowing());
        assertEquals(app.getString(R.string.app_unlicensed_free_title), shadowOf(licence).getTitle().toString());
        // The neutral button is the dialog's OK; after the idle the dialog must be closed.
        licence.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(licence.isShowing());

        // the browser behind it: homepage in the address bar and loaded, the default bookmarks
        String home = activity.buildHomepageUrl();
        assertEquals(home, MainActivity.urlField.getText().toString());
        FrameLayout placeholder = activity.findViewById(R.id.webViewPlaceholder);
        // The browser is the placeholder's first child; its last loaded URL shows that the
        // homepage was actually loaded, not only written into the address bar.
        assertEquals(home, shadowOf((WebView) placeholder.getChildAt(0)).getLastLoadedUrl());
        // resetForStart nulled the bookmark store, so this is a fresh store with three default
        // entries at its root.
        assertEquals(3, BookmarksActivity.bookmarksManager.root.getBookmarks().size());

        // the intro, free user: 1 -> 2 -> 3 (notification permission) -> 4 -> 5
        assertTrue(visible(activity, R.id.introWrapperOuterLayout));
        assertTrue(visible(activity, R.id.introPage1WrapperLayout));
        // For a free user, page 1 leads to page 2, the page the premium test shows is skipped.
        click(activity, R.id.introPage1Button1);
        assertFalse(visible(activity, R.id.introPage1WrapperLayout));
        assertTrue(visible(activity, R.id.introPage2WrapperLayout));
        click(activity, R.id.introPage2Button2);
        assertTrue(visible(activity, R.id.introPage3WrapperLayout));
        click(activity, R.id.introPage3Button1);
        // The request from page 3 uses code 31, the same code grantNotifications answers with.
        assertEquals(31, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantNotifications(activity);
        // The label only changes after the result callback, so it confirms the callback reached
        // the intro.
        assertEquals("Permission Granted", ((Button) activity.findViewById(R.id.introPage3Button1)).getText().toString());
        click(activity, R.id.introPage3Button2);
        assertTrue(visible(activity, R.id.introPage4WrapperLayout));
        click(activity, R.id.introPage4Button1);
        assertTrue(visible(activity, R.id.introPage5WrapperLayout));
        click(activity, R.id.introPage5Button1);
        // Finishing page 5 hides the whole intro and stores showIntroDone, which is what makes the
        // second start skip it.
        assertFalse(visible(activity, R.id.introWrapperOuterLayout));
        assertTrue(prefs.getBoolean("showIntroDone", false));

        // second start: no intro, homepage in the address bar
        MainActivity second = start();
        // A second activity in the same test, showing that the stored flag alone suppresses the
        // intro.
        assertFalse(visible(second, R.id.introWrapperOuterLayout));
        assertEquals(second.buildHomepageUrl(), MainActivity.urlField.getText().toString());
    }

    @Test
    public void premiumIntroSkipsThePurchasePages() {
        // commit() writes synchronously, so the purchase flag is set before the activity reads it.
        prefs.edit().putBoolean("iabPurchasedPremium", true).commit();
        // Granting before start lets page 3 show its granted state at once, with no request made.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start();

        click(activity, R.id.introPage1Button1);
        assertFalse(visible(activity, R.id.introPage2WrapperLayout));
        assertTrue(visible(activity, R.id.introPage3WrapperLayout));
        // already granted: the request button says so and the next button shows at once
        assertEquals("Permission Granted", ((Button) activity.findViewById(R.id.introPage3Button1)).getText().toString());
        assertTrue(visible(activity, R.id.introPage3Button2));
        click(activity, R.id.introPage3Button2);
        // Pages 2 and 4 are both skipped, so the premium path is 1, 3, 5.
        assertFalse(visible(activity, R.id.introPage4WrapperLayout));
        assertTrue(visible(activity, R.id.introPage5WrapperLayout));
    }

    /**
     * The same lookup as in the first test; an empty placeholder gives null from getChildAt, and
     * the cast then passes that null to shadowOf.
     */
    private static String loadedUrl(MainActivity activity) {
        WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void homepageFollowsTheHomepageSettings() {
        // With the intro skipped, no intro is shown over the page whose URL is checked.
        TestHost.skipIntro();
        // "save on exit": the last visited page, unless that was the start page
        prefs.edit().putBoolean("homepageSaveOnExitEnabled", true)
                .putString("homepageUrlLastVisited", "http://127.0.0.1/last.html").commit();
        MainActivity last = start();
        assertEquals("http://127.0.0.1/last.html", MainActivity.urlField.getText().toString());
        // Checks both the address bar and the page actually loaded.
        assertEquals("http://127.0.0.1/last.html", loadedUrl(last));

        // a bought homepage: the saved homepage
        prefs.edit().putBoolean("homepageSaveOnExitEnabled", false).putBoolean("iabPurchasedHomepage", true)
                .putString("homepageSavedUrl", "http://127.0.0.1/saved.html").commit();
        // Save-on-exit is now off, so the bought homepage decides; the earlier last-visited URL is
        // still stored but is not the one expected.
        MainActivity saved = start();
        assertEquals("http://127.0.0.1/saved.html", MainActivity.urlField.getText().toString());
        assertEquals("http://127.0.0.1/saved.html", loadedUrl(saved));
    }

    @Test
    public void tvModeOpensTvActivityAndTvFeatureShowsUnsupportedDialog() {
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        // The television UI mode alone makes start hand off to TvActivity.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity tv = start();
        Intent started = shadowOf(tv).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(TvActivity.class.getName(), started.getComponent().getClassName());
        // No WebView is added to the placeholder in TV mode.
        assertEquals(0, ((FrameLayout) tv.findViewById(R.id.webViewPlaceholder)).getChildCount());

        // Back in normal mode with the feature flag set, no activity is started and the
        // unsupported dialog shows instead.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        shadowOf(app.getPackageManager()).setSystemFeature("com.google.android.tv", true);
        MainActivity noTv = start();
        assertNull(shadowOf(noTv).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.tv_unsupported_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void menuItemsFollowPageAndRating() {
        TestHost.skipIntro();
        // With remind-later off, the rate item is expected hidden.
        prefs.edit().putBoolean("ratingRemindLater", false).commit();
        MainActivity activity = start();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        assertNotNull(menu.findItem(R.id.media_route_menu_item));
        assertFalse(menu.findItem(R.id.rate_menu_item).isVisible());
        // on the start page the navigation items give way to the start page's own bar
        assertFalse(menu.findItem(R.id.back_menu_item).isVisible());
        // On the start page both back and refresh are hidden.
        assertFalse(menu.findItem(R.id.refresh_menu_item).isVisible());
        assertTrue(visible(activity, R.id.actionBarBackgroundLayout));
        // cast off shows exactly while the cast item is hidden
        assertEquals(!menu.findItem(R.id.media_route_menu_item).isVisible(),
                menu.findItem(R.id.cast_off_menu_item).isVisible());

        // a page loading: stop loading instead of refresh; loaded: refresh
        activity.pageLoading = true;
        // Setting a page URL takes the activity off the start page so navigation items show again.
        activity.currentWebpageUrl = "http://127.0.0.1/page.html";
        // The menu is rebuilt only after invalidateOptionsMenu and an idle, so it is fetched again
        // before each check.
        activity.invalidateOptionsMenu();
        idle();
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.back_menu_item).isVisible());
        assertTrue(menu.findItem(R.id.cancel_loading_menu_item).isVisible());
        assertFalse(menu.findItem(R.id.refresh_menu_item).isVisible());
        // Loading finished: refresh replaces stop loading.
        activity.pageLoading = false;
        activity.invalidateOptionsMenu();
        idle();
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.refresh_menu_item).isVisible());
        assertFalse(menu.findItem(R.id.cancel_loading_menu_item).isVisible());
    }

    // onResume measures "within 1 s of the pause" by the wall clock: move the recorded pause back
    private static void longAgoPaused(MainActivity activity) {
        // Example: with a pause recorded at time t and a resume a few milliseconds later, the
        // resume falls inside the 1 s window; moving t back by 2000 ms puts it outside.
        Long paused = ReflectionHelpers.getField(activity, "lastPauseTime");
        ReflectionHelpers.setField(activity, "lastPauseTime", paused - 2000);
    }

    @Test
    public void lifecycleReleasesServersAndRestoresState() {
        TestHost.skipIntro();
        // The controller is kept so the test can drive single lifecycle steps on the same
        // activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        assertNotNull(ReflectionHelpers.getField(activity, "localVideoServer"));
        WebView webView = (WebView) ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);

        // quick pause and resume: the same browser, servers still up
        controller.pause().resume();
        idle();
        // assertSame requires the very same WebView object, not an equal one.
        assertSame(webView, ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0));
        assertNotNull(ReflectionHelpers.getField(activity, "localVideoServer"));

        // background playback keeps the local server over a stop
        activity.castingLocalVideo = true;
        // With castingLocalVideo set, a stop must keep the local server and mark the app as in the
        // background.
        controller.pause().stop();
        idle();
        assertNotNull(ReflectionHelpers.getField(activity, "localVideoServer"));
        assertTrue(MainActivity.isInBackground);

        // a start request while in the background waits for the foreground
        activity.startKeepAliveService();
        // The request made while in the background is only recorded, not run.
        assertTrue(MainActivity.pendingBackgroundStart);
        // Without this, the resume falls within 1 s of the pause and would not count as a full
        // return to the foreground.
        longAgoPaused(activity);
        controller.restart().resume();
        idle();
        assertFalse(MainActivity.pendingBackgroundStart);
        // After the full resume the deferred request ran: KeepAwakeService was started and the
        // toast announced it.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(KeepAwakeService.class.getName(), service.getComponent().getClassName());
        assertEquals(app.getString(R.string.cast_background_service_now_is_started_toast), ShadowToast.getTextOfLatestToast());

        // without background playback a stop releases it; a full resume starts it again
        activity.castingLocalVideo = false;
        controller.pause().stop();
        idle();
        // Without background playback the stop drops the server reference.
        assertNull(ReflectionHelpers.getField(activity, "localVideoServer"));
        longAgoPaused(activity);
        controller.restart().resume();
        idle();
        // The full resume creates the server again.
        assertNotNull(ReflectionHelpers.getField(activity, "localVideoServer"));

        // saved state comes back in a new activity: the page shown and the live-stream flag
        MainActivity.urlField.setText("http://127.0.0.1/page.html");
        // Loads the typed URL so that currentWebpageUrl holds it when state is saved.
        activity.loadUrlFromInput(false, false, false);
        // isLivestream has no setter here, so it is set by reflection to check that it survives
        // the restore.
        ReflectionHelpers.setField(activity, "isLivestream", true);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The old activity is destroyed before the new one is built, so the restore cannot rely on
        // it.
        controller.pause().stop().destroy();
        // setup(state) hands the saved bundle to the new activity's creation and restore steps.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        idle();
        assertEquals("http://127.0.0.1/page.html", restored.currentWebpageUrl);
        WebView restoredView = (WebView) ((FrameLayout) restored.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        // The restored activity reloads the saved page rather than the homepage.
        assertEquals("http://127.0.0.1/page.html", shadowOf(restoredView).getLastLoadedUrl());
        assertTrue((Boolean) ReflectionHelpers.getField(restored, "isLivestream"));
    }
}
