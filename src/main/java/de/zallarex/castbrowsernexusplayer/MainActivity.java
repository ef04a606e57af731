package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.recyclerview.widget.RecyclerView;
import cast.CastController;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.net.InternetDomainName;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async2.AsyncServer;
import de.zallarex.castbrowsernexusplayer.iab.IapManager;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import network.NetworkUtils;
import okhttp3.OkHttpClient;
import player.PlayerCallback;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements PlayerCallback {

    /**
     * This is an inner, non-static class, so every instance keeps a reference to its MainActivity.
     */
    public class StreamVariant {
        String bitrate; String label; String url;
        public String getBitrate() { return bitrate; }
        public String formatLabel() {
            try {
                // The bitrate is a string in bits per second, for example "2500000" / 1000 / 1000
                // = 2.5. A null or non-numeric bitrate throws here, and the catch below turns that
                // into "Unknown Quality".
                float mbps = Float.parseFloat(bitrate) / 1000f / 1000f;
                if (!TextUtils.isEmpty(label)) {
                    // With a label this gives "720p (2.5 Mbps)". Without a label it gives "2.5
                    // Mbps".
                    return String.format("%1s (%2.1f Mbps)", label, mbps);
                } else {
                    return String.format("%1.1f Mbps", mbps);
                }
            } catch (Exception e) {
                return "Unknown Quality";
            }
        }
        public String getUrl2() {
            return this.url;
        }
        @Override
        public boolean equals(Object target) {
            if (target == null) return false;
            // Two variants are equal when their formatted labels match, so the URL is ignored.
            // Bitrates that round to the same tenth of a Mbps under the same label count as
            // duplicates, and every variant with an unparsable bitrate equals every other one
            // through "Unknown Quality".
            if (this.formatLabel().equals(((StreamVariant) target).formatLabel())) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static Context appContext;
    public static MainActivity instance;
    public static boolean castConnected;
    public static boolean adsEnabled;
    public static boolean pendingBackgroundStart;
    public static boolean castPlaybackActive;
    private static Uri localVideoUri;
    public static boolean castSessionActive;
    private static String userAgent;
    static String desktopUserAgent;
    private static String cloudflareUserAgent;
    public static EditText urlField;
    public static OkHttpClient sharedHttpClient;
    RelativeLayout toolbarLayout;
    private View rootView;
    private View.OnClickListener stopClickListener;
    RelativeLayout bottomPanel;
    private HorizontalScrollView scrollView;
    RelativeLayout introPage4Layout;
    private Toolbar toolbar;
    public boolean backEnabled;
    RelativeLayout introPage5Layout;
    private ProgressBar progressBar;
    public boolean ytPlaybackReady;
    Button shortcutButton1;
    public WebView webView;
    ProgressDialog progressDialog;
    Button shortcutButton2;
    public WebView popupWebView;
    private Long lastPauseTime;
    Button shortcutButton3;
    private String lastQuality;
    Button shortcutButton4;
    private FrameLayout fullscreenContainer;
    private String homeUrl;
    private String castingVideo;
    Button shortcutButton5;
    private RelativeLayout webViewLayout;
    String embeddedPlayerUrl;
    private boolean drmPopupShown;
    Button shortcutButton6;
    private View.OnClickListener closeClickListener;
    private String currentCastUrl;
    private boolean connectionDialogShown;
    Button shortcutButton7;
    private ImageButton closeButton;
    private ArrayList<String> blockedUrls;
    private boolean isCastDirty;
    Button shortcutButton8;
    private RelativeLayout castBarLayout;
    private ArrayList<de.zallarex.castbrowsernexusplayer.BrowserItem> browserItems;
    private boolean ratingRemindLater;
    public int selectedQualityIndex;
    private Button backButton;
    private String lastErrorMessage;
    public boolean adSkipPremium;
    public FirebaseAnalytics analytics;
    private RelativeLayout introLayout;
    private boolean isCastLoading;
    private boolean pageVideoLoaded;
    public de.zallarex.castbrowsernexusplayer.AdBlocker adBlocker;
    ProgressBar castProgress;
    TextView castHintText;
    private OkHttpClient httpClient;
    private TextView castActionAltView;
    private FullscreenChromeClient chromeClient;
    private LinearLayout bottomLayout2;
    private AdblockWebViewClient webViewClient;
    private Menu optionsMenu;
    private ProgressBar bufferProgress;
    String videoUrlAfterLoading;
    private SharedPreferences prefs;
    private LinearLayout castLayout;
    String movieUrlToPlay;
    private boolean hasPendingIntent;
    private SharedPreferences.Editor prefsEditor;
    private ProgressBar castProgressBar;
    String currentUrl2;
    private ImageButton castButton;
    String pageTitle;
    private View.OnClickListener fallbackClickListener;
    private int pageLoadProgress;
    View.OnClickListener castClickListener;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener altClickListener;
    private VideoView videoView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FirebaseCrashlytics crashlytics;
    private boolean hasVideoLink;
    private FrameLayout customViewContainer;
    boolean isPlayingYoutube;
    boolean isPlayingDash;
    public boolean settingsRequested;
    boolean isPlayingEmbedded;
    private FrameLayout webViewContainer;
    private boolean isFullscreen;
    boolean isPlayingAudio;
    private k0.n_2 mediaRouter;
    boolean isPlayingLive;
    private k0.m_2 mediaRouteSelector;
    Uri sharedContentUri;
    boolean isPlayingCustom;
    MediaRouteActionProvider mediaRouteProvider;
    boolean isPlayingHls;
    private k0.n_2.b_2 mediaRouterCallback;
    boolean isPlayingMp4;
    private CastDevice castDevice;
    private boolean playbarEnabled;
    private EmbeddedHttpServer httpServer;
    boolean isPlayingLocal;
    private GoogleApiClient apiClient;
    private boolean adBlockEnabled;
    boolean isPlayingProxy;
    private Cast.Listener castListener;
    private int playbarInterval;
    private IapManager iapManager;
    private CastConnectionCallbacks connectionCallbacks;
    public RecyclerView recyclerView;
    private ConnectionFailedHandler connectionFailedListener;
    private boolean castReady2;
    private ImageButton playButton;
    private IInAppBillingService billingService;
    private boolean isCastDeviceSelected;
    private ImageButton forwardButton;
    private AsyncServer asyncServer;
    private ProgressDialog loadingDialog;
    private String castSessionId;
    private ImageButton rewindButton;
    private CastController castController;
    private boolean castReady;
    MediaStatus mediaStatus;
    private ImageButton pauseButton;
    public boolean adShown;
    private AdRequest adRequest;
    private RemoteMediaPlayer remotePlayer;
    private ImageButton stopButton;
    private boolean castRequested;
    private RewardedAd rewardedAd;
    private MenuItem castMenuItem;
    private TextView currentTimeText;
    private boolean loading;
    private FullScreenContentCallback adCallback;
    private boolean snackbarShowing;
    private TextView durationText;
    private String parserUrl;
    private OnUserEarnedRewardListener rewardListener;
    private String castDeviceId;
    private View.OnClickListener playClickListener;
    private RewardedAdLoadCallback adLoadCallback;
    private String activeUrl;
    private View.OnClickListener forwardClickListener;
    RelativeLayout mainLayout;
    private View customView;
    private View.OnClickListener rewindClickListener;
    RelativeLayout bottomBar;
    private LinearLayout actionBarLayout;
    ArrayList<StreamVariant> qualityOptions;
    private View.OnClickListener pauseClickListener;
    private boolean firstLoad = true;
    private int retryCount = 0;
    private boolean destroyed = false;
    private boolean isPaused = false;
    // Set once the cast load has been retried over the proxy
    private boolean triedProxy = false;
    /**
     * Cleared whenever a cast load fails or the session is reset.
     */
    private boolean castLoadPending = false;
    private OkHttpClient proxyHttpClient = null;
    private String authorization = "";
    String pendingUrl = "";
    boolean backgroundPlaying = false;
    // Port of the local HTTP server that serves videos to the cast device
    private int serverPort = 0;
    private final int requiredApiLevel;
    private boolean adLoaded;
    private boolean adShowing;
    public boolean adWatched;
    boolean adSkipped;
    private ReadWriteLock candidatesLock;
    private ReadWriteLock clearLock;
    private final int minLevel;
    private final int maxLevel;
    private final int sliderMin;
    private final int sliderMax;
    public String deviceType;
    public boolean isPopupAttached;
    private boolean audioOnly;
    boolean hlsTsSegments;
    final Handler handler;
    private boolean sessionActive;
    boolean premiumPurchased;
    boolean homepagePurchased;
    boolean bookmarksPurchased;
    protected Handler uiHandler;
    private ReadWriteLock qualityLock;
    boolean adBlockerPurchased;
    int scanCount;
    int scanAttempts;
    boolean navigatedInHistory;
    String lastCandidateUrl;
    boolean scanFinished;
    boolean scanStarted;
    int candidateIndex;
    public ArrayList<String> videoCandidates;
    boolean candidateSelected;
    boolean intentHandled;
    private ArrayList<String> blockRules;
    private boolean castPending;
    private RelativeLayout controlsLayout;
    private SeekBar seekBar;
    final Handler playbarHandler;
    private boolean forceReload;
    private boolean hasIntentData;
    private String baseUrl;
    private String listenUrl;
    private boolean adBlockerDialogShowing;
    private boolean adBlockerAiEnabled;
    ServiceConnection billingServiceConnection;

    /**
     * Handlers created here bind to the Looper of the constructing thread, which for an activity
     * is the main thread.
     */
    public MainActivity() {
        requiredApiLevel = 29;
        adLoaded = false;
        adShowing = false;
        adWatched = false;
        adSkipped = false;
        candidatesLock = new ReentrantReadWriteLock();
        clearLock = new ReentrantReadWriteLock();
        minLevel = 5;
        maxLevel = 9;
        sliderMin = 1;
        sliderMax = 1;
        deviceType = "unknown";
        isPopupAttached = false;
        audioOnly = false;
        hlsTsSegments = false;
        handler = new Handler();
        sessionActive = false;
        premiumPurchased = false;
        homepagePurchased = false;
        bookmarksPurchased = false;
        uiHandler = new Handler();
        qualityLock = new ReentrantReadWriteLock();
        adBlockerPurchased = false;
        scanCount = 0;
        scanAttempts = 0;
        navigatedInHistory = false;
        lastCandidateUrl = "";
        scanFinished = false;
        scanStarted = false;
        candidateIndex = 0;
        videoCandidates = new ArrayList<>();
        candidateSelected = false;
        intentHandled = false;
        blockRules = new ArrayList<>();
        castPending = false;
        controlsLayout = null;
        seekBar = null;
        playbarHandler = new Handler();
        forceReload = false;
        hasIntentData = false;
        baseUrl = "";
        listenUrl = "";
        adBlockerDialogShowing = false;
        adBlockerAiEnabled = false;
        // billingService is null whenever the billing service is not connected.
        billingServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                billingService = IInAppBillingService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };
    }

    // URL under which the local HTTP server serves the current video; the timestamp avoids caching
    private String buildVideoUrl() {
        // Milliseconds since the epoch make every generated URL distinct, so the cast device does
        // not reuse a cached response.
        String timestamp = Long.toString(new Date().getTime());
        return "http://" + NetworkUtils.getInstance(appContext).getLocalIpAddress() + ":" + serverPort + "/video?" + timestamp;
    }

    private void queryPurchases() {
        iapManager.queryPurchases(false);
    }

    /**
     * A malformed URL throws URISyntaxException. A URL without a host gives a null host.
     */
    private static String getTopPrivateDomain(String url) throws URISyntaxException {
        return InternetDomainName.from(new URI(url).getHost()).h().toString();
    }

    private void navigateBack() {
        // When removePopupWebView() returns true, history is left untouched.
        if (!removePopupWebView()) {
            WebView view = webView;
            // canGoBack() is combined with a current index above 0 so that goBack() always has an
            // earlier entry to move to.
            if (view != null && view.canGoBack() && webView.copyBackForwardList().getCurrentIndex() > 0) {
                resetPlaybackState();
                castButton.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                try {
                    WebBackForwardList list = webView.copyBackForwardList();
                    if (list.getCurrentIndex() > 0 && list.getItemAtIndex(list.getCurrentIndex() - 1) != null) {
                        list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl();
                    }
                } catch (Exception e) {}
                // Video detection state is reset before goBack() so scanning for the new page
                // starts from zero. navigatedInHistory marks that this load came from history
                // navigation.
                scanAttempts = 0;
                scanCount = 0;
                scanFinished = false;
                scanStarted = false;
                candidateIndex = 0;
                if (videoCandidates != null) {
                    // videoCandidates is guarded by candidatesLock. Clearing takes the write lock
                    // so readers never see a partly cleared list.
                    candidatesLock.writeLock().lock();
                    videoCandidates.clear();
                    candidatesLock.writeLock().unlock();
                }
                lastCandidateUrl = "";
                navigatedInHistory = true;
                candidateSelected = false;
                pageVideoLoaded = false;
                webView.goBack();
            }
        }
    }

    private void navigateForward() {
        if (!removePopupWebView()) {
            WebView view = webView;
            // This mirrors navigateBack: it resets detection state and then moves one entry
            // forward.
            if (view != null && view.canGoForward()) {
                resetPlaybackState();
                castButton.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                WebBackForwardList list = webView.copyBackForwardList();
                if (list.getCurrentIndex() < list.getSize() - 1
                        && list.getItemAtIndex(list.getCurrentIndex() + 1) != null) {
                    list.getItemAtIndex(list.getCurrentIndex() + 1).getUrl();
                }
                scanAttempts = 0;
                scanCount = 0;
                scanFinished = false;
                scanStarted = false;
                candidateIndex = 0;
                if (videoCandidates != null) {
                    candidatesLock.writeLock().lock();
                    videoCandidates.clear();
                    candidatesLock.writeLock().unlock();
                }
                navigatedInHistory = true;
                candidateSelected = false;
                pageVideoLoaded = false;
                webView.goForward();
            }
        }
    }

    // Opens a link shared or sent to the app; local content is handed over as a selected file
    private void handleIncomingIntent(Intent intent) {
        // Nothing happens until urlField exists, and only for the three actions WEB_SEARCH, VIEW
        // and SEND.
        if (urlField != null && intent != null && (intent.getAction() == "android.intent.action.WEB_SEARCH"
                || intent.getAction() == "android.intent.action.VIEW"
                || intent.getAction() == "android.intent.action.SEND")) {
            String dataString;
            if (intent.getDataString() != null) {
                dataString = intent.getDataString();
            } else {
                dataString = "";
            }
            // The string "null" is treated like an empty one. Each later step runs only while
            // nothing usable has been found: data string, then getData(), then the EXTRA_TEXT and
            // EXTRA_SUBJECT of a SEND, then the first ClipData item.
            if ((dataString.equals("") || dataString.toLowerCase().equals("null")) && intent.getData() != null) {
                dataString = intent.getData().toString();
            }
            if ((dataString.equals("") || dataString.toLowerCase().equals("null"))
                    && intent.getAction() == "android.intent.action.SEND" && intent.getExtras() != null) {
                NetworkUtils.getInstance(appContext);
                // Concatenating with "" turns a missing extra into the text "null". Only the first
                // URL found is used.
                List<String> list = NetworkUtils.extractUrls("" + intent.getExtras().get("android.intent.extra.TEXT"));
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    dataString = list.get(0);
                }
                if (TextUtils.isEmpty(dataString) || !URLUtil.isValidUrl(dataString)) {
                    NetworkUtils.getInstance(appContext);
                    List<String> subjectUrls = NetworkUtils.extractUrls("" + intent.getExtras().get("android.intent.extra.SUBJECT"));
                    if (subjectUrls != null && subjectUrls.size() > 0 && subjectUrls.get(0) != null) {
                        dataString = subjectUrls.get(0);
                    }
                }
                // A SEND whose text and subject give no valid URL ends up empty here, so the
                // ClipData step can still supply one.
                if (dataString == null || !URLUtil.isValidUrl(dataString)) {
                    dataString = "";
                }
            }
            if ((dataString.equals("") || dataString.toLowerCase().equals("null")) && intent.getClipData() != null
                    && intent.getClipData().getItemCount() > 0) {
                ClipData.Item itemAt = intent.getClipData().getItemAt(0);
                if (itemAt != null && itemAt.getUri() != null) {
                    dataString = "" + itemAt.getUri();
                }
            }
            if (!dataString.startsWith("http://") && !dataString.startsWith("https://")) {
                if (!dataString.startsWith("content://") && !dataString.startsWith("file://")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The dialog is built on appContext. A BadTokenException while
                                // showing it is logged instead of being thrown.
                                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                                builder.setTitle(getResources().getString(R.string.thirdparty_error_popup_title))
                                        .setMessage(getResources().getString(R.string.thirdparty_error_popup_msg))
                                        .setCancelable(true)
                                        .setPositiveButton(getResources().getString(R.string.thirdparty_error_popup_contact_btn),
                                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        sendFeedbackEmail("External Content");
                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel),
                                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {}
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {}
                                });
                                builder.create().show();
                            } catch (WindowManager.BadTokenException e) {
                                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                            }
                        }
                    });
                } else if ((sharedContentUri = Uri.parse(dataString)) != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleSelectedFile(new Intent().setData(sharedContentUri));
                        }
                    }, 5000L);
                }
            } else {
                // This is copied into a separate local because dataString is reassigned above and
                // cannot be captured by the anonymous Runnable.
                String url = dataString;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        urlField.setText(url);
                    }
                });
                // The shared link is loaded 2.5 s later. If webView is still null then, one more
                // attempt follows after another 2.5 s (5 s in total). After that the link is left
                // only in the address field.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WebView view = webView;
                                if (view != null) {
                                    // Any page still loading is stopped before the shared link is
                                    // loaded from the address field.
                                    view.stopLoading();
                                    loadUrlFromInput(false, false, true);
                                } else {
                                    // WebView not ready yet, try once more later
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    WebView view = webView;
                                                    if (view != null) {
                                                        view.stopLoading();
                                                        loadUrlFromInput(false, false, true);
                                                    }
                                                }
                                            });
                                        }
                                    }, 2500L);
                                }
                            }
                        });
                    }
                }, 2500L);
            }
            // The snackbar appears for every handled intent, including the error branch, and
            // intentHandled is set even if nothing was loaded.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar snackbar = Snackbar.make(rootView,
                            getResources().getString(R.string.thirdparty_snackbar_msg), 0).A(-1)
                            .s(5000).B(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {}

                        @Override
                        public void onShown(Snackbar snackbar) {}
                    }).setAction(getResources().getString(R.string.ok),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {}
                    });
                    View view = snackbar.l();
                    // Background #00beff, white text (-1 is 0xFFFFFFFF), wrapped to at most 3
                    // lines.
                    view.setBackgroundColor(Color.parseColor("#00beff"));
                    TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
                    textView.setTextColor(-1);
                    textView.setMaxLines(3);
                    snackbar.u();
                }
            });
            intentHandled = true;
        }
    }

    private void resetCastSession(boolean enabled) {

        // Both load flags are cleared so a new session starts with a fresh proxy-retry cycle.
        triedProxy = false;
        castLoadPending = false;
        stopKeepAwake();

        GoogleApiClient client = apiClient;
        if (client != null) {
            // Disconnect is attempted only for a client that reached castReady2. Either way the
            // client reference is dropped below.
            if (castReady2) {
                if (client.isConnected()) {
                    // With enabled set, the receiver application is stopped as well. That call
                    // needs the connected client, so it comes before disconnect.
                    if (enabled) {
                        Cast.CastApi.stopApplication(apiClient, castSessionId);
                    }
                    if (apiClient.isConnected()) {
                        apiClient.disconnect();
                    }
                }
                castReady2 = false;
            }
            apiClient = null;
        }
        castDevice = null;
        isCastDeviceSelected = false;
        castSessionId = null;
        backgroundPlaying = false;

        // Restore the cast hint for the video found on the current page, if any
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                castButton.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                if(!TextUtils.isEmpty(movieUrlToPlay)) {
                   // YouTube and tv-cast pages show the page title. googlevideo.com embeds show
                   // "Embedded Video". Any other embed shows its player URL.
                   if (currentUrl2 != null && (currentUrl2.toLowerCase().contains("youtube.com")
                            || currentUrl2.toLowerCase().contains("2kit.de/tv-cast"))) {
                        castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + pageTitle);
                    } else if (embeddedPlayerUrl != null && embeddedPlayerUrl.contains("googlevideo.com")) {
                        castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " Embedded Video");
                    } else {
                        castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + embeddedPlayerUrl);
                    }

                    castProgress.setVisibility(View.GONE);
                } else {
                    castHintText.setText(getResources().getString(R.string.browser_no_videolink_found));
                    castProgress.setVisibility(View.VISIBLE);
                }

                // The playback controls are only swapped back for the hint when the playbar is
                // enabled. backEnabled is cleared with them.
                if(playbarEnabled) {
                    controlsLayout.setVisibility(View.GONE);
                    castHintText.setVisibility(View.VISIBLE);
                    backEnabled = false;
                }
                bottomLayout2.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                castLayout.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                castActionAltView.setOnClickListener(altClickListener);
            }
        });
    }

    /**
     * True when any of the ten playback type flags is set.
     */
    private boolean hasAnyPlaybackFlag() {
        return isPlayingYoutube || isPlayingDash || isPlayingEmbedded || isPlayingAudio || isPlayingLive
                || isPlayingCustom || isPlayingHls || isPlayingMp4 || isPlayingLocal || isPlayingProxy;
    }

    // The first failure retries over the proxy; a failure after that shows an error dialog
    private void handleCastLoadFailure(final boolean isLocal, final boolean playFlag) {
        castLoadPending = false;
        // triedProxy is the only state between attempts. It is set before the proxy retry, so a
        // failure of that retry takes this branch and shows the dialog.
        if (triedProxy) {
            // This is cleared so the next cast failure again starts with a proxy attempt before
            // any dialog.
            triedProxy = false;
            stopKeepAwake();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle(getResources().getString(R.string.cast_video_loading_failed_title));
                        // For local videos the message format gets "unknown" as its argument.
                        if(isLocal)
                            builder.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg),"unknown"));
                        else
                            builder.setMessage(getResources().getString(R.string.cast_video_loading_failed_msg));
                        builder.setCancelable(true);
                        builder.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openBrowserApp();
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.cast_video_loading_failed_feedback), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showVideoErrorFeedbackDialog();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (WindowManager.BadTokenException e) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });
        } else {
            Log.d("MainActivity", "Trying over Proxy");
            triedProxy = true;
            // This replays the cast with the last argument true, keeping the caller's playFlag.
            playOnCast("", playFlag, false, true);
        }
    }
}
