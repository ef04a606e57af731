/*
 * Robolectric tests of MainActivity's ad blocking, its ad detection for free users and its popup
 * handling, plus direct checks of AdBlocker's host matching. setUp starts a MockWebServer on
 * loopback and builds the activity. It then takes the WebView from the placeholder with its
 * WebViewClient and WebChromeClient, and simulates a page start for the server's index page. The
 * tests call the clients' callbacks directly: they intercept requests through TestHost, open
 * popups through onCreateWindow and turn the user premium with buyPremium. The server's request
 * count shows which requests were actually fetched from it.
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
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The ad blocker, the ad detection for free users and the popup blocker. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

    private MockWebServer server;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port, read back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort();

        TestHost.skipIntro();
        TestHost.useLoopbackAddress();
        // The static field is cleared so a view from an earlier test's activity does not carry
        // over.
        MainActivity.urlField = null;

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        FrameLayout placeholder = activity.findViewById(R.id.webViewPlaceholder);
        // The activity's WebView is the placeholder's first child; a popup shown in place is added
        // after it.
        webView = (WebView) placeholder.getChildAt(0);
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
        client.onPageStarted(webView, base + "/index.html", null);
        client.doUpdateVisitedHistory(webView, base + "/index.html", false);
        // Advances the main looper's clock by 300 ms, so tasks posted with a delay after the page
        // start have run before a test begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The premium purchase comes in; the activity reads the ad-blocker setting when it resumes
     * (after at least a second away: a quicker return only resumes the WebView).
     */
    private void buyPremium() throws Exception {
        // A purchase of the product "premium", not yet acknowledged, with token "t" and an empty
        // signature.
        Purchase purchase = new Purchase("{\"productId\":\"premium\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":false}", "");
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        controller.pause();
        // 1100 ms is past the one-second limit, so this resume re-reads the ad-blocker setting.
        Thread.sleep(1100);
        controller.resume();
        idle();
    }

    private WebResourceResponse intercept(String url) {
        return TestHost.intercept(client, webView, url);
    }

    /** The snackbar's message view showing this text, or null. */
    private static TextView findText(View view, String text) {
        // Depth-first search of the view tree for a visible TextView whose text equals the given
        // text exactly; the first hit is returned.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private TextView snackbar(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** The page opens a window; the popup WebView then starts loading url. */
    private WebView openPopup(String url) {
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The transport travels in a Message on a main-looper handler, and onCreateWindow fills
        // the new WebView into it.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // Not a dialog, started by a user gesture; true means the activity accepted the window.
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        assertNotNull(popup);
        // The popup's URL becomes known only through this page start, so the tests rely on it to
        // trigger the activity's handling.
        shadowOf(popup).getWebViewClient().onPageStarted(popup, url, null);
        idle();
        return popup;
    }

    @Test
    public void withTheAdBlockerOnAdRequestsGetAnEmptyAnswer() throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><head></head><body>Hello</body></html>"));
        buyPremium();

        // After the purchase, a listed ad host gets an empty text/plain answer built locally.
        WebResourceResponse ad = intercept("https://securepubads.g.doubleclick.net/tag/js/gpt.js");
        assertNotNull(ad);
        assertEquals("text/plain", ad.getMimeType());
        assertEquals("", TestHost.body(ad));

        WebResourceResponse page = intercept(base + "/index.html");
        assertTrue(TestHost.body(page).contains("Hello"));
        // One request: only the page reached the mock server.
        assertEquals(1, server.getRequestCount());

        // a video the page script reports from an ad host is not offered
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("HtmlViewer");
        // Because it is reported from an ad host, the video is dropped, and the status text stays
        // at the search message.
        bridge.mediaSrc("https://ads.doubleclick.net/preroll/clip.mp4");
        idle();
        assertEquals("Searching for videos on this page…", ((TextView) activity.findViewById(R.id.movielink)).getText().toString());
    }

    @Test
    public void withoutAPurchaseTheThirtiethAdOffersTheAdBlocker() throws Exception {
        String message = "Ads and trackers found on this page.";
        // Twenty-nine distinct ad URLs pass through unblocked (null) and stay below the threshold.
        for (int i = 1; i <= 29; i++) {
            assertNull(intercept("https://ad.doubleclick.net/slot/" + i + ".js"));
        }
        // the same ad again is not counted
        assertNull(intercept("https://ad.doubleclick.net/slot/29.js"));
        idle();
        assertNull(snackbar(message));

        // A new URL on a different listed host is the thirtieth distinct ad and raises the
        // snackbar.
        assertNull(intercept("https://www.googletagservices.com/tag/30.js"));
        idle();
        TextView text = snackbar(message);
        assertNotNull(text);
        ViewGroup bar = (ViewGroup) text.getParent();
        // The snackbar layout puts the action button right after the message text.
        View action = bar.getChildAt(1);
        assertEquals("Block", ((TextView) action).getText().toString());
        action.performClick();
        idle();

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // the purchase flow ran: the billing stand-in answers it with a cancelled purchase
        assertEquals("Purchase canceled", ShadowToast.getTextOfLatestToast());
        // None of the ad URLs points at the local server, so its request count stays 0.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void popupsAreHeldForTheUser() throws Exception {
        String popupUrl = "http://popup.example/offer.html";
        // For a free user, a popup is held behind an Allow/Block dialog.
        openPopup(popupUrl);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Allow", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Block", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Allow loads the popup's URL in the main WebView instead of a separate window.
        assertEquals(popupUrl, shadowOf(webView).getLastLoadedUrl());

        buyPremium();
        // Clearing the recorded dialogs makes the next null check prove that no new dialog
        // appeared.
        ShadowAlertDialog.reset();
        openPopup("https://pop.popads.net/go");
        assertNotNull(snackbar("Pop-up window blocked."));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // a sign-in popup is shown in place, over the page
        FrameLayout placeholder = activity.findViewById(R.id.webViewPlaceholder);
        openPopup("https://accounts.google.com/o/oauth2/auth?client_id=x");
        // The sign-in popup is added to the placeholder next to the main WebView, giving two
        // children.
        assertEquals(2, placeholder.getChildCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the dialog for a popup to a new host does not wait for that host's lookup (held up here)
        CountDownLatch busy = new CountDownLatch(1);
        // Occupies the shared serial executor for up to 3 s; the await limit keeps the test from
        // hanging if countDown is never reached.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        long start = System.currentTimeMillis();
        openPopup("http://offers.example/deal.html");
        long took = System.currentTimeMillis() - start;
        // Released right after timing so the blocked task ends; the 1 s limit is well below the 3
        // s hold.
        busy.countDown();
        assertTrue("took " + took + " ms", took < 1000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** A page in a popup reaches apps through intent: links as a browser link would, never a screen of this app. */
    @Test
    public void popupIntentLinksStartOnlyBrowsableActivities() {
        WebView popup = openPopup("about:blank");
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        // An intent naming one of this app's own activities is consumed (true) but starts nothing.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "intent:#Intent;component=" + activity.getPackageName() + "/.SettingsActivity;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An intent with an https scheme is turned into a browsable view of the same https
        // address.
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, "intent://example.org/watch#Intent;scheme=https;end"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/watch", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void scriptDialogInfoNamesThePageHost() {
        // The JsResult receiver does nothing; the test only reads the info dialog the alert
        // raises.
        assertTrue(chrome.onJsAlert(webView, "https://news.example.org/article", "You won!", new JsResult(r -> { })));
        idle();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        String text = shadowOf(info).getMessage().toString();
        assertTrue(text, text.contains("news.example.org"));
    }

    @Test
    public void blockListMatchesHostsAndTheirSubdomains() {
        // Built directly on the application context, without an activity.
        AdBlocker blocker = new AdBlocker(RuntimeEnvironment.getApplication());
        // Matching covers the listed host itself, any subdomain, and scheme and host in mixed
        // case. A listed name inside a longer host, a name that only ends with it, a path that
        // contains it and text that is not a URL do not match.
        assertTrue(blocker.shouldBlock("https://doubleclick.net/x"));
        assertTrue(blocker.shouldBlock("https://stats.g.doubleclick.net/collect?v=1"));
        assertTrue(blocker.shouldBlock("HTTP://Ads.DoubleClick.NET/x.js"));
        assertTrue(blocker.isBlocked("https://cdn.taboola.com/libtrc/loader.js"));
        assertFalse(blocker.shouldBlock("https://doubleclick.net.example.org/x"));
        assertFalse(blocker.shouldBlock("https://notdoubleclick.net/x"));
        assertFalse(blocker.shouldBlock("https://example.org/doubleclick.net/x"));
        assertFalse(blocker.shouldBlock("not a url"));
        assertFalse(blocker.isBlocked("https://example.org/video.mp4"));
    }
}
