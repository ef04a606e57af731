/*
 * Tests the HLS quality picker that castVideo shows for a playlist: the master playlist is fetched
 * from a loopback MockWebServer, its variants are listed in bandwidth order after fixed rows, and
 * the chosen row decides the URL and segment format loaded on the remote player. setUp resets
 * state for casting through TestHost, starts the server, builds the activity and idles until a
 * cast session exists. tearDown releases the activity's services, stops its NanoHTTPD server and
 * shuts down the mock server. Each test queues the playlist response with enqueue before calling
 * castVideo, because the mock answers requests in queue order. Results are read by reflection on
 * the activity's remotePlayer.
 */
package de.zallarex.castbrowsernexusplayer;

import static de.zallarex.castbrowsernexusplayer.TestHost.idleInSteps;
import static de.zallarex.castbrowsernexusplayer.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.CookieManager;
import android.widget.ListAdapter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The HLS quality picker, with the playlist served from 127.0.0.1 and the Cast stand-in connected. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HlsQualityTest {

    // five fixed rows (header, adaptive, three expert rows: the Play services stand-in is there)
    private static final int FIRST_VARIANT_ROW = 5;

    private MockWebServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.resetForPaidCast();

        server = new MockWebServer();
        // Binds loopback on a free port; base() reads that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleInSteps();
        // discovery adds the receiver; auto-connect selects it, connects and launches
        assertNotNull("cast session", ReflectionHelpers.getField(activity, "castSessionId"));
    }

    @After
    public void tearDown() throws Exception {
        activity.releaseServices();
        ((NanoHTTPD) ReflectionHelpers.getField(activity, "httpServer")).stop();
        server.shutdown();
    }

    private AlertDialog waitForPicker() {
        String title = activity.getString(R.string.cast_hls_quality_picker_title);
        // castVideo fetches the playlist off the main thread, so this waits until the latest
        // dialog is showing and carries the picker title.
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.contentEquals(shadowOf(d).getTitle());
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checked again so a timeout fails with a message instead of a null dialog later.
        assertTrue("quality picker shown", dialog != null && dialog.isShowing()
                && title.contentEquals(shadowOf(dialog).getTitle()));
        return dialog;
    }

    /**
     * Unlike FindVideosTest's chooserRows, this keeps the header row, so list indexes equal the
     * positions clickOnItem takes.
     */
    private static List<String> rows(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    private MediaInfo castMedia() {
        // Read by reflection; getMediaInfo gives null until something is loaded, which
        // castContentId passes on as null.
        RemoteMediaPlayer player = ReflectionHelpers.getField(activity, "remotePlayer");
        return player.getMediaInfo();
    }

    private String castContentId() {
        MediaInfo info = castMedia();
        return info == null ? null : info.getContentId();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    private String master() {
        return base() + "/hls/sub/master.m3u8";
    }

    private void serveMaster() {
        // Three variants: a parent-relative URI, a sibling-relative URI and an absolute one; the
        // first has both BANDWIDTH and AVERAGE-BANDWIDTH, the third no RESOLUTION.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(
                "#EXTM3U\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,AVERAGE-BANDWIDTH=2000000,RESOLUTION=1280x720\n"
                        + "../hi/index.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n"
                        + "low/index.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=1500000\n"
                        + base() + "/abs/mid.m3u8\n"));
    }

    @Test
    public void castingPlaylistOffersVariantsAndCastsThePickedOne() throws Exception {
        // a stream the page reported: HLS by its type only, with the page as Referer and Origin
        String stream = base() + "/hls/sub/master";
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", base() + "/page.html");
        headers.put("Origin", base());
        // The URL has no .m3u8 extension, so only the reported type marks it as HLS; the headers
        // are the ones the playlist request must carry.
        activity.handleMediaFound(new MediaItem(stream, "application/x-mpegURL", headers), false);
        idleInSteps();
        String page = ReflectionHelpers.getField(activity, "currentWebpageUrl");
        // The cookie is set for the current page and must arrive on the playlist request.
        CookieManager.getInstance().setCookie(page, "sid=abc");
        serveMaster();
        activity.castVideo(stream, false);
        AlertDialog dialog = waitForPicker();
        assertFalse("spinner closed", activity.loadingDialog != null && activity.loadingDialog.isShowing());

        // The first recorded request is the master playlist fetch.
        RecordedRequest request = server.takeRequest();
        assertEquals("/hls/sub/master", request.getPath());
        assertNotNull(request.getHeader("User-Agent"));
        assertEquals(base() + "/page.html", request.getHeader("Referer"));
        assertEquals(base(), request.getHeader("Origin"));
        assertEquals("sid=abc", request.getHeader("Cookie"));

        List<String> rows = rows(dialog);
        // Three variant rows after the fixed rows, ordered by BANDWIDTH: 800000 → "0.8 Mbps",
        // 1500000 → "1.5 Mbps", 2500000 → "2.5 Mbps"; the 720p row uses BANDWIDTH, not its 2000000
        // average, and the row without RESOLUTION shows only the rate.
        assertEquals(FIRST_VARIANT_ROW + 3, rows.size());
        assertEquals("640x360 (0.8 Mbps)", rows.get(FIRST_VARIANT_ROW));
        assertEquals("1.5 Mbps", rows.get(FIRST_VARIANT_ROW + 1));
        assertEquals("1280x720 (2.5 Mbps)", rows.get(FIRST_VARIANT_ROW + 2));

        // The 720p row's "../hi/index.m3u8", resolved against /hls/sub/master, gives
        // /hls/hi/index.m3u8.
        shadowOf(dialog).clickOnItem(FIRST_VARIANT_ROW + 2);
        idleInSteps();
        assertEquals(base() + "/hls/hi/index.m3u8", castContentId());
    }

    @Test
    public void variantUrisResolveAgainstThePlaylistUrlInBandwidthOrder() throws Exception {
        // Served without a Content-Type; six URIs with one of each kind of relative or absolute
        // reference.
        server.enqueue(new MockResponse().setBody(
                "#EXTM3U\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=600000\n"
                        + "//127.0.0.1:" + server.getPort() + "/a.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=500000\n"
                        + "/root/b.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=400000\n"
                        + "./c.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=300000\n"
                        + "../d.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=10000000\n"
                        + "e.m3u8?t=1\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2000000\n"
                        + "https://cdn.example/f.m3u8\n"
                        // a truncated playlist: the last stream tag has no URI line
                        + "#EXT-X-STREAM-INF:BANDWIDTH=700000\n"));
        // master() ends in /hls/sub/master.m3u8, the base every relative URI below resolves
        // against.
        activity.castVideo(master(), false);
        waitForPicker();

        List<String> urls = new ArrayList<>();
        for (MainActivity.StreamVariant v : activity.hlsVariants) {
            urls.add(v.getUrl());
        }
        // Traced by bandwidth: 300000 "../d" → /hls/d, 400000 "./c" → /hls/sub/c, 500000
        // "/root/b", 600000 scheme-relative → http base /a, 2000000 the cdn URL, 10000000
        // "e.m3u8?t=1" keeps its query; the 700000 tag without a URI line gives no variant, so six
        // of seven tags remain.
        assertEquals(Arrays.asList(
                base() + "/hls/d.m3u8",
                base() + "/hls/sub/c.m3u8",
                base() + "/root/b.m3u8",
                base() + "/a.m3u8",
                "https://cdn.example/f.m3u8",
                base() + "/hls/sub/e.m3u8?t=1"), urls);
    }

    @Test
    public void adaptiveExpertAndFailedPlaylistsCastTheMasterUrl() throws Exception {
        serveMaster();
        activity.castVideo(master(), false);
        // Row 1 is adaptive: the master URL is cast with no HLS segment format.
        shadowOf(waitForPicker()).clickOnItem(1);
        idleInSteps();
        assertEquals(master(), castContentId());
        assertNull(castMedia().getHlsSegmentFormat());

        serveMaster();
        activity.castVideo(master(), false);
        // Row 2, the first expert row: the master URL again, with segment format "ts".
        shadowOf(waitForPicker()).clickOnItem(2);
        idleInSteps();
        assertEquals(master(), castContentId());
        assertEquals("ts", castMedia().getHlsSegmentFormat());

        // status 404: the playlist itself is cast, without a picker
        server.enqueue(new MockResponse().setResponseCode(404));
        String missing = base() + "/hls/missing.m3u8";
        activity.castVideo(missing, false);
        waitUntil(() -> missing.equals(castContentId()));
        assertEquals(missing, castContentId());

        // the connection fails (nothing listens on the port): the same
        int closedPort;
        // The socket is closed by try-with-resources after its port is read, leaving a port to
        // connect to that is not being served.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String broken = "http://127.0.0.1:" + closedPort + "/hls/broken.m3u8";
        activity.castVideo(broken, false);
        waitUntil(() -> broken.equals(castContentId()));
        assertEquals(broken, castContentId());
        // The failed fetch must also close the loading spinner.
        assertFalse("spinner closed", activity.loadingDialog != null && activity.loadingDialog.isShowing());
    }
}
