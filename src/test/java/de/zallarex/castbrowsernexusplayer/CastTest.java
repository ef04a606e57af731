package de.zallarex.castbrowsernexusplayer;

import static de.zallarex.castbrowsernexusplayer.TestHost.idle;
import static de.zallarex.castbrowsernexusplayer.TestHost.prefs;
import static de.zallarex.castbrowsernexusplayer.TestHost.sleep;
import static de.zallarex.castbrowsernexusplayer.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import de.zallarex.castbrowsernexusplayer.util.KeepAwakeService;

/** Casting a found video to the stand-in Chromecast: discover, connect, load, control, fail over, stop. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    static final String PAGE = "http://127.0.0.1/videos/page.html";
    static final String VIDEO = "http://127.0.0.1/videos/clip.mp4";
    static final String TITLE = "Clip Page";

    private MainActivity activity;

    @Before
    public void setUp() {
        TestHost.resetForCast();
    }

    @After
    public void tearDown() {
        stopProxy(activity);
    }

    /** Stops the activity's proxy and local servers (nothing else stops the proxy). */
    static void stopProxy(MainActivity activity) {
        Object server = activity == null ? null : ReflectionHelpers.getField(activity, "httpServer");
        if (server != null) {
            ReflectionHelpers.callInstanceMethod(server, "stop");
        }
        if (activity != null) {
            activity.keepServicesOnStop = false;
            activity.releaseServices();
        }
    }

    /** The job: a paid user's page shows an .mp4, it is cast to the auto-selected receiver and controlled from the playbar. */
    @Test
    public void castsFoundVideoAndControlsItFromThePlaybar() {
        SharedPreferences.Editor paid = prefs().edit();
        // What a premium purchase stores (onPurchasesUpdated).
        paid.putBoolean("iabPurchasedPremium", true).putBoolean("playbarEnabled", true).commit();
        start();

        // Discovery found the stand-in receiver; it was selected, connected and the app launched.
        assertEquals(activity.getString(R.string.app_id), ReflectionHelpers.getStaticField(Cast.class, "runningAppId"));
        assertNotNull(ReflectionHelpers.getField(activity, "remotePlayer"));

        findVideoOnPage();
        activity.findViewById(R.id.movielink).performClick();
        idle();

        RemoteMediaPlayer player = ReflectionHelpers.getField(activity, "remotePlayer");
        MediaInfo info = player.getMediaInfo();
        assertNotNull(info);
        assertEquals(VIDEO, info.getContentId());
        assertEquals("video/mp4", info.getContentType());
        assertEquals(TITLE, info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(KeepAwakeService.class.getName(), service.getComponent().getClassName());

        // The playbar: shown while the media plays; the unknown duration shows as "Live".
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playToolbarLayout).getVisibility());
        assertEquals("Live", ((TextView) activity.findViewById(R.id.currentTimeTextview)).getText().toString());
        assertFalse(((SeekBar) activity.findViewById(R.id.playToolbarSeekbar)).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playToolbarPauseBtn).getVisibility());

        // pause, then forward and rewind by the playbar interval (20 s by default) from the
        // paused position; rewind stops at 1 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        activity.findViewById(R.id.playToolbarPauseBtn).performClick();
        idle();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, player.getMediaStatus().getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playToolbarPlayBtn).getVisibility());
        long paused = player.getApproximateStreamPosition();
        assertTrue(paused >= 30000L);
        activity.findViewById(R.id.playToolbarForwardBtn).performClick();
        idle();
        assertEquals(paused + 20000L, player.getApproximateStreamPosition());
        activity.findViewById(R.id.playToolbarRewindBtn).performClick();
        idle();
        assertEquals(paused, player.getApproximateStreamPosition());
        activity.findViewById(R.id.playToolbarRewindBtn).performClick();
        activity.findViewById(R.id.playToolbarRewindBtn).performClick();
        idle();
        assertEquals(1L, player.getApproximateStreamPosition());
        activity.findViewById(R.id.playToolbarPlayBtn).performClick();
        idle();
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, player.getMediaStatus().getPlayerState());

        // the play/pause toggle on the cast bar
        activity.findViewById(R.id.playPauseImageButton).performClick();
        idle();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, player.getMediaStatus().getPlayerState());

        // stop ends the media session on the receiver (IDLE at 0), drops the session here and
        // hides the playbar, then connects to the selected receiver again
        activity.findViewById(R.id.playToolbarStopBtn).performClick();
        waitUntil(() -> activity.findViewById(R.id.playToolbarLayout).getVisibility() == View.GONE);
        waitUntil(() -> ReflectionHelpers.<Object>getField(activity, "apiClient") == null);
        assertEquals(0L, player.getApproximateStreamPosition());
        sleep(200); // the reset thread clears castDevice last; the reconnect 1 s later reads it again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "receiverAppLaunched"));
        assertNotNull(ReflectionHelpers.getField(activity, "remotePlayer"));
    }

    /** A user without a purchase gets the ad gate first; the watched ad then casts the video (receiver app with watermark). */
    @Test
    public void userWithoutPurchaseSeesAdGateBeforeCasting() {
        start();
        assertEquals(activity.getString(R.string.app_id_watermark), ReflectionHelpers.getStaticField(Cast.class, "runningAppId"));
        findVideoOnPage();

        activity.findViewById(R.id.movielink).performClick();
        idle();
        RemoteMediaPlayer player = ReflectionHelpers.getField(activity, "remotePlayer");
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.video_ad_popup_title), shadowOf(gate).getTitle().toString());
        assertEquals(null, player.getMediaInfo());

        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // the ad was loaded (behind a spinner) and shown
        assertNotNull(ReflectionHelpers.getField(activity, "adLoadingDialog"));
        assertTrue(activity.keepServicesOnStop);
        assertNotNull(player.getMediaInfo());
        assertEquals(VIDEO, player.getMediaInfo().getContentId());
    }

    /** Casting without a found link; disconnecting from the receiver; casting with a link but no receiver. */
    @Test
    public void castingWithoutLinkOrDeviceShowsDialogs() {
        prefs().edit().putBoolean("iabPurchasedPremium", true).commit();
        start();

        activity.findViewById(R.id.movielink).performClick();
        idle();
        assertEquals(activity.getString(R.string.cast_not_movielink_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // the user stops casting: the router goes back to this device's route
        MediaRouter router = MediaRouter.getInstance(activity);
        router.selectRoute(router.getDefaultRoute());
        idle();
        assertNull(ReflectionHelpers.<Object>getField(activity, "apiClient"));
        assertFalse((Boolean) ReflectionHelpers.getField(activity, "receiverAppLaunched"));

        findVideoOnPage();
        activity.findViewById(R.id.movielink).performClick();
        idle();
        assertEquals(activity.getString(R.string.cast_not_connected_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        RemoteMediaPlayer player = ReflectionHelpers.getField(activity, "remotePlayer");
        assertEquals(null, player.getMediaInfo());
    }

    /** The content type follows the URL; the listed hosts go through the proxy; audio gets music metadata. */
    @Test
    public void mediaInfoFollowsTheUrl() throws Exception {
        prefs().edit().putBoolean("iabPurchasedPremium", true).commit();
        start();
        RemoteMediaPlayer player = ReflectionHelpers.getField(activity, "remotePlayer");
        int port = ReflectionHelpers.getField(activity, "proxyPort");

        assertEquals("application/dash+xml", cast(player, "http://127.0.0.1/v/manifest.mpd").getContentType());
        assertEquals("video/*", cast(player, "http://127.0.0.1/v/stream.webm").getContentType());
        assertEquals("application/x-mpegURL", cast(player, "http://127.0.0.1/v/master.m3u8", true).getContentType());
        MediaInfo audio = cast(player, "http://127.0.0.1/v/song.mp3");
        assertEquals("audio/mp3", audio.getContentType());
        assertEquals(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK, audio.getMetadata().getMediaType());
        MediaInfo proxied = cast(player, "https://cdn1.vkuser.net/v/clip.mp4");
        assertEquals("http://127.0.0.1:" + port + "/dlnaproxys/cdn1.vkuser.net/v/clip.mp4", proxied.getContentId());
        assertEquals("video/mp4", proxied.getContentType());
    }

    /** A failed load is retried once through the proxy; a failure of that retry shows the error dialog. */
    @Test
    public void loadFailureRetriesThroughProxyThenShowsDialog() {
        prefs().edit().putBoolean("iabPurchasedPremium", true).commit();
        start();
        findVideoOnPage();
        RemoteMediaPlayer player = ReflectionHelpers.getField(activity, "remotePlayer");
        int port = ReflectionHelpers.getField(activity, "proxyPort");
        String session = ReflectionHelpers.getStaticField(Cast.class, "runningSessionId");

        // the first load fails (the receiver app is gone for that request), the retry succeeds
        ReflectionHelpers.setStaticField(Cast.class, "runningSessionId", null);
        activity.findViewById(R.id.movielink).performClick();
        ReflectionHelpers.setStaticField(Cast.class, "runningSessionId", session);
        Intent keepAwake = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KeepAwakeService.class.getName(), keepAwake.getComponent().getClassName());
        Robolectric.buildService(KeepAwakeService.class, keepAwake).create().startCommand(0, 1);
        idle();
        assertNotNull(player.getMediaInfo());
        assertEquals("http://127.0.0.1:" + port + "/dlnaproxy/127.0.0.1/videos/clip.mp4", player.getMediaInfo().getContentId());
        assertTrue(MainActivity.castPlaybackActive); // kept awake while the proxy serves the cast

        // the load and its proxy retry both fail: the error dialog, and the keep-awake ends
        ReflectionHelpers.setStaticField(Cast.class, "runningSessionId", null);
        activity.playOnCast(VIDEO, false, false, true);
        idle();
        assertFalse(MainActivity.castPlaybackActive);
        assertEquals(KeepAwakeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cast_video_loading_failed_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.cast_video_loading_failed_feedback),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // a load that throws (the session dropped) fails the same way: the bar and its taps come back
        ShadowAlertDialog.reset();
        ((GoogleApiClient) ReflectionHelpers.getField(activity, "apiClient")).disconnect();
        activity.playOnCast(VIDEO, false, false, true);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.pendingUpdateInfoLayout).getVisibility());
        assertTrue(activity.findViewById(R.id.movielink).hasOnClickListeners());
        assertEquals(activity.getString(R.string.cast_video_loading_failed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private MediaInfo cast(RemoteMediaPlayer player, String url) {
        return cast(player, url, false);
    }

    private MediaInfo cast(RemoteMediaPlayer player, String url, boolean qualityChosen) {
        activity.playOnCast(url, qualityChosen, false, true);
        idle();
        return player.getMediaInfo();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private void findVideoOnPage() {
        findVideoOnPage(activity, VIDEO);
    }

    /** The page PAGE (titled TITLE) finishes loading and its script reports the video. */
    static void findVideoOnPage(MainActivity activity, String video) {
        WebView webView = activity.webView;
        WebView titled = new WebView(activity) {
            @Override
            public String getTitle() {
                return TITLE;
            }
        };
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        shadowOf(webView).getWebViewClient().onPageFinished(titled, PAGE);
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("HtmlViewer");
        bridge.videos(new String[] {video}, PAGE, "http://127.0.0.1");
        idle();
    }
}
