/*
 * Drives MainActivity's browser through the hooks a WebView host has: the address field's editor
 * action, menu items, back presses, Intents delivered with newIntent, and direct calls on the
 * WebViewClient and WebChromeClient the activity installed. Robolectric's WebView shadow records
 * loads, history and back/forward calls. The tests read those records, plus the static urlField,
 * activity fields, views, preferences and the latest AlertDialog, to see the outcome. setUp clears
 * the static localVideoUri so a shared video cannot leak from one test into the next. Each test
 * calls start() itself, so it can change preferences first.
 */
package de.zallarex.castbrowsernexusplayer;

import static de.zallarex.castbrowsernexusplayer.TestHost.idle;
import static de.zallarex.castbrowsernexusplayer.TestHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Address bar, navigation, page events, popups and links shared by other apps. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestHost.skipIntro();
        TestHost.useLoopbackAddress();
        TestHost.resetNetworkStatus();
        // The field is reset by reflection, and the shared-video test reads it back the same way.
        ReflectionHelpers.setStaticField(MainActivity.class, "localVideoUri", null);
    }

    /**
     * Leaves controller and activity set for the helpers below, all of which need start() to have
     * run first.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        activity = controller.get();
    }

    /**
     * The shadow WebView loads nothing, so tests fake page events by calling this installed
     * client's callbacks directly.
     */
    private WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private String lastLoaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * Sets the text, then fires IME_ACTION_GO, which is the same path as pressing Go on the
     * keyboard.
     */
    private void type(String text) {
        MainActivity.urlField.setText(text);
        MainActivity.urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /**
     * Clearing the field first means an empty field after a share proves that Intent supplied no
     * link, rather than showing a leftover from the previous share.
     */
    private void share(Intent intent) {
        MainActivity.urlField.setText("");
        controller.newIntent(intent);
        idle();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * True only when a TextView with exactly this text is found and actually shown; the snackbar
     * messages are checked this way.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void browsesTypedAddressHistoryAndSharedLink() {
        start();

        type("example.org");
        assertEquals("http://example.org", lastLoaded());

        // The page start reports the URL with a slash. That form is what the address bar shows and
        // what is saved as homepageUrlLastVisited.
        client().onPageStarted(activity.webView, "http://example.org/", null);
        assertEquals("http://example.org/", MainActivity.urlField.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeButtonLayout).getVisibility());
        assertEquals("http://example.org/",
                PreferenceManager.getDefaultSharedPreferences(app).getString("homepageUrlLastVisited", null));

        shadowOf(activity.webView).pushEntryToHistory("http://example.org/");
        shadowOf(activity.webView).pushEntryToHistory("http://example.org/next");
        // Going back must drop a pending video link and reset the cast hint to the no-video
        // message.
        activity.movieUrlToPlay = "http://example.org/video.mp4";
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.back_menu_item));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertEquals("", activity.movieUrlToPlay);
        assertEquals(app.getString(R.string.browser_no_videolink_found), activity.castHintText.getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.forward_menu_item));
        assertEquals(1, shadowOf(activity.webView).getGoForwardInvocations());

        // A shared ACTION_VIEW link fills the field and shows the snackbar at once; the load is
        // checked only after 2.6 s of looper time.
        share(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.net/watch")));
        assertEquals("https://example.net/watch", MainActivity.urlField.getText().toString());
        assertTrue(showsText(activity.getWindow().getDecorView(), app.getString(R.string.thirdparty_snackbar_msg)));
        idleFor(2600);
        assertEquals("https://example.net/watch", lastLoaded());
    }

    @Test
    public void typedInputLoadsUrlSearchOrYouTubeApp() {
        start();
        type("example.org/a?b=c");
        assertEquals("http://example.org/a?b=c", lastLoaded());
        type("https://example.org/page");
        assertEquals("https://example.org/page", lastLoaded());
        type("tom & jerry #1");
        // getQueryParameter decodes the query, so this shows the & and # reached the search intact
        // instead of splitting the query or starting a fragment.
        assertEquals("tom & jerry #1", Uri.parse(lastLoaded()).getQueryParameter("q"));
        type("localhost");
        assertEquals("http://www.google.com/search?q=localhost", lastLoaded());

        // No YouTube app and no store app: the store's web page (a browser handles http)
        TestHost.onlyBrowserInstalled(app);
        type("https://www.youtube.com/watch?v=abc");
        // The app, not the WebView, starts the outside activity, so the Intent is read from the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=com.google.android.youtube", started.getDataString());
        assertFalse(lastLoaded().contains("youtube"));

        // With the YouTube app: the link goes to it
        shadowOf(app).checkActivities(false);
        type("https://www.youtube.com/watch?v=abc");
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.youtube", started.getPackage());
        assertEquals("https://www.youtube.com/watch?v=abc", started.getDataString());
    }

    @Test
    public void sharedIntentTakesLinkFromDataTextSubjectThenClip() {
        start();

        // The link is looked for in data, then EXTRA_TEXT, then EXTRA_SUBJECT, then the clip. Each
        // case below removes the earlier sources so that the next one is used.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setData(Uri.parse("https://data.example/1"))
                .putExtra(Intent.EXTRA_TEXT, "https://text.example/2");
        share(send);
        assertEquals("https://data.example/1", MainActivity.urlField.getText().toString());

        share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see https://text.example/2, and more")
                .putExtra(Intent.EXTRA_SUBJECT, "https://subject.example/3"));
        assertEquals("https://text.example/2", MainActivity.urlField.getText().toString());

        share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "no link here")
                .putExtra(Intent.EXTRA_SUBJECT, "title https://subject.example/3"));
        assertEquals("https://subject.example/3", MainActivity.urlField.getText().toString());

        Intent clip = new Intent(Intent.ACTION_SEND).setType("text/plain");
        clip.setClipData(ClipData.newRawUri("", Uri.parse("https://clip.example/4")));
        share(clip);
        assertEquals("https://clip.example/4", MainActivity.urlField.getText().toString());

        // With no link in any source, the field stays empty and the error dialog is left showing.
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "just words"));
        assertEquals("", MainActivity.urlField.getText().toString());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.thirdparty_error_popup_title), title(error));
        assertTrue(error.isShowing());

        // A shared video goes into localVideoUri, not into the address field; 5.1 s of looper time
        // pass before that is checked.
        Uri video = Uri.parse("content://media/external/video/media/7");
        share(new Intent(Intent.ACTION_SEND).setType("video/mp4").setData(video));
        idleFor(5100);
        assertEquals(video, ReflectionHelpers.getStaticField(MainActivity.class, "localVideoUri"));
        assertEquals("", MainActivity.urlField.getText().toString());
    }

    @Test
    public void backClosesFullscreenThenPopupThenGoesBackThenAsksToQuit() {
        start();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();

        View video = new FrameLayout(activity);
        // The callback only records, through pageTitle, that the activity called it on the back
        // press.
        WebChromeClient.CustomViewCallback hidden = () -> activity.pageTitle = "fullscreen closed";
        chrome.onShowCustomView(video, hidden);
        activity.onBackPressed();
        assertEquals("fullscreen closed", activity.pageTitle);

        // onCreateWindow expects a Message whose obj is a WebViewTransport. The activity puts its
        // popup WebView there, and the test reads it back from the transport.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = activity.webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, message));
        WebView popup = activity.popupWebView;
        assertSame(popup, ((WebView.WebViewTransport) message.obj).getWebView());
        shadowOf(popup).getWebViewClient().onPageStarted(popup, "https://www.facebook.com/login", null);
        assertSame(activity.findViewById(R.id.webViewPlaceholder), popup.getParent());

        // Two history entries make going back possible, so a back press that makes no goBack call
        // shows the popup is closed first.
        shadowOf(activity.webView).pushEntryToHistory("http://example.org/");
        shadowOf(activity.webView).pushEntryToHistory("http://example.org/next");
        activity.onBackPressed();
        assertNull(activity.popupWebView);
        assertNull(popup.getParent());
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());

        // With the popup gone, the next press goes back through history.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        // The third press shows the quit prompt, and its positive button must move the task to the
        // back.
        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.browser_history_back_last_title), title(quit));
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pageEventsUpdateBarTitleMenuAndCatchRedirects() {
        start();
        // The menu is prepared only once, yet its items change visibility later, so the activity
        // keeps these items and updates them on page events.
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);

        type("https://www.example.org/page");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        client().onPageStarted(activity.webView, "https://www.example.org/page", null);
        assertTrue(menu.findItem(R.id.cancel_loading_menu_item).isVisible());
        assertFalse(menu.findItem(R.id.refresh_menu_item).isVisible());
        // A second page start on the same registrable domain is no redirect
        client().onPageStarted(activity.webView, "https://m.example.org/page", null);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // 300 ms of looper time moves past the 250 ms redirect window, so the next page start is
        // not paired with this one.
        idleFor(300);

        shadowOf(activity.webView).pushEntryToHistory("https://m.example.org/page");
        client().onPageFinished(activity.webView, "https://m.example.org/page");
        assertEquals("https://m.example.org/page", activity.currentWebpageUrl);
        assertFalse(activity.pageLoading);
        assertTrue(menu.findItem(R.id.refresh_menu_item).isVisible());
        assertFalse(menu.findItem(R.id.cancel_loading_menu_item).isVisible());

        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        ProgressBar progress = activity.findViewById(R.id.progressBar);
        // Progress below 100 shows the bar with that value; 100 hides it with GONE.
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // A history update with no page start still updates the address field.
        client().doUpdateVisitedHistory(activity.webView, "https://m.example.org/other", false);
        assertEquals("https://m.example.org/other", MainActivity.urlField.getText().toString());

        // The start page of the app hides the home button
        client().onPageStarted(activity.webView, activity.buildHomepageUrl(), null);
        assertEquals(View.GONE, activity.findViewById(R.id.homeButtonLayout).getVisibility());
        // Again past the window, so the home page start cannot pair with the next start as a
        // redirect.
        idleFor(300);

        // A page that starts another site's page within 250 ms is a redirect: the user decides
        client().onPageStarted(activity.webView, "https://www.example.org/page", null);
        client().onPageStarted(activity.webView, "https://ads.example.net/landing", null);
        AlertDialog redirect = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.browser_adblocker_popupblocker_redirect_title), title(redirect));
        // Accepting the dialog loads the other site's page.
        redirect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://ads.example.net/landing", lastLoaded());
    }

    @Test
    public void pageDialogsAnswerTheWebViewAndRendererCrashRecovers() {
        start();
        // Single slot that the handler overrides write into, so the test sees which answer each
        // dialog gave.
        final String[] answer = new String[1];

        client().onReceivedHttpAuthRequest(activity.webView, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username + ":" + password;
            }
        }, "example.org", "realm");
        AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.browser_http_auth_signin), title(auth));
        // The dialog view is a LinearLayout with the user field first and the masked password
        // field second.
        LinearLayout fields = (LinearLayout) shadowOf(auth).getView();
        EditText password = (EditText) fields.getChildAt(1);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        ((EditText) fields.getChildAt(0)).setText(" user ");
        password.setText("secret");
        auth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("user:secret", answer[0]);

        // SslError needs a certificate. The dialog message is expected to name the failing URL.
        SslCertificate cert = new SslCertificate("example.org", "CA", new Date(0L), new Date(1000L));
        client().onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                answer[0] = "cancelled";
            }
        }, new SslError(SslError.SSL_EXPIRED, cert, "https://example.org/"));
        AlertDialog ssl = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sslErrorTitle), title(ssl));
        assertTrue(String.valueOf(shadowOf(ssl).getMessage()).contains("https://example.org/"));
        // The negative button must answer through the handler's cancel().
        ssl.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("cancelled", answer[0]);

        WebView crashed = activity.webView;
        // Returning true tells WebView the app handled the dead renderer. The activity then puts a
        // new WebView in the placeholder, detaches the old one and shows the crash snackbar.
        assertTrue(client().onRenderProcessGone(crashed, null));
        assertNotSame(crashed, activity.webView);
        assertSame(activity.findViewById(R.id.webViewPlaceholder), activity.webView.getParent());
        assertNull(crashed.getParent());
        assertTrue(showsText(activity.getWindow().getDecorView(), app.getString(R.string.browser_crash_snackbar_msg)));
    }

    @Test
    public void refreshOfOutdatedStartPageLoadsCurrentStartPageForPremium() {
        // Set before start() so that the activity starts with premium already bought.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("iabPurchasedPremium", true).commit();
        start();
        // An old start-page address. Refreshing it must load buildHomepageUrl() and show that URL
        // in the field, instead of reloading the old page.
        String outdated = "https://www.example.com/tv-cast/old/index.html?app=free";
        client().onPageStarted(activity.webView, outdated, null);
        client().onPageFinished(activity.webView, outdated);
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_menu_item));

        assertEquals(activity.buildHomepageUrl(), MainActivity.urlField.getText().toString());
        assertEquals(activity.buildHomepageUrl(), lastLoaded());
    }
}
