package de.zallarex.castbrowsernexusplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.mediarouter.media.MediaRouter;
import app.license.LicenseCheck;
import app.license.NetworkStatus;
import com.google.android.gms.cast.Cast;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host set-up the tests share: resets of the static state that earlier tests in this JVM may
 * have left (Robolectric resets the application, not these statics), the app's local address, the
 * preferences that skip the intro, and the ways of running the main looper.
 */
final class TestHost {

    static final String ULTIMATE = "de.zallarex.video.tv.cast.browser.ultimate";

    private TestHost() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Skips the intro: it was shown and this is not the first start. */
    static void skipIntro() {
        prefs().edit().putBoolean("showIntroDone", true).putBoolean("firstAppStart", false).commit();
    }

    /** Forgets the Cast stand-ins' router (and so its discovered receiver) and the running receiver app and session. */
    static void resetCastStandIns() {
        ReflectionHelpers.setStaticField(MediaRouter.class, "instance", null);
        ReflectionHelpers.setStaticField(Cast.class, "runningAppId", null);
        ReflectionHelpers.setStaticField(Cast.class, "runningSessionId", null);
    }

    /** NetworkStatus fetches its ConnectivityManager again (it keeps the first one it got). */
    static void forgetConnectivityManager() {
        ReflectionHelpers.setStaticField(NetworkStatus.class, "connectivityManager", null);
    }

    /** forgetConnectivityManager(), then NetworkStatus for the application with the hotspot flag off. */
    static NetworkStatus resetNetworkStatus() {
        forgetConnectivityManager();
        NetworkStatus status = NetworkStatus.getInstance(app());
        status.hotspotEnabled = false;
        return status;
    }

    /** resetNetworkStatus(), and the no-Wi-Fi dialog counts as not shown. */
    static void resetNetworkStatusAndDialog() {
        ReflectionHelpers.setField(resetNetworkStatus(), "noWifiDialogShown", false);
    }

    /** The app's local IP is the loopback address: 127.0.0.1/8 on the active network. */
    static void useLoopbackAddress() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties loopback = new LinkProperties();
        loopback.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), loopback);
    }

    /**
     * The set-up of CastTest and PurchasesTest: the Cast stand-ins, MainActivity's instance and
     * playback flag, NetworkStatus and its dialog flag, the loopback address, the intro skipped.
     */
    static void resetForCast() {
        resetCastStandIns();
        MainActivity.castPlaybackActive = false;
        MainActivity.instance = null;
        resetNetworkStatusAndDialog();
        useLoopbackAddress();
        skipIntro();
    }

    /**
     * The set-up of HlsQualityTest and LocalCastAndProxyTest: the Cast stand-ins, NetworkStatus and
     * its Play services check, MainActivity's instance and cast flags, the loopback address, the
     * intro skipped and premium bought.
     */
    static void resetForPaidCast() {
        resetCastStandIns();
        resetNetworkStatus();
        ReflectionHelpers.setStaticField(NetworkStatus.class, "googlePlayChecked", false);
        MainActivity.instance = null;
        MainActivity.castPlaybackActive = false;
        MainActivity.isInBackground = false;
        useLoopbackAddress();
        skipIntro();
        prefs().edit().putBoolean("iabPurchasedPremium", true).commit();
    }

    /**
     * The set-up of StartAndIntroTest and LicenceCheckTest: MainActivity's instance and address
     * field, the licence dialog flag, the bookmark store, NetworkStatus and its dialog flag, the
     * loopback address.
     */
    static void resetForStart() {
        MainActivity.instance = null;
        MainActivity.urlField = null;
        LicenseCheck.dialogShowing = false;
        BookmarksActivity.bookmarksManager = null;
        resetNetworkStatusAndDialog();
        useLoopbackAddress();
    }

    /** Runs what is due on the main looper now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper through the given virtual time. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper through one second of virtual time in 200 ms steps (the Cast stand-in connects). */
    static void idleInSteps() {
        for (int i = 0; i < 5; i++) {
            idleFor(200);
        }
    }

    /** Runs the main looper until the condition holds (background threads post to it), at most 5 s. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                idle();
                return;
            }
            assertTrue("condition not met in 5 s", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a plain GET of url to the WebView client, as the WebView does for a page's requests. */
    static WebResourceResponse intercept(WebViewClient client, WebView webView, final String url) {
        return client.shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        });
    }

    static String body(WebResourceResponse response) throws Exception {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The "ultimate" app installed with the app's own signature, not (yet) from a store. */
    static void installUltimate() {
        Signature signature = new Signature("0123456789abcdef");
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[] {signature};
        PackageInfo ultimate = new PackageInfo();
        ultimate.packageName = ULTIMATE;
        ultimate.signatures = new Signature[] {signature};
        shadowOf(app().getPackageManager()).installPackage(ultimate);
    }

    /** Only a web browser handles VIEW intents: no store app, so market: links fail. */
    static void onlyBrowserInstalled(Application app) {
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }
}
