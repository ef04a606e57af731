/*
 * Drives MainActivity under Robolectric against a loopback MockWebServer to check two serving
 * paths. The first is videos chosen with the file picker or shared as a content link, which the
 * app casts as an http URL on its own "/video" server. The second is remote streams, which it
 * casts through its "/dlnaproxy" proxy. Each test first calls start, which builds the activity and
 * waits until the auto-connected cast session exists; castMedia then reads what the remote player
 * was told to load. Tests fetch the cast URLs with OkHttp and compare bodies, ranges and rewritten
 * playlists with what the mock server sent and recorded. tearDown releases the app's services and
 * stops its HTTP server after every test.
 */
package de.zallarex.castbrowsernexusplayer;

import static de.zallarex.castbrowsernexusplayer.TestHost.idleInSteps;
import static de.zallarex.castbrowsernexusplayer.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Casting a local video through the app's "/video" server, and streams through its proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocalCastAndProxyTest {

    private static final String AUTHORITY = "de.zallarex.castbrowsernexusplayer.provider";

    /**
     * The 5-second read timeout makes a response from the app's server or proxy that never
     * completes fail the test instead of blocking it.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build();
    private MockWebServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.resetForPaidCast();

        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    private void start() {
        // Launches the app the way the launcher does; tests that need a VIEW intent call
        // start(Intent) directly.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private void start(Intent intent) {
        // Setting the class here lets the launcher intent and a VIEW intent reach MainActivity by
        // the same path.
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs queued main-looper work so that discovery and auto-connect finish before the
        // session is checked; every test casts only after this assertion passes.
        idleInSteps();
        // discovery adds the receiver; auto-connect selects it, connects and launches
        assertNotNull("cast session", ReflectionHelpers.getField(activity, "castSessionId"));
    }

    private File videoFile(byte[] bytes) throws Exception {
        // Each call overwrites the same file; the tests expect this name, space included, back as
        // the cast title.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "holiday clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @After
    public void tearDown() throws Exception {
        // Guarded because activity stays null when start never assigned it.
        if (activity != null) {
            activity.releaseServices();
            ((NanoHTTPD) ReflectionHelpers.getField(activity, "httpServer")).stop();
        }
        server.shutdown();
    }

    private MediaInfo castMedia() {
        // The remote player's media info is null until something is cast, which is why the tests
        // assert it non-null before reading it.
        RemoteMediaPlayer player = ReflectionHelpers.getField(activity, "remotePlayer");
        return player.getMediaInfo();
    }

    private String base() {
        // Upstream base URL; stream and segment URLs built from it make the app and the proxy
        // fetch from the mock server.
        return "http://127.0.0.1:" + server.getPort();
    }

    /**
     * The user opens "open videos"; the picker covers the app (stop), returns the file (the result
     * arrives after onStart, before onResume).
     */
    private void pick(Uri uri) {
        shadowOf(activity).clickMenuItem(R.id.browser_open_videos);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The activity is paused and stopped before the result arrives, so the app must handle the
        // picker's result on a stopped activity that is being restarted.
        controller.pause().stop();
        idleInSteps();
        controller.restart();
        // The chosen URI comes back as the data of the result intent, as ACTION_GET_CONTENT
        // returns it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        controller.resume();
        idleInSteps();
    }

    @Test
    public void pickedFileIsServedAndCast() throws Exception {
        start();
        // A pattern rather than zeros lets the range check catch an offset error: index 1000 holds
        // (byte) 7000 = 88, index 1001 holds (byte) 7007 = 95.
        byte[] bytes = new byte[100_000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        pick(FileProvider.getUriForFile(activity, AUTHORITY, videoFile(bytes)));

        MediaInfo media = castMedia();
        assertNotNull("cast", media);
        String url = media.getContentId();
        // The cast URL must point at the app's loopback server under "/video?", not at the content
        // URI.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.contains("/video?"));
        assertEquals("holiday clip.mp4", media.getMetadata().getString(MediaMetadata.KEY_TITLE));

        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            assertTrue(response.header("Content-Type"), response.header("Content-Type").startsWith("video/"));
            assertEquals(String.valueOf(bytes.length), response.header("Content-Length"));
            assertTrue(Arrays.equals(bytes, response.body().bytes()));
        }
        // "bytes=1000-1999" is inclusive, so 1000 bytes; copyOfRange(1000, 2000) excludes its end,
        // so the two name the same slice, which must come back with 206.
        try (Response response = client.newCall(new Request.Builder().url(url).header("Range", "bytes=1000-1999").build()).execute()) {
            assertEquals(206, response.code());
            assertTrue(Arrays.equals(Arrays.copyOfRange(bytes, 1000, 2000), response.body().bytes()));
        }
    }

    @Test
    public void sharedContentLinkIsCastAsLocalVideo() throws Exception {
        // The file and its URI exist before the activity launches, because the ACTION_VIEW intent
        // carries that URI at start.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), AUTHORITY, videoFile(new byte[1000]));
        start(new Intent(Intent.ACTION_VIEW, uri));
        // Advances the main looper six seconds so that work scheduled for handling the shared link
        // runs before the cast is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        MediaInfo media = castMedia();
        assertNotNull("cast", media);
        assertTrue(media.getContentId(), media.getContentId().matches("http://127\\.0\\.0\\.1:\\d+/video\\?\\d+"));
        assertEquals("holiday clip.mp4", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    @Test
    public void unreadablePickedFileShowsTheErrorDialog() throws Exception {
        start();
        // The URI uses the app's authority but a path the test never wrote, so reading it fails
        // and the app must show its loading-failed dialog.
        pick(Uri.parse("content://" + AUTHORITY + "/elsewhere/clip.mp4"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("error dialog", dialog != null && dialog.isShowing());
        assertEquals(activity.getString(R.string.cast_local_videos_loading_failed_title), String.valueOf(shadowOf(dialog).getTitle()));
        // The positive button of that dialog offers screen mirroring in place of local casting.
        assertEquals(activity.getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring),
                String.valueOf(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
    }

    @Test
    public void playlistThroughTheProxyHasItsLinksRewritten() throws Exception {
        start();
        // a stream of a host the app always proxies (told by the page's Referer)
        String stream = base() + "/live/index.m3u8?token=abc";
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://newplayjj.com/embed/1");
        // The Referer given with the found media must later reach the upstream request the proxy
        // makes.
        activity.handleMediaFound(new MediaItem(stream, "application/x-mpegURL", headers), false);
        idleInSteps();
        // One segment lives on the mock server over http and one on another host over https, so
        // both rewrite forms are checked in one playlist.
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\n" + base() + "/live/seg1.ts?token=abc\n"
                + "#EXTINF:4,\nhttps://cdn.example/live/seg2.ts?token=abc\n";
        // The first queued response answers the app's own playlist fetch, which opens the quality
        // list dialog that waitUntil polls for.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(playlist));
        activity.castVideo(stream, false);
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.getListView() != null;
        });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // adaptive quality
        idleInSteps();
        server.takeRequest(); // the picker's own fetch

        String castUrl = castMedia().getContentId();
        // proxyPort is read after casting, since the proxy URL in the cast depends on the port the
        // app bound.
        int proxyPort = ReflectionHelpers.getField(activity, "proxyPort");
        String proxy = "http://127.0.0.1:" + proxyPort;
        // Cast URL form: the proxy base, "/dlnaproxy/", then the upstream host:port, path and
        // query unchanged.
        assertEquals(proxy + "/dlnaproxy/127.0.0.1:" + server.getPort() + "/live/index.m3u8?token=abc", castUrl);

        // The second queued response answers the proxy's upstream fetch when the test pulls the
        // cast URL.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(playlist));
        String body;
        try (Response response = client.newCall(new Request.Builder().url(castUrl).build()).execute()) {
            assertEquals(200, response.code());
            body = response.body().string();
        }
        RecordedRequest upstream = server.takeRequest();
        // The proxy must keep the path and query upstream and send the Referer recorded by
        // handleMediaFound.
        assertEquals("/live/index.m3u8?token=abc", upstream.getPath());
        assertEquals("https://newplayjj.com/embed/1", upstream.getHeader("Referer"));
        // The http segment on the mock server becomes "/dlnaproxy/host:port/path", the https one
        // becomes "/dlnaproxys/host/path" with no port; tags and every other line pass through
        // unchanged.
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\n"
                + proxy + "/dlnaproxy/127.0.0.1:" + server.getPort() + "/live/seg1.ts?token=abc\n"
                + "#EXTINF:4,\n" + proxy + "/dlnaproxys/cdn.example/live/seg2.ts?token=abc\n", body);
    }

    @Test
    public void mediaPassesThroughTheProxyWithItsRange() throws Exception {
        start();
        byte[] part = "0123456789".getBytes("US-ASCII");
        // The mock answers as a partial response holding bytes 10 to 19 of a 1000-byte file.
        server.enqueue(new MockResponse().setResponseCode(206)
                .setHeader("Content-Type", "video/mp4")
                .setHeader("Accept-Ranges", "bytes")
                .setHeader("Content-Range", "bytes 10-19/1000")
                .setBody(new okio.Buffer().write(part)));
        int proxyPort = ReflectionHelpers.getField(activity, "proxyPort");
        // The proxy URL is built by hand, with nothing cast, so the proxy is tested on its own.
        String url = "http://127.0.0.1:" + proxyPort + "/dlnaproxy/127.0.0.1:" + server.getPort() + "/media/v.mp4?sig=1";
        // The proxy must pass through the 206 status, Content-Range, Content-Type and body as the
        // upstream sent them.
        try (Response response = client.newCall(new Request.Builder().url(url).header("Range", "bytes=10-19").build()).execute()) {
            assertEquals(206, response.code());
            assertEquals("bytes 10-19/1000", response.header("Content-Range"));
            assertTrue(response.header("Content-Type"), response.header("Content-Type").startsWith("video/mp4"));
            assertTrue(Arrays.equals(part, response.body().bytes()));
        }
        RecordedRequest upstream = server.takeRequest();
        assertEquals("/media/v.mp4?sig=1", upstream.getPath());
        // The client's Range header must also reach the upstream unchanged.
        assertEquals("bytes=10-19", upstream.getHeader("Range"));
    }
}
