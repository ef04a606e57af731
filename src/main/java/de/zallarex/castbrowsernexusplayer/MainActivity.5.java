package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteActionProvider;

import billing.PurchaseUpdateListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import components.ComponentManager;
import de.zallarex.castbrowsernexusplayer.iab.IapManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.license.NetworkStatus;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements PurchaseUpdateListener {

    public static Context appContext;
    public static boolean appStateFlag;
    public static boolean appModeFlag;
    public static boolean appOptionFlag;
    private static Uri localVideoUri;
    private static String cloudflareUserAgent;
    RelativeLayout bottomLayout;
    private View snackbarAnchor;
    RelativeLayout overlayLayout;
    public WebView webView;
    private ArrayList<MediaItem> blockRules;
    private boolean optionFlag;
    public FirebaseAnalytics analytics;
    TextView castHintText;
    private TextView castActionAltView;
    private VideoChromeClient chromeClient;
    private LinearLayout bottomLayout2;
    String movieUrlDisplayed;
    String movieUrlToPlay;
    private SharedPreferences.Editor prefsEditor;
    String currentUrl2;
    String pageTitle;
    private int launchCount;
    View.OnClickListener castClickListener;
    private View.OnClickListener altClickListener;
    private FirebaseCrashlytics crashlytics;
    boolean premiumPurchased;
    private FrameLayout fullscreenContainer;
    private boolean startupFlag;
    Uri pendingUri;
    MediaRouteActionProvider mediaRouteProvider;
    private CastDevice castDevice;
    private ProxyServer httpServer;
    private GoogleApiClient apiClient;
    private IapManager iapManager;
    private boolean castReady2;
    private boolean isCastDeviceSelected;
    private String castSessionId;
    private ComponentManager componentManager;
    private RemoteMediaPlayer remotePlayer;
    private boolean resumeFlag;
    private String activeUrl;
    private View.OnClickListener secondaryClickListener;
    RelativeLayout mainLayout;
    RelativeLayout toolbarLayout;
    private View.OnClickListener tertiaryClickListener;
    private boolean firstLoad = true;
    private int retryCount = 0;
    private boolean destroyed = false;
    private boolean isPaused = false;
    private boolean adRequested = false;
    private boolean adShown2 = false;
    private String baseUrl = "";
    String authorization = "";
    boolean backgroundPlaying = false;
    boolean refreshFlag;
    private ReadWriteLock candidatesLock;
    public String adSource;
    private boolean audioStreamFlag;
    boolean hlsTsSegments;
    boolean hlsFmp4Segments;
    int historyIndex;
    int pageLoadCount;
    boolean isFullscreen;
    String currentCastUrl;
    boolean adSnackbarShown;
    boolean snackbarShowing;
    int adDetectionState;
    public ArrayList<String> blockedUrls;
    boolean adWarningShown;
    private boolean hasIntentData;
    ServiceConnection billingConnection;

    public void playOnCast(String urlPrefill, boolean emoji, boolean isLocalVideo, boolean secondaryFlag) {

        MediaItem checkMovie = null;
        for (MediaItem rule : blockRules) {
            if (rule.getUrl().equals(movieUrlToPlay)) {
                checkMovie = rule;
            }
        }

        boolean scan2 = false;
        String reqHeader = "";
        if (checkMovie != null) {
            scan2 = checkMovie.getMimeType().toLowerCase().contains("mpegurl");
            reqHeader = checkMovie.getRequestHeader();
        }

        if (castDevice != null && (remotePlayer == null || !castReady2)) {
            // Connection is not ready yet
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle(getResources().getString(R.string.cast_connection_not_ready_title))
                                .setMessage(getResources().getString(R.string.cast_connection_not_ready_msg))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // just close the dialog
                                    }
                                });
                        builder.create().show();
                    } catch (WindowManager.BadTokenException e) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });
            return;
        }

        // If we have a remote player and we are connected
        if (null != remotePlayer && apiClient != null && castReady2 && castDevice != null && !isCastDeviceSelected && castSessionId != null) {

            if (!((null != urlPrefill) || (null == activeUrl || !isMediaActive() || !activeUrl.equals(movieUrlDisplayed)))) {
                return;
            }

            String stringMimeType = "video/*";

            if (!isLocalVideo) {
                if (movieUrlToPlay.contains(".mp4") && !movieUrlToPlay.contains("m3u8") && !scan2) {
                    stringMimeType = "video/mp4";
                    audioStreamFlag = false;
                } else if (movieUrlToPlay.contains("m3u8") || scan2) {
                    if (!emoji) {
                        loadQualityOptions(movieUrlToPlay);
                        return;
                    }
                    stringMimeType = "application/x-mpegURL";
                    audioStreamFlag = true;
                } else if (movieUrlToPlay.contains("mpd")) {
                    stringMimeType = "application/dash+xml";
                    audioStreamFlag = false;
                } else {
                    audioStreamFlag = false;
                    stringMimeType = "video/*";
                }
            }

            activeUrl = movieUrlToPlay;

            Uri uri = Uri.parse(movieUrlToPlay);
            String host = "";
            String scheme = "";
            if (uri != null) {
                host = uri.getHost();
                scheme = uri.getScheme();
            }

            baseUrl = scheme + "://" + host;

            if (movieUrlToPlay.contains(".mycdn.me")
                    || movieUrlToPlay.contains(".vkuser.net")
                    || movieUrlToPlay.contains(".plground.live")
                    || movieUrlToPlay.contains("kmsd.online")
                    || reqHeader.contains("newplayjj.com")
                    || movieUrlToPlay.contains(".vcdnx.com")
                    || movieUrlToPlay.contains(".skai.gr")
                    || movieUrlToPlay.contains(".pollipop.com")) {
                adRequested = true;
            }

            String proxyUrl = "";
            if (destroyed || isPaused || adRequested) {
                proxyUrl = movieUrlToPlay
                        .replace("http://", "http://" + NetworkStatus.getInstance(appContext).getLocalIpAddress() + ":" + retryCount + "/dlnaproxy/")
                        .replace("https://", "http://" + NetworkStatus.getInstance(appContext).getLocalIpAddress() + ":" + retryCount + "/dlnaproxys/");
            }

            if (webView != null) {
                webView.stopLoading();
                pageLoadCount = 0;
                historyIndex = 0;
                adSnackbarShown = false;
                snackbarShowing = false;
                adDetectionState = 0;
                if(blockedUrls!=null) {candidatesLock.writeLock().lock();
                    blockedUrls.clear();
                candidatesLock.writeLock().unlock();}
                currentCastUrl = "";
                isFullscreen = true;
                adWarningShown = false;
                hasIntentData = true;
                
                if (TextUtils.isEmpty(authorization)) {
                    webView.reload();
                }

                VideoChromeClient vcc = chromeClient;
                if (vcc != null) {
                    vcc.reset();
                }
            }

            String stringUrl = "";
            if (!TextUtils.isEmpty(urlPrefill) && !isLocalVideo) {
                movieUrlToPlay = urlPrefill;
                activeUrl = urlPrefill;
            }

            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

            if (!isLocalVideo && movieUrlToPlay.toLowerCase(Locale.getDefault()).matches("^.*(\\.mp3|\\.nsv|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
                // If we have a music stream - set mediaMetadata and mimetype accordingly
                mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
                Uri customImageUrl = Uri.parse(getResources().getString(R.string.cast_poster));
                mediaMetadata.addImage(new WebImage(customImageUrl));

                stringMimeType = "audio/mp3";
            }

            String domainFromUrl = "";
            try {
                URL url = new URL(movieUrlToPlay);
                domainFromUrl = url.getHost();
            } catch (MalformedURLException e) {
                // ignore, the host stays empty
            }

            if (isLocalVideo) {
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, getVideoTitle(localVideoUri));
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, "");
            } else {
                mediaMetadata.putString(MediaMetadata.KEY_TITLE, !TextUtils.isEmpty(pageTitle) ? pageTitle : domainFromUrl);
                if (!movieUrlToPlay.contains("googlevideo.com")) {
                    mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, movieUrlToPlay);
                }
            }

            if (isLocalVideo) {
                stringUrl = urlPrefill;
            } else {
                stringUrl = (destroyed || isPaused || adRequested) ? proxyUrl : movieUrlToPlay;
            }

            MediaInfo.Builder builder = new MediaInfo.Builder(stringUrl)
                    .setContentType(stringMimeType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mediaMetadata);

            if (hlsTsSegments) {
                // To explicitly opt-in for MPEG-2 TS
                builder.setHlsSegmentFormat("ts")
                        .setHlsVideoSegmentFormat("mpeg2_ts");
            }

            if (hlsFmp4Segments) {
                //To explicitly opt-in for fMP4:
                builder.setHlsSegmentFormat("fmp4")
                        .setHlsVideoSegmentFormat("fmp4");
            }

            MediaInfo mediaInfo = builder.build();

            if (isLocalVideo) {
                backgroundPlaying = true;

            } else {
                backgroundPlaying = false;
            }

            bottomLayout2.setVisibility(View.VISIBLE);
            castHintText.setOnClickListener(null);
            castActionAltView.setOnClickListener(null);

            startKeepAliveService();

            try {
                remotePlayer.load(apiClient, mediaInfo, true).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                        int statusCode = result.getStatus().getStatusCode();
                        // 2103: the request was replaced by a newer one
                        if (statusCode == 2103) {
                            return;
                        }

                        bottomLayout2.setVisibility(View.GONE);
                        castHintText.setOnClickListener(castClickListener);
                        castActionAltView.setOnClickListener(altClickListener);

                        if (result.getStatus().isSuccess()) {

                            if (crashlytics == null) {
                                crashlytics = FirebaseCrashlytics.getInstance();
                            }

                            // set custom crash key
                            String screenTitle = "unknown";
                            if (isLocalVideo) {
                                screenTitle = "local video";
                            } else {
                                if (movieUrlToPlay != null) {
                                    screenTitle = movieUrlToPlay.substring(0,Math.min(movieUrlToPlay.length(),99));
                                }
                            }
                            crashlytics.setCustomKey("last_video_before_crash", screenTitle);

                            // track total cast count via Firebase
                            if (analytics != null) {
                                Bundle eventBundle = new Bundle();
                                eventBundle.putString("device",Build.MANUFACTURER + ' ' + "/ " + Build.MODEL);
                                NetworkStatus netStat = NetworkStatus.getInstance(appContext);
                                String androidVersion = netStat.getSystemVersion();
                                eventBundle.putString("android_os",androidVersion);

                                eventBundle.putString("url_video", screenTitle);

                                String currentUrlFirestore2 = "unknown";
                                if (null != currentUrl2) {
                                    currentUrlFirestore2 = currentUrl2.substring(0,Math.min(currentUrl2.length(),99));
                                }
                                eventBundle.putString("url_website", currentUrlFirestore2);
                                analytics.logEvent("cast_used_by", eventBundle);
                            }

                            if (adRequested) {
                                adShown2 = true;

                            } else {
                                adShown2 = false;
                            }
                            adRequested = false;

                            if (!backgroundPlaying && !adShown2) {
                                stopKeepAwake();
                            }

                            launchCount = launchCount + 1;
                            prefsEditor.putInt("usesCount", launchCount);
                            prefsEditor.commit();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showStartupDialog();
                                }
                            });
                        } else {
                            handleCastLoadFailure(isLocalVideo, audioStreamFlag);
                        }
                    }
                });
            } catch (Exception e) {
            }
        } else {
            // Not connected to a cast device
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle(getResources().getString(R.string.cast_not_connected_title))
                                .setMessage(getResources().getString(R.string.cast_not_connected_msg))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.ok), null);
                        if (null != mediaRouteProvider && mediaRouteProvider.getMediaRouteButton() != null) {
                            builder.setNegativeButton(getResources().getString(R.string.cast_connect_now_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // User wants to connect to the cast device - simulate click on the cast button
                                    if (null != mediaRouteProvider && null != mediaRouteProvider.getMediaRouteButton())
                                        mediaRouteProvider.getMediaRouteButton().performClick();
                                }
                            });
                        }
                        builder.create().show();
                    } catch (WindowManager.BadTokenException e) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });
        }
    }

    public void scanPlaylistUrl(final String movieUrl) {

        Thread scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean scan = movieUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.asx|\\.qtl)(\\?.*|$)");

                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.followRedirects(true)
                            .followSslRedirects(true);

                    OkHttpClient httpClient = builder.build();
                    Response response = null;
                    try {

                        Request.Builder request = new Request.Builder();
                        String ua = cloudflareUserAgent;

                        request.url(movieUrl)
                                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                                .header("Connection", "keep-alive")
                                .header("User-Agent", ua);
                        Request rq = request.build();
                        Call call = httpClient.newCall(rq);
                        response = call.execute();

                        if (response != null) {
                            String curline = response.body().string();
                            if (!TextUtils.isEmpty(curline)) {
                                Pattern pattern = Pattern.compile("http.*");
                                Matcher matcher = pattern.matcher(curline);

                                while (matcher.find()) {
                                    String m = matcher.group(0);
                                    if (!TextUtils.isEmpty(m)) {
                                        if (m.toLowerCase(Locale.getDefault()).matches("^.*(\\.m3u|\\.pls|\\.ram|\\.asx|\\.qtl)(\\?.*|$)")) {
                                            scanPlaylistUrl(m);
                                        } else {
                                            if (scan)
                                                m = m.split("\"")[0];

                                            if (movieUrl.contains(":") && movieUrl.toLowerCase(Locale.getDefault())
                                                    .matches("^.*(\\.pls|\\.m3u)(\\?.*|$)")) {
                                                Response entryResponse = null;
                                                try {
                                                    request.url(m)
                                                            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                                                            .header("Connection", "keep-alive")
                                                            .header("User-Agent", ua);
                                                    rq = request.build();
                                                    call = httpClient.newCall(rq);
                                                    entryResponse = call.execute();

                                                    if (entryResponse != null) {
                                                        try {
                                                            String contentType = entryResponse.header("Content-Type", "");
                                                            if (!TextUtils.isEmpty(contentType)
                                                                    && 204 != response.code()) {

                                                                try {
                                                                    if (contentType.contains("text/html")) {

                                                                        if (!m.endsWith("/"))
                                                                            m = m + "/";

                                                                        // append a trailing ';' to the stream URL
                                                                        m = m + ";";

                                                                    }
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                }

                                                if (entryResponse != null)
                                                    entryResponse.body().close();
                                            }

                                            if (!TextUtils.isEmpty(m))
                                                handleMediaFound(new MediaItem(m), false);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    if (response != null)
                        response.body().close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        scanThread.start();
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > 25) { // skipped on API 21 to 25
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.e_2 billingResult, List<Purchase> list) {
        int responseCode = billingResult.b();

        if (responseCode == BillingResponseCode.OK && list != null) {
            if (firstLoad) {
                Log.d("MainActivity", "ckr skip onPurchasesUpdated() in MainActivity");
            } else {
                Purchase purchase = list.get(0);

                if (purchase != null && purchase.g() != null && purchase.g().get(0) != null && purchase.g().get(0).equals(appContext.getString(R.string.upgrade_sku))) {

                    // Handle the success of the order
                    if (purchase.d() == Purchase.PurchaseState.PURCHASED) {

                        if (!purchase.h()) {
                            // Acknowledge a purchase.
                            iapManager.acknowledgePurchase(purchase.e());
                        }

                        premiumPurchased = true;
                        prefsEditor.putBoolean("iabPurchasedPremium", true);
                        prefsEditor.putBoolean("playbarEnabled", true);
                        prefsEditor.putBoolean("adBlockerEnabled", true);
                        prefsEditor.putBoolean("adBlockerAIEnabled", true);
                        prefsEditor.putBoolean("homepageSaveOnExitEnabled", true);

                        prefsEditor.commit();

                        // Update the UI
                        resetAddressBar();
                        showPurchasedButtons();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.upgrade_snackbar_purchased), Toast.LENGTH_LONG).show();
                            }
                        });

                        // track successful purchase via Firebase
                        if (analytics != null) {
                            Bundle eventBundle = new Bundle();
                            eventBundle.putString("device",Build.MANUFACTURER + ' ' + "/ " + Build.MODEL);
                            NetworkStatus netStat = NetworkStatus.getInstance(appContext);
                            String androidVersion = netStat.getSystemVersion();
                            eventBundle.putString("android_os",androidVersion);
                            eventBundle.putString("purchase_source", adSource);
                            analytics.logEvent("purchase_success", eventBundle);
                        }

                    } else {
                        String errorMsg;
                        if (purchase.d() == Purchase.PurchaseState.PENDING) {
                            errorMsg = getResources().getString(R.string.upgrade_purchase_state_pending);
                            showPurchasePendingDialog();
                        } else if (purchase.d() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                            // Purchase not valid.
                            errorMsg = getResources().getString(R.string.upgrade_purchase_state_unspecified);
                            showPurchaseErrorDialog(errorMsg);
                        } else {
                            errorMsg = "";
                        }

                        // track pending or invalid purchase via Firebase
                        if (analytics != null) {
                            Bundle eventBundle = new Bundle();
                            eventBundle.putString("device",Build.MANUFACTURER + ' ' + "/ " + Build.MODEL);
                            NetworkStatus netStat = NetworkStatus.getInstance(appContext);
                            String androidVersion = netStat.getSystemVersion();
                            eventBundle.putString("android_os",androidVersion);
                            eventBundle.putString("error_type","onPurchasesUpdated: " + errorMsg);
                            analytics.logEvent("purchase_error", eventBundle);
                        }
                    }
                }
            }
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (firstLoad) {
                Log.d("MainActivity", "ckr skip onPurchasesUpdated() in MainActivity");
            } else {
                premiumPurchased = true;
                prefsEditor.putBoolean("iabPurchasedPremium", true);
                prefsEditor.putBoolean("playbarEnabled", true);
                prefsEditor.putBoolean("adBlockerEnabled", true);
                prefsEditor.putBoolean("adBlockerAIEnabled", true);
                prefsEditor.putBoolean("homepageSaveOnExitEnabled", true);
                prefsEditor.commit();

                // Update the UI
                resetAddressBar();
                showPurchasedButtons();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Snackbar snackbar = Snackbar
                                .make(snackbarAnchor, getResources().getString(R.string.upgrade_snackbar_restored), Snackbar.LENGTH_LONG)
                                .A(Color.WHITE)
                                .s(5000)
                                .B(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar transientBottomBar, int event) {
                                    }

                                    @Override
                                    public void onShown(Snackbar transientBottomBar) {
                                    }
                                })
                                .setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });

                        View snackbarView = snackbar.l();
                        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorBlack));
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        textView.setMaxLines(3);
                        snackbar.u();
                    }
                });
            }
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // open upgrade popup again
                    showUpgradeDialog();

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.upgrade_snackbar_purchase_canceled), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            String errorMsg = "";
            String responseMsg = billingResult.a();

            String errorlog = "onPurchasesUpdated: Code " + responseCode + (TextUtils.isEmpty(responseMsg) ? "" : (" (" + responseMsg + ")"));


            // track other errors via Firebase
            if (analytics != null) {
                Bundle eventBundle = new Bundle();
                eventBundle.putString("device",Build.MANUFACTURER + ' ' + "/ " + Build.MODEL);
                NetworkStatus netStat = NetworkStatus.getInstance(appContext);
                String androidVersion = netStat.getSystemVersion();
                eventBundle.putString("android_os",androidVersion);
                eventBundle.putString("error_type", (errorlog!=null) ? (errorlog.substring(0,Math.min(errorlog.length(),99))) : "errorMsg is null");
                analytics.logEvent("purchase_error", eventBundle);
            }

            // show the billing error code
            String localizedError = "Purchase - Billing Code " + responseCode;
            errorMsg = localizedError;
            showPurchaseErrorDialog(errorMsg);
        }
    }
}
