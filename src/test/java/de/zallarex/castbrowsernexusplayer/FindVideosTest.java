/*
 * Robolectric tests drive MainActivity's WebView client and its "HtmlViewer" JavaScript bridge
 * against a loopback MockWebServer, and check what the cast hint, the multi-video link, the iframe
 * bar and the list choosers offer. setUp starts the server, whose dispatcher picks a body and
 * Content-Type by request path. It then resets static activity state, builds the activity and
 * takes the WebView, its client and the bridge out of the placeholder. Each test first calls
 * startPage so the activity has a current page, then feeds URLs through intercept or the bridge.
 * Detection finishes on background threads, so tests pump the main looper with waitFor. tearDown
 * restores the Vimeo config base URL that the Vimeo test overrides.
 */
package de.zallarex.castbrowsernexusplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Finding the videos of a page and offering them in the cast bar and the choosers. */
@RunWith(RobolectricTestRunner.class)
public class FindVideosTest {

    private MockWebServer server;
    private String base;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private MainActivity.JsBridge bridge;
    private String vimeoBase;
    /**
     * Written on the server's dispatcher thread and read by the test thread inside waitFor, hence
     * volatile; it counts every request whose path starts with /hls/.
     */
    private volatile int playlistFetches;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // /fake.mp4 answers HTML despite its .mp4 name, so a typed URL that looks like
                // media can be shown being loaded as an ordinary page.
                if (path.equals("/page.html") || path.equals("/fake.mp4")) {
                    return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                            .setBody("<html><head><title>T</title></head><body><video src=\"/v/clip.mp4\"></video></body></html>");
                }
                if (path.equals("/radio.m3u")) {
                    return new MockResponse().setHeader("Content-Type", "audio/x-mpegurl")
                            .setBody("#EXTM3U\n" + base + "/radio/one.mp3\n" + base + "/radio/two.mp3\n");
                }
                // Vimeo config JSON with one progressive 720p file and one HLS CDN playlist, both
                // pointing back at this server, in that order; the Vimeo test expects the chooser
                // to list them in the same order.
                if (path.equals("/video/123456/config")) {
                    return new MockResponse().setHeader("Content-Type", "application/json")
                            .setBody("{\"request\":{\"files\":{\"progressive\":[{\"quality\":\"720p\",\"url\":\""
                                    + base + "/vimeo/720/v.mp4\"}],\"hls\":{\"cdns\":{\"akfire\":{\"url\":\""
                                    + base + "/vimeo/hls/master.m3u8\"}}}}}}");
                }
                // Checked before the .m3u8 rule: these paths have no extension, so only the
                // #EXTM3U body and the audio/mpegurl type mark them as playlists.
                if (path.startsWith("/hls/")) {
                    playlistFetches++;
                    return new MockResponse().setHeader("Content-Type", "audio/mpegurl").setBody("#EXTM3U\n#EXT-X-VERSION:3\n");
                }
                if (path.endsWith(".m3u8")) {
                    return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody("#EXTM3U\n");
                }
                if (path.endsWith(".mp3")) {
                    return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody("ID3");
                }
                // any other path is a video: .mp4 files and extension-less stream URLs
                return new MockResponse().setHeader("Content-Type", "video/mp4; charset=binary").setBody("0000");
            }
        });
        // Port 0 lets the OS pick a free port; base is built afterwards because getPort needs a
        // started server.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort();
        // Saved so tearDown can put the static back after vimeoPageStreamsAreOffered points it at
        // this server.
        vimeoBase = vimeo.VimeoClient.configBaseUrl;

        TestHost.skipIntro();
        TestHost.useLoopbackAddress();
        // These statics outlive an activity in the same JVM, so a field or flag left by an earlier
        // test would otherwise leak into this one.
        MainActivity.urlField = null;
        MainActivity.isInBackground = false;

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work that activity setup posted to the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout placeholder = activity.findViewById(R.id.webViewPlaceholder);
        // The WebView is the placeholder's first child.
        webView = (WebView) placeholder.getChildAt(0);
        client = shadowOf(webView).getWebViewClient();
        // The bridge is registered under "HtmlViewer", the name the injected page script calls as
        // window.HtmlViewer.
        bridge = (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("HtmlViewer");
    }

    @After
    public void tearDown() throws Exception {
        vimeo.VimeoClient.configBaseUrl = vimeoBase;
        server.shutdown();
    }

    /** The WebView starts a page: page started, then the history entry. */
    private void startPage(String url) {
        client.onPageStarted(webView, url, null);
        client.doUpdateVisitedHistory(webView, url, false);
        // 300 ms of virtual time lets delayed main-thread work posted by the page start run before
        // the test continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private WebResourceResponse intercept(String url) {
        return TestHost.intercept(client, webView, url);
    }

    /** Runs the main looper (and lets background threads work) until done, at most 15 s of virtual time. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 150 rounds of 100 ms give at most 15 s of virtual time; the 10 ms real sleep gives
        // background threads time, since virtual time alone does not advance them.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // A final idle runs whatever the last round posted, and also runs when the condition
        // already held at entry.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView castHint() {
        return activity.findViewById(R.id.movielink);
    }

    private TextView multiVideoLink() {
        return activity.findViewById(R.id.multiplemovielink);
    }

    /** Rows of the latest list dialog, without its header row. */
    private static List<String> chooserRows() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> rows = new ArrayList<String>();
        // Starts at 1 to skip the header row; FindVideosTest compares only the listed URLs.
        for (int i = 1; i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    @Test
    public void videoOfALoadingPageIsOfferedInTheCastBar() throws Exception {
        String page = base + "/page.html";
        final String video = base + "/v/clip.mp4";
        startPage(page);

        // Intercepting the page returns its HTML with the detection script injected, which reports
        // videos back through window.HtmlViewer.videos.
        String html = TestHost.body(intercept(page));
        assertTrue(html.contains("window.HtmlViewer.videos("));

        // The video's body ("0000" from the dispatcher's fallback) passes through unchanged while
        // the URL is still detected from the response.
        assertEquals("0000", TestHost.body(intercept(video)));
        waitFor(() -> castHint().getText().toString().contains(video));
        assertEquals("Tap here to cast: " + video, castHint().getText().toString());
        assertEquals(View.GONE, multiVideoLink().getVisibility());

        // A long click on the hint copies the offered URL to the clipboard.
        castHint().performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(video, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Blocked file names and blob: URLs are not offered; an .m3u8 URL and a video/mp4 type with
     * parameters are; two videos open the chooser; one found twice, or again with a token, is
     * listed once.
     */
    @Test
    public void detectionRulesAndTheMultiVideoChooser() throws Exception {
        startPage(base + "/page.html");
        final String hls = base + "/live/index.m3u8";
        final String stream = base + "/stream?id=7";

        // Neither the blocked preroll name nor the blob: URL is stored, and the media source of
        // blank.mp4 is not either, so the hint still shows the searching text.
        bridge.videos(new String[]{base + "/ads/preroll.mp4", "blob:" + base + "/x"}, base + "/page.html", base);
        bridge.mediaSrc(base + "/v/blank.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Searching for videos on this page…", castHint().getText().toString());

        // Detected from its .m3u8 extension.
        intercept(hls);
        waitFor(() -> castHint().getText().toString().contains(hls));
        // the same playlist with a token replaces the stored one
        bridge.videos(new String[]{hls + "?token=1"}, base + "/page.html", base);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, multiVideoLink().getVisibility());

        // No extension: detected from the fallback's "video/mp4; charset=binary" type; as the
        // second distinct video it makes the multi-video link visible.
        intercept(stream);
        waitFor(() -> multiVideoLink().getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, multiVideoLink().getVisibility());

        // the page script reports the stream again
        bridge.videos(new String[]{stream}, base + "/page.html", base);
        shadowOf(Looper.getMainLooper()).idle();

        multiVideoLink().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tokenised playlist has replaced the plain one, and the re-reported stream appears
        // only once.
        assertEquals(List.of(hls + "?token=1", stream), chooserRows());
    }

    /**
     * A typed .mp4 URL is probed (without the page's cookies, on another host) and offered (cast
     * prompt), not loaded; one that answers HTML is loaded as a page.
     */
    @Test
    public void typedMediaUrlIsProbedAndOfferedNotLoaded() throws Exception {
        startPage(base + "/page.html");
        CookieManager.getInstance().setCookie(base + "/page.html", "session=page");
        final String video = "http://localhost:" + server.getPort() + "/typed/movie.mp4";
        MainActivity.urlField.setText(video);
        // IME_ACTION_GO submits the field as pressing Go on the keyboard does.
        MainActivity.urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> castHint().getText().toString().contains(video));
        assertEquals("Tap here to cast: " + video, castHint().getText().toString());
        // The probed media URL is offered, not loaded into the WebView.
        assertFalse(video.equals(shadowOf(webView).getLastLoadedUrl()));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals("Cast now", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Declining the cast prompt leaves the URL on the clipboard, as the assertion after it
        // shows.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(video, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Drains every recorded request (takeRequest blocks, so the loop is bounded by the count)
        // and checks only the probe of the typed path for a missing Cookie header.
        for (int i = server.getRequestCount(); i > 0; i--) {
            RecordedRequest probe = server.takeRequest();
            if (probe.getPath().equals("/typed/movie.mp4")) {
                assertNull(probe.getHeader("Cookie"));
            }
        }

        final String fake = base + "/fake.mp4";
        MainActivity.urlField.setText(fake);
        MainActivity.urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        // /fake.mp4 answers HTML, so after the probe it is loaded into the WebView as a page.
        waitFor(() -> fake.equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(fake, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void entriesOfAnM3uPlaylistAreReported() throws Exception {
        startPage(base + "/page.html");
        // Each of the playlist's two entries is reported, so the multi-video link appears and the
        // chooser lists both in file order.
        intercept(base + "/radio.m3u");
        waitFor(() -> multiVideoLink().getVisibility() == View.VISIBLE);
        multiVideoLink().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(base + "/radio/one.mp3", base + "/radio/two.mp3"), chooserRows());
    }

    /** HLS renditions found by their #EXTM3U body keep the playlist type and count as one stream. */
    @Test
    public void hlsRenditionsFoundByTheirBodyAreOneStream() throws Exception {
        startPage(base + "/page.html");
        final String master = base + "/hls/master?token=a";
        intercept(master);
        waitFor(() -> castHint().getText().toString().contains(master));

        // A second rendition with the same token; four fetches means the page's request plus the
        // playlist probe of each of the two URLs.
        intercept(base + "/hls/720p?token=a");
        // the page's request and the playlist probe of each URL
        waitFor(() -> playlistFetches == 4);
        // Expected to time out after 15 s of virtual time: it gives a wrong second entry time to
        // show before the link is asserted still hidden.
        waitFor(() -> multiVideoLink().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, multiVideoLink().getVisibility());
        assertEquals("Tap here to cast: " + master, castHint().getText().toString());
    }

    /** One player iframe: the bar loads it; two: the bar opens a chooser; other iframes show no bar. */
    @Test
    public void pageWithIframesShowsTheIframeBar() {
        startPage(base + "/page.html");
        View bar = activity.findViewById(R.id.iframePopup);
        // A YouTube embed and an ad banner are not player iframes, so the bar stays hidden.
        bridge.iframes(new String[]{"https://www.youtube.com/embed/x", base + "/ad/banner.html"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());

        String player = base + "/embed/42";
        bridge.iframes(new String[]{player});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a single player iframe, clicking the bar loads it directly.
        assertEquals(player, shadowOf(webView).getLastLoadedUrl());

        // A fresh page start before reporting two player iframes, which make the bar open a
        // chooser.
        startPage(base + "/page.html");
        bridge.iframes(new String[]{base + "/embed/1", base + "/player/2"});
        shadowOf(Looper.getMainLooper()).idle();
        bar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(base + "/embed/1", base + "/player/2"), chooserRows());
    }

    @Test
    public void vimeoPageStreamsAreOffered() throws Exception {
        // Points the Vimeo config requests at this server; the id 123456 in the page URL matches
        // the /video/123456/config path the dispatcher answers.
        vimeo.VimeoClient.configBaseUrl = base;
        startPage("https://vimeo.com/123456");
        waitFor(() -> multiVideoLink().getVisibility() == View.VISIBLE);
        multiVideoLink().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(base + "/vimeo/720/v.mp4", base + "/vimeo/hls/master.m3u8"), chooserRows());
    }
}
