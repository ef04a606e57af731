package de.zallarex.castbrowsernexusplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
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
import android.widget.Toast;
import android.widget.VideoView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;
import app.license.LicenseCheck;
import app.license.NetworkStatus;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.billing.IInAppBillingService;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.net.InternetDomainName;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import de.zallarex.castbrowsernexusplayer.bookmarkFix.BookmarkImporter;
import de.zallarex.castbrowsernexusplayer.bookmarkModel.Bookmark;
import de.zallarex.castbrowsernexusplayer.bookmarkModel.BookmarksManager;
import de.zallarex.castbrowsernexusplayer.iab.IABStoreActivity;
import de.zallarex.castbrowsernexusplayer.iab.IapManager;
import de.zallarex.castbrowsernexusplayer.util.KeepAwakeService;
import fi.iki.elonen.NanoHTTPD;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import license.LicenseSetup;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {


	public static Context appContext = null;
	public static MainActivity instance = null;
    public static boolean isTablet = false;
    public static boolean adsEnabled;
    public static boolean pendingBackgroundStart = false;
	public static boolean castPlaybackActive = false;
    private static Uri localVideoUri = null;
    public static boolean isInBackground = false;
    static String userAgent;
    static String desktopUserAgent;
	private static String cloudflareUserAgent = null;
    public static EditText urlField;

	public static OkHttpClient redirectingHttpClient = null;
    RelativeLayout introPage2Layout;
    private View snackbarAnchor;
	private View.OnClickListener stopClickListener;
    RelativeLayout introPage3Layout;
    private HorizontalScrollView scrollView;
    RelativeLayout introPage4Layout;
    private Toolbar toolbar;
    public boolean playbarRefreshRunning;
    RelativeLayout introPage5Layout;
    private ProgressBar progressBar;
    public boolean seekbarTracking;
	Button introPage1NextButton;
    public WebView webView;
	ProgressDialog loadingDialog;
    Button purchaseButton;
    public WebView popupWebView;
    private Long lastPauseTime;
	Button introPage2NextButton;
    private String lastFinishedUrl;
	Button notificationPermissionButton;
    private FrameLayout fullscreenContainer;
    private String lastVisitedUrl;
    private String castingVideo;
	Button introPage3ContinueButton;
	private RelativeLayout iframePopupLayout;
    String embeddedPlayerUrl;
    private boolean drmPopupShown;
	Button introPage4NextButton;
	private View.OnClickListener iframePopupClickListener;
    String currentCastUrl;
    private boolean connectionDialogShown = false;
    Button secondPurchaseButton;
    private ImageButton clearUrlButton;
	private ArrayList<String> iframeUrls;
	boolean isCastDirty = false;
	Button introStartButton;
	private RelativeLayout addressLayout;

	private ArrayList<MediaItem> foundMediaItems;
    private boolean ratingRemindLater;

	public int sdkVersion;
    private Button cancelUrlEditButton;
    private String lastErrorMessage;
	public boolean keepServicesOnStop = false;
    public FirebaseAnalytics analytics;
	private RelativeLayout movieLinkLayout;
    private boolean rewardEarned;
    public boolean adShown;
	public AdBlocker adBlocker = null;
    ProgressBar videoSearchProgressBar;
    TextView castHintText;
    private OkHttpClient httpClient;
    private TextView multipleVideosText;
    private FullscreenChromeClient chromeClient;
    private LinearLayout castLoadingLayout;
	private AdblockWebViewClient adblockWebViewClient;
    private Menu optionsMenu;
    private ProgressBar castLoadingProgressBar;

    String movieUrlDisplayed;
    private SharedPreferences prefs;
    private LinearLayout castConnectingLayout;
    String movieUrlToPlay;
	boolean hasPendingIntent;
    private SharedPreferences.Editor prefsEditor;
    private ProgressBar castConnectingProgressBar;
    String currentWebpageUrl;
    private ImageButton castPlayPauseButton;
    String pageTitle;
	private View.OnClickListener playPauseClickListener;
    private int pageLoadProgress;
    View.OnClickListener castClickListener;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener multipleVideosClickListener;
    private VideoView videoView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FirebaseCrashlytics crashlytics;
    private boolean hasVideoLink;
    private FrameLayout customViewContainer;
    boolean isPlayingYoutube;
    boolean isPlayingDash;
	public boolean settingsRequested = false;
    boolean isPlayingEmbedded;
    private FrameLayout webViewContainer;
	boolean isFullscreen;
    boolean isPlayingAudio;

	private MediaRouter mediaRouter = null;
    boolean isPlayingLive;
	private MediaRouteSelector mediaRouteSelector;
    Uri intentFileUri;
    boolean isPlayingCustom;
    MediaRouteActionProvider mediaRouteProvider;
    boolean premiumPurchased;
	private MediaRouter.Callback castMediaCallback;
    boolean adBlockerPurchased;
	private CastDevice castDevice = null;
    private boolean playbarEnabled;
    private EmbeddedHttpServer httpServer;
    boolean homepagePurchased;
    private GoogleApiClient apiClient;
    private boolean adBlockEnabled;
    boolean bookmarksPurchased;
    private Cast.Listener castListener;
    private int playbarInterval;
    private IapManager iapManager;
    private CastConnectionCallbacks connectionCallbacks;
	public RecyclerView historyList;
    private ConnectionFailedHandler connectionFailedListener;
    private boolean receiverAppLaunched;
    private ImageButton playButton;
    private IInAppBillingService billingService;
    private boolean connectionSuspended;
	private ImageButton forwardButton;
    private AsyncServer asyncServer;
    private ProgressDialog adLoadingDialog;
    private String castSessionId;
    private ImageButton rewindButton;

	private AsyncHttpServer localVideoServer = null;
    MediaStatus mediaStatus;
    private ImageButton pauseButton;
    private AdRequest adRequest;
    private RemoteMediaPlayer remotePlayer;
	private ImageButton stopButton;
    boolean castRequested;
    private RewardedAd rewardedAd;
    private MenuItem castMenuItem;
    private TextView currentTimeText;

    public boolean proxyStarted;
    private FullScreenContentCallback adCallback;
    boolean snackbarShowing = false;
    private TextView durationText;
    private String parserUrl;
    private OnUserEarnedRewardListener rewardListener;
    private String pendingCastUrl = null;
    private View.OnClickListener playClickListener;
    private RewardedAdLoadCallback adLoadCallback;
    private String activeUrl;
    private View.OnClickListener forwardClickListener;
    RelativeLayout introLayout;
	private View adDivider;
    private View.OnClickListener rewindClickListener;
	RelativeLayout introPage1Layout;
    private LinearLayout actionBarLayout;
    ArrayList<StreamVariant> hlsVariants;
    private View.OnClickListener pauseClickListener;
    private boolean firstLoad = true;
    private int proxyPort = 0;
    private boolean destroyed = false;
    private boolean isPaused = false;
    private boolean useProxy = false;
    private boolean loadedViaProxy = false;

	private OkHttpClient proxyHttpClient = null;
    String authorization = "";
    String pendingUrl = "";
    boolean castingLocalVideo = false;
    private int listenPort = 0;
    private final int requiredApiLevel;
    private boolean adLoaded;
    private boolean adShowing;
    public boolean pageStartedRecently;
    boolean adSkipped;
    private ReadWriteLock blockedUrlsLock;
    private ReadWriteLock clearLock;
    private final int minLevel;
    private final int maxLevel;
    private final int sliderMin;
    private final int sliderMax;
    public String deviceType;
	public boolean isPopupAttached = false;
	boolean audioOnly;
    boolean hlsTsSegments;
    final Handler handler;
    private boolean isLivestream = false;
    protected Handler uiHandler;

    private ReadWriteLock castLock;

    int historyIndex;
    int pageLoadCount;
    boolean adSnackbarShown = false;

    // Adblocker
    int adDetectionState = 0;
    public ArrayList<String> blockedUrls;
    boolean adWarningShown;
    boolean intentHandled;
	private boolean localServerRunning = false;
    private RelativeLayout controlsLayout;
    private SeekBar seekBar;
    final Handler playbarHandler;
    private boolean pendingCastIsLocal;
	private boolean hasIntentData = false;
    private String baseUrl = "";
    private String listenUrl;
	private boolean adBlockerDialogShowing = false;
    public boolean adBlockerAiEnabled;

    ServiceConnection billingConnection;
    private String currentUrl;
	boolean adBlockChecked;
    private boolean castContinue;
    private String castDeviceName;
    private String newDeviceName;

    boolean adReady;
    public String adSource;

	boolean pendingRender;
	boolean hlsFmp4Segments;
    public boolean homepageSaveOnExit;
    private boolean redirectDialogShowing;

    private boolean adBlockActive = true;
    boolean desktopMode;
    private boolean customViewShowing = false;
    private ArrayList<String> typedUrls;
    public static boolean appStateFlag;
    public static boolean appModeFlag;
    public static boolean appOptionFlag;
    RelativeLayout overlayLayout;
    private boolean optionFlag;
    private int launchCount;
    private boolean startupFlag;
    private boolean resumeFlag;
    private View.OnClickListener secondaryClickListener;
    private View.OnClickListener tertiaryClickListener;
    boolean refreshFlag;
    private boolean isHlsStream;
	private static final String TAG = "MainActivity";
	private final static int REQUEST_CODE = 1;
    private boolean pageFinished = false;
    private String currentPageUrl;
	String detectedUrl = "";
	private ArrayList<String> collectedUrls;
	private boolean overlayShown;
	public boolean showFullscreen;
	private boolean proxyEnabled;
	public boolean marketAvailable;
	boolean pageLoading;
	private boolean fullscreenEnabled;
	private boolean toolbarEnabled;
	private String lastStartedUrl;
	boolean reloadNeeded;
	private boolean autoCastEnabled;
	private boolean cloudFlarePage;
	private boolean showExitDialog;
    private boolean webViewPaused;
    private boolean desktopModeDialogShowing;
    private ImageButton playPauseButton;
    private boolean castStarted;
    private TextView infoTime;
    private boolean urlLoaded = false;
    private String lastSent = "";
    private int adsLoadCount = 0;
    boolean mProVersionDialogShowing;
    private boolean proxyPending;
    private String castUserAgent;
	/**
	 * True from scheduling a cast menu check until the polling finishes.
	 */
	private boolean castMenuUpdatePending;
	private boolean fullscreenRequested;
    private boolean actionPending;
    private TextView textView;
    private View.OnClickListener clickListener;
    boolean castPending2=false;
    private String storedText;
    private String storedExtraText;
    private boolean stateFlag;
    private boolean extraStateFlag;
    private String castMediaUrl;
    /* package */ boolean pendingRequest;
    boolean sessionFlag;

    private String lastUrl;
    public static boolean globalFlag;
    private RelativeLayout homeButtonLayout;
    RelativeLayout contentLayout;
    boolean fullscreenActive;
    private FrameLayout contentFrame;
    private boolean flagActive;
    private final AppLifecycleListener appLifecycleListener = new AppLifecycleListener();


    /**
     * This is an inner, non-static class, so every instance keeps a reference to its MainActivity.
     */
    public class StreamVariant {
        String bandwidth; String resolution; String url;
        public String getBandwidth() { return bandwidth; }
        public String getLabel() {
            try {
                // The bandwidth is a string in bits per second, for example "2500000" / 1000 / 1000
                // = 2.5. A null or non-numeric bandwidth throws here, and the catch below turns that
                // into "Unknown Quality".
                float mbps = Float.parseFloat(bandwidth) / 1000f / 1000f;
                if (!TextUtils.isEmpty(resolution)) {
                    // With a resolution this gives "720p (2.5 Mbps)". Without a resolution it gives "2.5
                    // Mbps".
                    return String.format("%1s (%2.1f Mbps)", resolution, mbps);
                } else {
                    return String.format("%1.1f Mbps", mbps);
                }
            } catch (Exception e) {
                return "Unknown Quality";
            }
        }
        public String getUrl() {
            return this.url;
        }
        @Override
        public boolean equals(Object target) {
            if (target == null) return false;
            // Two variants are equal when their formatted labels match, so the URL is ignored.
            // Bitrates that round to the same tenth of a Mbps under the same resolution count as
            // duplicates, and every variant with an unparsable bandwidth equals every other one
            // through "Unknown Quality".
            if (this.getLabel().equals(((StreamVariant) target).getLabel())) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Handlers created here bind to the Looper of the constructing thread, which for an activity
     * is the main thread.
     */
    public MainActivity() {
        requiredApiLevel = 29;
        adLoaded = false;
        adShowing = false;
        pageStartedRecently = false;
        adSkipped = false;
        blockedUrlsLock = new ReentrantReadWriteLock();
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
        isLivestream = false;
        premiumPurchased = false;
        homepagePurchased = false;
        bookmarksPurchased = false;
        uiHandler = new Handler();
        castLock = new ReentrantReadWriteLock();
        adBlockerPurchased = false;
        historyIndex = 0;
        pageLoadCount = 0;
        isFullscreen = false;
        currentCastUrl = "";
        adSnackbarShown = false;
        snackbarShowing = false;
        adDetectionState = 0;
        blockedUrls = new ArrayList<>();
        adWarningShown = false;
        intentHandled = false;
        foundMediaItems = new ArrayList<>();
        localServerRunning = false;
        controlsLayout = null;
        seekBar = null;
        playbarHandler = new Handler();
        pendingCastIsLocal = false;
        hasIntentData = false;
        baseUrl = "";
        listenUrl = "";
        adBlockerDialogShowing = false;
        adBlockerAiEnabled = false;
        // billingService is null whenever the billing service is not connected.
        billingConnection = new ServiceConnection() {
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
        return "http://" + NetworkStatus.getInstance(appContext).getLocalIpAddress() + ":" + listenPort + "/video?" + timestamp;
    }

    private void queryPurchases() {
        iapManager.queryPurchases(false);
    }

    /**
     * A malformed URL throws URISyntaxException. A URL without a host gives a null host.
     */
    private static String getTopPrivateDomain(String url) throws URISyntaxException {
        return InternetDomainName.from(new URI(url).getHost()).topPrivateDomain().toString();
    }

    private void navigateBack() {
        // When removePopupWebView() returns true, history is left untouched.
        if (!removePopupWebView()) {
            WebView view = webView;
            // canGoBack() is combined with a current index above 0 so that goBack() always has an
            // earlier entry to move to.
            if (view != null && view.canGoBack() && webView.copyBackForwardList().getCurrentIndex() > 0) {
                resetPlaybackState();
                castPlayPauseButton.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                try {
                    WebBackForwardList list = webView.copyBackForwardList();
                    if (list.getCurrentIndex() > 0 && list.getItemAtIndex(list.getCurrentIndex() - 1) != null) {
                        list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl();
                    }
                } catch (Exception e) {}
                // Video detection state is reset before goBack() so scanning for the new page
                // starts from zero.
                pageLoadCount = 0;
                historyIndex = 0;
                adSnackbarShown = false;
                snackbarShowing = false;
                adDetectionState = 0;
                if (blockedUrls != null) {
                    // blockedUrls is guarded by blockedUrlsLock. Clearing takes the write lock
                    // so readers never see a partly cleared list.
                    blockedUrlsLock.writeLock().lock();
                    blockedUrls.clear();
                    blockedUrlsLock.writeLock().unlock();
                }
                currentCastUrl = "";
                isFullscreen = true;
                adWarningShown = false;
                adShown = false;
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
                castPlayPauseButton.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                WebBackForwardList list = webView.copyBackForwardList();
                if (list.getCurrentIndex() < list.getSize() - 1
                        && list.getItemAtIndex(list.getCurrentIndex() + 1) != null) {
                    list.getItemAtIndex(list.getCurrentIndex() + 1).getUrl();
                }
                pageLoadCount = 0;
                historyIndex = 0;
                adSnackbarShown = false;
                snackbarShowing = false;
                adDetectionState = 0;
                if (blockedUrls != null) {
                    blockedUrlsLock.writeLock().lock();
                    blockedUrls.clear();
                    blockedUrlsLock.writeLock().unlock();
                }
                isFullscreen = true;
                adWarningShown = false;
                adShown = false;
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
                NetworkStatus.getInstance(appContext);
                // Concatenating with "" turns a missing extra into the text "null". Only the first
                // URL found is used.
                List<String> list = NetworkStatus.extractUrls("" + intent.getExtras().get("android.intent.extra.TEXT"));
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    dataString = list.get(0);
                }
                if (TextUtils.isEmpty(dataString) || !URLUtil.isValidUrl(dataString)) {
                    NetworkStatus.getInstance(appContext);
                    List<String> subjectUrls = NetworkStatus.extractUrls("" + intent.getExtras().get("android.intent.extra.SUBJECT"));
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
                ClipData.Item clipItem = intent.getClipData().getItemAt(0);
                if (clipItem != null && clipItem.getUri() != null) {
                    dataString = "" + clipItem.getUri();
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
                } else if ((intentFileUri = Uri.parse(dataString)) != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleSelectedFile(new Intent().setData(intentFileUri));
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
                    Snackbar snackbar = Snackbar.make(snackbarAnchor,
                            getResources().getString(R.string.thirdparty_snackbar_msg), Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE)
                            .setDuration(5000).addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {}

                        @Override
                        public void onShown(Snackbar snackbar) {}
                    }).setAction(getResources().getString(R.string.ok),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {}
                    });
                    View view = snackbar.getView();
                    // Background #00beff, white text, wrapped to at most 3
                    // lines.
                    view.setBackgroundColor(Color.parseColor("#00beff"));
                    TextView textView = view.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    textView.setMaxLines(3);
                    snackbar.show();
                }
            });
            intentHandled = true;
        }
    }

    private void resetCastSession(boolean stopReceiverApp) {

        // Both load flags are cleared so a new session starts with a fresh proxy-retry cycle.
        useProxy = false;
        loadedViaProxy = false;
        stopKeepAwake();

        GoogleApiClient client = apiClient;
        if (client != null) {
            // Disconnect is attempted only for a client that reached receiverAppLaunched. Either way the
            // client reference is dropped below.
            if (receiverAppLaunched) {
                if (client.isConnected()) {
                    // With stopReceiverApp set, the receiver application is stopped as well. That call
                    // needs the connected client, so it comes before disconnect.
                    if (stopReceiverApp) {
                        Cast.CastApi.stopApplication(apiClient, castSessionId);
                    }
                    if (apiClient.isConnected()) {
                        apiClient.disconnect();
                    }
                }
                receiverAppLaunched = false;
            }
            apiClient = null;
        }
        castDevice = null;
        connectionSuspended = false;
        castSessionId = null;
        castingLocalVideo = false;

        // Restore the cast hint for the video found on the current page, if any
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                castPlayPauseButton.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                if(!TextUtils.isEmpty(movieUrlToPlay)) {
                   // YouTube and tv-cast pages show the page title. googlevideo.com embeds show
                   // "Embedded Video". Any other embed shows its player URL.
                   if (currentWebpageUrl != null && (currentWebpageUrl.toLowerCase().contains("youtube.com")
                            || currentWebpageUrl.toLowerCase().contains("2kit.de/tv-cast"))) {
                        castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + pageTitle);
                    } else if (embeddedPlayerUrl != null && embeddedPlayerUrl.contains("googlevideo.com")) {
                        castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " Embedded Video");
                    } else {
                        castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + embeddedPlayerUrl);
                    }

                    videoSearchProgressBar.setVisibility(View.GONE);
                } else {
                    castHintText.setText(getResources().getString(R.string.browser_no_videolink_found));
                    videoSearchProgressBar.setVisibility(View.VISIBLE);
                }

                // The playback controls are only swapped back for the hint when the playbar is
                // enabled. playbarRefreshRunning is cleared with them.
                if(playbarEnabled) {
                    controlsLayout.setVisibility(View.GONE);
                    castHintText.setVisibility(View.VISIBLE);
                    playbarRefreshRunning = false;
                }
                castLoadingLayout.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                castConnectingLayout.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                multipleVideosText.setOnClickListener(multipleVideosClickListener);
            }
        });
    }

    /**
     * True when any of the ten playback type flags is set.
     */
    private boolean hasAnyPlaybackFlag() {
        return isPlayingYoutube || isPlayingDash || isPlayingEmbedded || isPlayingAudio || isPlayingLive
                || isPlayingCustom || premiumPurchased || adBlockerPurchased || homepagePurchased || bookmarksPurchased;
    }

    // The first failure retries over the proxy; a failure after that shows an error dialog
    private void handleCastLoadFailure(final boolean isLocal, final boolean qualityChosen) {
        loadedViaProxy = false;
        // useProxy is the only state between attempts. It is set before the proxy retry, so a
        // failure of that retry takes this branch and shows the dialog.
        if (useProxy) {
            // This is cleared so the next cast failure again starts with a proxy attempt before
            // any dialog.
            useProxy = false;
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
                                openScreenMirroringApp();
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
            useProxy = true;
            // This replays the cast with the last argument true, keeping the caller's qualityChosen.
            playOnCast("", qualityChosen, isLocal, true);
        }
    }

    /**
     * Only premium, ad blocker and the four RemoveAds tier flags unlock ad-free casting. The
     * playbar, homepage, useragent and bookmarks purchases don't count here.
     */
    private boolean hasAnyPurchase() {
        return premiumPurchased || adBlockerPurchased || isPlayingAudio || isPlayingCustom || isPlayingLive || isPlayingEmbedded;
    }

    /**
     * castDevice must be set before this runs, because the Cast options are built from it. On any
     * exception while building or connecting, the cast panels are hidden and the click listeners
     * are rewired, so the screen stays usable without a session.
     */
    private void connectCastClient() {
        try {
            castListener = new Cast.Listener() {
                @Override
                public void onApplicationDisconnected(int statusCode) {
                    // The app disconnected on the receiver side, so local session state is cleared
                    // first. The router then falls back to the default route, when there is a
                    // mediaRouter.
                    resetCastSession(true);
                    if (mediaRouter != null) mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
                }
            };

            connectionCallbacks = new CastConnectionCallbacks();
            connectionFailedListener = new ConnectionFailedHandler();
            Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(castDevice, castListener);
            apiClient = new GoogleApiClient.Builder(appContext)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();

            apiClient.connect();
        } catch (Exception e) {
            castLoadingLayout.setVisibility(View.GONE);
            castHintText.setOnClickListener(castClickListener);
            castConnectingLayout.setVisibility(View.GONE);
            castHintText.setOnClickListener(castClickListener);
            multipleVideosText.setOnClickListener(multipleVideosClickListener);
        }
    }

    private void openScreenMirroringApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(NetworkStatus.chromecastProPackage);
        if (intent != null) {
            startActivity(intent);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(NetworkStatus.chromecastPackage);
            if (intent != null) {
                startActivity(intent);
            } else {
                Uri uri = Uri.parse("market://details?id=" + NetworkStatus.chromecastProPackage);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store page off this task's back stack. MULTIPLE_TASK with
                // NEW_DOCUMENT opens it as a separate task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Uri uri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + NetworkStatus.chromecastProPackage);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri2));
                    } catch (ActivityNotFoundException e2) {
                        try {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.appContext);
                            dialog.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) { }
                            });
                            dialog.create().show();
                        } catch (WindowManager.BadTokenException ex) {
                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags are filled from the preference key on each line, not from the field names.
     * isPlayingEmbedded, isPlayingAudio, isPlayingLive and isPlayingCustom hold the Bronze,
     * Silver, Gold and Platin RemoveAds tiers.
     */
    private void loadPurchaseState() {
        premiumPurchased = prefs.getBoolean("iabPurchasedPremium", false);
        // The license check can only raise premiumPurchased to true, never clear a stored
        // purchase.
        if (LicenseCheck.checkPurchaseStatus(getApplicationContext())) premiumPurchased = true;
        isPlayingYoutube = prefs.getBoolean("iabPurchasedPlaybar", false);
        adBlockerPurchased = prefs.getBoolean("iabPurchasedAdBlocker", false);
        homepagePurchased = prefs.getBoolean("iabPurchasedHomepage", false);
        isPlayingDash = prefs.getBoolean("iabPurchasedUseragent", false);
        bookmarksPurchased = prefs.getBoolean("iabPurchasedBookmarks", false);
        isPlayingEmbedded = prefs.getBoolean("iabPurchasedRemoveAdsBronze", false);
        isPlayingAudio = prefs.getBoolean("iabPurchasedRemoveAdsSilver", false);
        isPlayingLive = prefs.getBoolean("iabPurchasedRemoveAdsGold", false);
        isPlayingCustom = prefs.getBoolean("iabPurchasedRemoveAdsPlatin", false);
        // With no purchase, desktopUserAgent keeps whatever value it already had. Otherwise
        // isTablet picks one of two fixed agents.
        if (hasAnyPurchase()) {
            if (isTablet) {
                desktopUserAgent = "Mozilla/5.0 (iPad; CPU OS 9_0 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
            } else {
                desktopUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 9_0 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
            }
        }
    }

    /**
     * Reads pendingCastUrl and pendingCastIsLocal, so callers must set both first. Without an ad request it
     * goes straight to playOnCast, with true as the last argument.
     */
    private void showRewardedAd() {
        if (adRequest == null) {
            playOnCast(pendingCastUrl, false, pendingCastIsLocal, true);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String unitId = getResources().getString(R.string.admob_rewarded_video_id);
                    // The load result is handled by adLoadCallback. This method only starts the
                    // load and shows a spinner.
                    RewardedAd.load(MainActivity.appContext, unitId, adRequest, adLoadCallback);
                    try {
                        adLoadingDialog = new ProgressDialog(MainActivity.appContext);
                        adLoadingDialog.setIndeterminate(true);
                        adLoadingDialog.setMessage(getResources().getString(R.string.video_ad_loading_msg));
                        adLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // The spinner cannot be cancelled by the user. The delayed dismiss below
                        // guarantees it goes away even if the callback never closes it.
                        adLoadingDialog.setCancelable(false);
                        adLoadingDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                    // fallback dismiss after 20s
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Runs after 20000 ms whether or not the ad has loaded.
                                        // The null check covers a spinner that failed to show.
                                        if (adLoadingDialog != null) adLoadingDialog.dismiss();
                                    } catch (Exception ex) {
                                        Log.e("MainActivity", "Fail to display Dialog (Exception)");
                                    }
                                }
                            });
                        }
                    }, 20000);
                }
            });
        }
    }

    /**
     * Launches the pro or the standard remote app if either is installed. Otherwise it opens the
     * store page for the standard package.
     */
    private void openRemoteApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(NetworkStatus.rokuRemoteProPackage);
        if (intent == null) intent = getPackageManager().getLaunchIntentForPackage(NetworkStatus.rokuRemotePackage);
        if (intent != null) startActivity(intent);
        else {
            String urlEnd = "";
            // The referrer tag differs only by premiumPurchased and is appended to both the market
            // and the web URL.
            if (premiumPurchased) urlEnd = "&referrer=utm_source%3D2k-vtc-g-p-remote-f";
            else urlEnd = "&referrer=utm_source%3D2k-vtc-g-f-remote-f";
            Uri uri = Uri.parse("market://details?id=" + NetworkStatus.rokuRemotePackage + urlEnd);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Uri uri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + NetworkStatus.rokuRemotePackage + urlEnd);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri2));
                } catch (ActivityNotFoundException e2) {
                    try {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.appContext);
                        dialog.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        dialog.create().show();
                    } catch (WindowManager.BadTokenException ex) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            }
        }
    }

    /**
     * A passing license check gets an info dialog with a shortcut to settings. Otherwise the
     * in-app store opens.
     */
    private void showUpgradeDialog() {
        if (LicenseCheck.checkPurchaseStatus(getApplicationContext())) {
            try {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.appContext);
                alertDialog.setTitle(getResources().getString(R.string.browser_ultimate_installed_title)).setMessage(getResources().getString(R.string.browser_ultimate_installed_msg)).setCancelable(true).setNegativeButton(getResources().getString(R.string.browser_open_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // keepServicesOnStop and settingsRequested are set before leaving the activity,
                        // in both branches.
                        keepServicesOnStop = true;
                        settingsRequested = true;
                        Intent intent = new Intent(MainActivity.appContext, SettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("defaultHomepageUrl", buildHomepageUrl());
                        startActivity(intent);
                    }
                }).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.create().show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        } else {
            keepServicesOnStop = true;
            settingsRequested = true;
            Intent intent = new Intent(this, IABStoreActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    private void showSupportDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.appContext);
            dialog.setTitle(getResources().getString(R.string.support_send_email_popup_title)).setMessage(getResources().getString(R.string.support_send_email_popup_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.support_send_email_popup_contact_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    instance.sendFeedbackEmail("Support Menu");
                }
            });
            // The go-premium button is offered only when there is no instance or it has no premium
            // purchase.
            if (instance == null || !instance.premiumPurchased) {
                dialog.setNegativeButton(getResources().getString(R.string.support_send_email_popup_go_premium_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adSource = "popup_support";
                        resetIapState();
                    }
                });
            }
            dialog.setNeutralButton(getResources().getString(R.string.cancel), null);
            dialog.create().show();
        } catch (WindowManager.BadTokenException ex) {
        }
    }

    private void openFilePicker() {
        keepServicesOnStop = true;
        settingsRequested = true;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted. The result returns to onActivityResult under REQUEST_CODE.
        intent.setType("*/*");
        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                        builder.setTitle(appContext.getResources().getString(R.string.cast_local_videos_not_supported_title)).setMessage(appContext.getResources().getString(R.string.cast_local_videos_not_supported_msg)).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.create().show();
                    } catch (WindowManager.BadTokenException ex) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });
        }
    }

    /**
     * Order matters. Offline returns first, then a missing link shows a dialog, then the URL is
     * recorded, then YouTube pages skip the ad gate, then purchase status decides between the ad
     * dialog and direct playback.
     */
    final void castVideo(final String url, final boolean isLocalVideo) {
        if (!NetworkStatus.getInstance(appContext).isNetworkConnected(appContext, true)) return;

        // Stops only when both the new url and the last recorded movie URL are empty. A local video
        // with an empty url still proceeds.
        if (((TextUtils.isEmpty(movieUrlToPlay)) && (TextUtils.isEmpty(url)))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setTitle(getResources().getString(R.string.cast_not_movielink_title)).setMessage(getResources().getString(R.string.cast_not_movielink_msg)).setCancelable(true).setNegativeButton(getResources().getString(R.string.cast_not_movielink_report_website), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showReportThanksDialog();
                            }
                        }).setPositiveButton(getResources().getString(R.string.ok), null);
                        builder.create().show();
                    } catch (WindowManager.BadTokenException ex) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            });
            return;
        }
        // A local video keeps the previously recorded URL. Only a fresh, non-empty url replaces
        // movieUrlToPlay and activeUrl.
        if (!TextUtils.isEmpty(url) && !isLocalVideo) movieUrlToPlay = activeUrl = url;
        // The lowercase check makes any "youtube.com" page casing match. Local videos on YouTube
        // pages still pass through the purchase check below.
        if ((!isLocalVideo) && (currentWebpageUrl != null) && (currentWebpageUrl.toLowerCase().contains("youtube.com"))) {
            playOnCast(url, false, isLocalVideo, false);
            return;
        }

        if (!hasAnyPurchase()) {
            try {
                AlertDialog.Builder adDialog = new AlertDialog.Builder(appContext);
                adDialog.setTitle(getResources().getString(R.string.video_ad_popup_title)).setMessage(getResources().getString(R.string.video_ad_popup_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.video_ad_popup_btn_watch_ad), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored for showRewardedAd, which reads these fields rather than taking
                        // arguments.
                        pendingCastIsLocal = isLocalVideo;
                        pendingCastUrl = url;
                        showRewardedAd();
                    }
                }).setNegativeButton(getResources().getString(R.string.video_ad_popup_btn_premium), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adSource = "popup_watch_ad_to_cast";
                        resetIapState();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the dialog drops the cast request. No playback starts.
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                adDialog.create().show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        } else {
            playOnCast(url, false, isLocalVideo, false);
        }
    }

    /**
     * Reconnects only when a device is known, the upgradedState preference is false and
     * hasAnyPlaybackFlag holds.
     */
    private void resetAddressBar() {
        urlField.setText(buildHomepageUrl());
        loadUrlFromInput(false, false, false);
        if ((castDevice != null) && (!prefs.getBoolean("upgradedState", false)) && hasAnyPlaybackFlag()) {
            connectToCastDevice();
        }
    }

    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 31 comes back in onRequestPermissionsResult.
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 31);
        }
    }

    // ui helper to show/hide menu-related layout based on url
    private void updateMenuState(boolean loading) {
        // Offline forces about:blank, which always lands in the normal-navigation branch below.
        if (!NetworkStatus.getInstance(MainActivity.appContext).connected) currentWebpageUrl = "about:blank";
        // Does nothing until the options menu exists.
        if (optionsMenu != null) {
            // On a page whose URL contains both "/tv-cast" and "/index.html", navigation items are
            // hidden and the action bar layout is shown instead.
            if ((currentWebpageUrl != null) && (currentWebpageUrl.contains("/tv-cast")) && (currentWebpageUrl.contains("/index.html"))) {
                if (actionBarLayout != null) actionBarLayout.setVisibility(View.VISIBLE);
                optionsMenu.findItem(R.id.back_menu_item).setVisible(false);
                optionsMenu.findItem(R.id.forward_menu_item).setVisible(false);
                optionsMenu.findItem(R.id.home_menu_item).setVisible(false);
                optionsMenu.findItem(R.id.edit_menu_item).setVisible(false);
                optionsMenu.findItem(R.id.refresh_menu_item).setVisible(false);
                optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
            } else {
                if (actionBarLayout != null) actionBarLayout.setVisibility(View.GONE);
                optionsMenu.findItem(R.id.back_menu_item).setVisible(true);
                optionsMenu.findItem(R.id.forward_menu_item).setVisible(true);
                optionsMenu.findItem(R.id.home_menu_item).setVisible(true);
                optionsMenu.findItem(R.id.edit_menu_item).setVisible(true);
                // Refresh and cancel-loading are never visible together. The loading parameter
                // shadows the field of the same name.
                if (loading) {
                    optionsMenu.findItem(R.id.refresh_menu_item).setVisible(false);
                    optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(true);
                } else {
                    optionsMenu.findItem(R.id.refresh_menu_item).setVisible(true);
                    optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
                }
            }
        }
    }

    /**
     * cast_off_menu_item is kept as the inverse of castMenuItem visibility. Nothing changes while
     * either menu reference is null.
     */
    private void updateCastOffMenuItem() {
        if ((castMenuItem != null) && castMenuItem.isVisible() && (optionsMenu != null)) {
            optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(false);
        } else if ((castMenuItem != null) && (!castMenuItem.isVisible()) && (optionsMenu != null)) {
            optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(true);
            // Only the hidden-cast case schedules a later menu update.
            scheduleCastMenuUpdate();
        }
    }

    private void showPurchasedButtons() {
        purchaseButton.setText("Purchased");
        // Clearing the listeners stops the purchased buttons from starting another purchase.
        purchaseButton.setOnClickListener(null);
        introPage2NextButton.setText("Next");
        secondPurchaseButton.setText("Purchased");
        secondPurchaseButton.setOnClickListener(null);
    }

	private void setupToolbar() {

		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		try {
			setSupportActionBar(toolbar);

			getSupportActionBar().setDisplayUseLogoEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			getSupportActionBar().setTitle("");
			getSupportActionBar().setSubtitle("");
			getSupportActionBar().setWindowTitle("");

		} catch (Throwable t) {
			try {
				AlertDialog alert = new AlertDialog.Builder(appContext).create();
				alert.setTitle(getResources().getString(R.string.actionbar_error_appcompat_title));
				alert.setMessage(getResources().getString(R.string.actionbar_error_appcompat_msg));
				alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				alert.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
	}

	private boolean removePopupWebView() {

		if (popupWebView != null && webViewContainer != null && progressBar != null) {
			progressBar.setVisibility(View.GONE);
			webViewContainer.setPadding(0, 0, 0, 0);
			webViewContainer.removeView(popupWebView);
			popupWebView.stopLoading();
			popupWebView.destroyDrawingCache();
			popupWebView.freeMemory();
			popupWebView.setWebChromeClient(null);
			popupWebView.setWebViewClient(null);
			popupWebView.destroy();
			popupWebView = null;
			isPopupAttached = false;
			return true;
		}
		return false;
	}

	private void showIntro() {
		if (!isTablet) {
			instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		introLayout.setVisibility(View.VISIBLE);
	}

	private void showNoChromecastDialog() {
		if (NetworkStatus.getInstance(appContext).isNetworkConnected(appContext, true)) {
			try {
				AlertDialog alert = new AlertDialog.Builder(appContext).create();
				alert.setTitle(getResources().getString(R.string.cast_no_chromecast_discovered_title));
				alert.setMessage(getResources().getString(R.string.cast_no_chromecast_discovered_msg));
				alert.setButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (mediaRouter != null) {
							mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
						}
					}
				});
				alert.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
	}

	private void initWebView(boolean startPageLoad) {
		if (webView == null) {
			webView = new WebView(MainActivity.this) {
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							MainActivity.this.onBackPressed();
							return true;
						}
					}
					return super.dispatchKeyEvent(event);
				}
			};

			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			// Database path for html5 database persistence
			String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSupportMultipleWindows(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setDomStorageEnabled(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setDatabasePath(databasePath);
			webSettings.setSaveFormData(true);
			webSettings.setSavePassword(true);
			webSettings.setBuiltInZoomControls(true);

			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

			try {
				CookieSyncManager.createInstance(MainActivity.this);
				CookieManager cookieManager = CookieManager.getInstance();
				if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					CookieManager.setAcceptFileSchemeCookies(true);
				}
				if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
					cookieManager.setAcceptThirdPartyCookies(webView, true);
				}
				cookieManager.setAcceptCookie(true);
				cookieManager.removeExpiredCookie();
			} catch (Exception e) {
				// cookie setup is optional
			}

			if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
			if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webSettings.setMediaPlaybackRequiresUserGesture(false);
			}
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				webSettings.setDisplayZoomControls(false);
				webSettings.setAllowContentAccess(true);
			}

			// add the JavaScript interface
			webView.addJavascriptInterface(new MainActivity.JsBridge(MainActivity.this), "HtmlViewer");

			chromeClient = new FullscreenChromeClient();
			webView.setWebChromeClient(chromeClient);
			adblockWebViewClient = new AdblockWebViewClient();
			webView.setWebViewClient(adblockWebViewClient);

			if (webViewContainer == null) {
				webViewContainer = findViewById(R.id.webViewPlaceholder);
			}

			webViewContainer.addView(webView);

			webView.requestFocus(View.FOCUS_DOWN);

			// Keep the WebView focused when touched
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							isFullscreen = true;
						// Continue to check for focus
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
						default:
							break;
					}
					return false;
				}
			});

			cloudflareUserAgent = webView.getSettings().getUserAgentString();

			if (startPageLoad) {
				loadUrlFromInput(true, false, false);
			}
		}
	}

	private void destroyWebView() {
		if (webView != null) {
			webView.loadUrl("about:blank");
			webView.stopLoading();
			webView.destroyDrawingCache();
			webView.freeMemory();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			if (webViewContainer != null) {
				webViewContainer.removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}

	private void showTvUnsupportedDialog() {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

			builder.setTitle(getResources().getString(R.string.tv_unsupported_title)).setCancelable(true).setMessage(getResources().getString(R.string.tv_unsupported_msg)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					MainActivity.this.moveTaskToBack(true);
				}
			});
			AlertDialog alert = builder.create();
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					MainActivity.this.moveTaskToBack(true);
				}
			});
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
		}
	}

	private void showPurchaseErrorDialog(final String errorText) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setCancelable(true);
					builder.setTitle(appContext.getString(R.string.upgrade_popup_purchase_error_title));
					builder.setMessage(String.format(appContext.getString(R.string.upgrade_popup_purchase_error_msg), errorText));
					builder.setPositiveButton(appContext.getString(R.string.upgrade_popup_purchase_error_btn_pro), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							Uri uri = Uri.parse("market://details?id=" + appContext.getPackageName() + ".pro");
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
							try {
								startActivity(goToMarket);
							} catch (ActivityNotFoundException e) {
								Uri uri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + appContext.getPackageName() + ".pro");
								try {
									startActivity(new Intent(Intent.ACTION_VIEW, uri2));
								} catch (ActivityNotFoundException e2) {
									try {
										AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
										alert.setTitle(getResources().getString(R.string.no_browser_installed_title)).setMessage(getResources().getString(R.string.no_browser_installed_msg)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
											}
										});
										alert.create().show();
									} catch (WindowManager.BadTokenException e3) {
										Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
									}
								}
							}

						}
					});
					builder.setNegativeButton(appContext.getString(R.string.upgrade_popup_purchase_error_btn_settings), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_SETTINGS);
							startActivity(intent);
						}
					});
					builder.setNeutralButton(appContext.getString(R.string.upgrade_popup_purchase_error_btn_support), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showSupportDialog();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					builder.create().show();
				} catch (WindowManager.BadTokenException e) {
					Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
				}
			}
		});

	}

	private void connectToCastDevice() {

		final MediaRouter.RouteInfo selectedRoute = mediaRouter.getSelectedRoute();

		// disconnect from old cast device
		new Thread(new Runnable() {
			@Override
			public void run() {
				MainActivity.this.resetCastSession(false);
				castDevice = null;
			}
		}).start();

		// wait short time to reset cast device
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				castDevice = CastDevice.getFromBundle(selectedRoute.getExtras());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						castConnectingLayout.setVisibility(View.VISIBLE);
						castHintText.setOnClickListener(null);
					}
				});
				connectCastClient();
			}
		}, 1000);

	}

	private void showPurchasePendingDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					final AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setCancelable(true);
					builder.setTitle(appContext.getString(R.string.upgrade_popup_purchase_pending_title));
					builder.setMessage(appContext.getString(R.string.upgrade_popup_purchase_pending_msg));
					builder.setPositiveButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					});
					builder.create().show();
				} catch (WindowManager.BadTokenException e) {
					Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
				}

			}
		});
	}

	final boolean isExcludedMimeType(String mimeType) {
		if (TextUtils.isEmpty(mimeType)) {
			return false;
		}
		if (mimeType.toLowerCase(Locale.getDefault()).contains("audio/")) {
			return true;
		}

		if (mimeType.toLowerCase(Locale.getDefault()).contains("image/") || mimeType.toLowerCase(Locale.getDefault()).contains("/mp2t") || mimeType.toLowerCase(Locale.getDefault()).contains("/javascript") || mimeType.toLowerCase(Locale.getDefault()).contains("/json") || mimeType.toLowerCase(Locale.getDefault()).contains("/gzip") || mimeType.toLowerCase(Locale.getDefault()).contains("/pdf") || mimeType.toLowerCase(Locale.getDefault()).contains("/xml") || mimeType.toLowerCase(Locale.getDefault()).contains("text/vtt")) {
			return true;
		} else {

			return false;
		}

	}

	private boolean isStaticAssetUrl(String url) {

		if (TextUtils.isEmpty(url)) {
			return false;
		}

		if (url.toLowerCase(Locale.getDefault()).matches("^.*(\\.css|\\/css/|\\/css|\\.js|\\/js/|\\/js|\\.php|\\/php/|\\/php|\\.jpg|\\.jpeg|\\.png|\\.gif|\\.xml|\\.vtt|\\.srt|\\.webp|\\.cgi|\\.otf|\\.woff|\\.woff2|\\.ttf|\\.json|\\.ico|\\.svg|like\\.php.*|sion\\.php.*|ents\\.php.*|_box\\.php|\\.dat|\\/ping)(#.*|\\?.*|@.*|$)")) {
			return true;
		} else {
			return false;
		}
	}

	private void showPopupWebView() {
		if (!isPopupAttached && popupWebView != null && webViewContainer != null) {
			progressBar.setVisibility(View.GONE);
			int padding = (int) (5 * (appContext.getResources().getDisplayMetrics().density));
			webViewContainer.setPadding(padding, padding, padding, padding);
			webViewContainer.addView(popupWebView);
			isPopupAttached = true;
		}
	}

	private void loadQualityOptions(final String playlistUrl) {
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						loadingDialog = new ProgressDialog(appContext);
						loadingDialog.setIndeterminate(true);
						loadingDialog.setMessage(getResources().getString(R.string.cast_hls_quality_picker_loading));
						loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						loadingDialog.setCancelable(false);
						loadingDialog.show();
					} catch (WindowManager.BadTokenException e) {
						Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
					}
				}
			});
		}
		hlsTsSegments = false;
		hlsFmp4Segments = false;
		audioOnly = false;

		Request.Builder builder = new Request.Builder();

		try {
			builder.url(playlistUrl);
			builder.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			builder.header("Connection", "keep-alive");
			builder.header("User-Agent", userAgent);

			// the last matching item wins
			MediaItem matchedMediaItem = null;
			for (final MediaItem mediaItem : foundMediaItems) {
				if (mediaItem.getUrl().equals(playlistUrl)) {
					matchedMediaItem = mediaItem;
				}
			}
			if (matchedMediaItem != null) {
				if (!TextUtils.isEmpty(matchedMediaItem.getReferer())) {
					builder.header("Referer", matchedMediaItem.getReferer());
				}
				if (!TextUtils.isEmpty(matchedMediaItem.getOrigin())) {
					builder.header("Origin", matchedMediaItem.getOrigin());
				}
			}

			if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP || sdkVersion < Build.VERSION_CODES.KITKAT) {
				String cookies = CookieManager.getInstance().getCookie(currentWebpageUrl);
				if (!TextUtils.isEmpty(cookies)) {
					builder.addHeader("Cookie", cookies);
				}
			}
			builder.build();
			Request request = builder.build();
			proxyHttpClient.newCall(request).enqueue(new HlsPlaylistCallback(this, playlistUrl));
		} catch (final Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					playOnCast(playlistUrl, true, false, true);
				}
			});
		}
	}

	public void stopKeepAwake() {
		if (MainActivity.castPlaybackActive) {
			stopService(new Intent(this, KeepAwakeService.class));
			MainActivity.castPlaybackActive = false;
		}
	}

	public void releaseServices() {
		if (!keepServicesOnStop) {
			if (localVideoServer != null) {
				localVideoServer.stop();
				localVideoServer = null;
			}
			if (asyncServer != null) {
				asyncServer.stop();
				asyncServer = null;
			}
			localServerRunning = false;
		}
	}

    /**
     * Called for each media URL detected in the page. It filters out known non-content URLs, keeps
     * the candidate list in foundMediaItems, and updates the cast hint on the UI thread. UI changes are
     * always posted with runOnUiThread, so this may run off the main thread.
     */
    public void handleMediaFound(final MediaItem mediaItem, boolean customView) {
        String url = mediaItem.getUrl();

        // getMimeType() is dereferenced before the url null check, so a MediaItem must carry a
        // non-null MIME type.
        boolean containsMpegUrl = mediaItem.getMimeType().toLowerCase().contains("mpegurl");

        if(url == null) {
            return;
        }

        // currentWebpageUrl is dereferenced here without a null check, so a page URL must be set before
        // media is reported.
        if (currentWebpageUrl.contains("vimeo.com") && url.contains(".mp4?")) {
            return;
        }

        if (!instance.currentWebpageUrl.contains("/tv-cast") && url.toLowerCase().contains("source=youtube")) {
            return;
        }

        if (url.toLowerCase().contains("googlevideo.com") && (url.toLowerCase().contains("range=") || url.toLowerCase().contains("pltype=adhost"))) {
            return;
        }

        if (url.toLowerCase().contains("fbcdn.net") || url.toLowerCase().contains("facebook.com")) {
            if (url.toLowerCase().contains("bytestart") && url.toLowerCase().contains("byteend")) {
                return;
            }
        }

        if (isBlockedUrl(url)) {
            return;
        }

        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        if(foundMediaItems != null) {
            // castLock is held for the whole candidate check-and-update, and each early return
            // inside releases it first. Every structural change to foundMediaItems is also wrapped in
            // clearLock.
            castLock.writeLock().lock();
            if (!foundMediaItems.contains(mediaItem)) {
                if (containsMpegUrl || url.contains(".m3u8") || url.contains(".ts") || url.contains(".ism") || url.contains(".mp4") || url.contains(".m4v")) {
                    if (!url.contains("vendor.example") && !url.contains("tv-cast.")) {
                        boolean alreadyListed = false;

                        for (int i = 0; i < foundMediaItems.size(); i++) {
                            if (!url.equals(foundMediaItems.get(i).getUrl()) && url.contains(foundMediaItems.get(i).getUrl())) {
                                foundMediaItems.set(i, mediaItem);
                                alreadyListed = true;
                            } else {
                                // The parse is of the new url, not the stored entry; any parse or
                                // substring failure leaves alreadyListed unchanged for this entry.
                                URL parsedUrl = null;

                                try {
                                    parsedUrl = new URL(url);

                                    String path = parsedUrl.getPath();

                                    // With prefixLength left at 0, the prefix is empty and never
                                    // matches, so a plain .mp4 is only compared when an .mpd entry
                                    // is already stored.
                                    int prefixLength = 0;

                                    if (containsMpegUrl || url.contains(".m3u8")) {
                                        prefixLength = path.lastIndexOf("/");
                                    }

                                    if (url.contains(".ism")) {
                                        // For a path "/v/x.ism/manifest", ".ism" starts at 2, so
                                        // the prefix is "/v/x.ism" and manifest variants under it
                                        // are treated as the same stream.
                                        prefixLength = path.indexOf(".ism") + 4;
                                    }

                                    if (url.contains(".m4v")) {
                                        prefixLength = path.indexOf(".m4v") + 4;
                                    }

                                    if (url.contains(".mp4")) {
                                        boolean mpd = false;

                                        for (MediaItem item : foundMediaItems) {
                                            if (item.getUrl().contains(".mpd")) {
                                                mpd = true;
                                            }
                                        }

                                        if (mpd) {
                                            prefixLength = path.lastIndexOf("/");
                                        }
                                    }

                                    // When several extensions match, the last assignment wins, so
                                    // an .mp4 check with an .mpd entry present overrides the .ism
                                    // and .m4v results.
                                    String pathPrefix = path.substring(0, prefixLength);

                                    if (!TextUtils.isEmpty(pathPrefix) && foundMediaItems.get(i).getUrl().contains(pathPrefix)) {
                                        alreadyListed = true;
                                    }
                                } catch (Exception e) {
                                    // URL could not be compared, skip this entry
                                }
                            }
                        }

                        // A new URL that shares a directory or manifest prefix with any stored
                        // candidate is dropped, so renditions and segments of one stream are not
                        // listed twice.
                        if (alreadyListed) {
                            castLock.writeLock().unlock();
                            return;
                        }

                        boolean isPlaylistSegment = false;

                        for (MediaItem castCandidate : foundMediaItems) {
                            // A .ts URL that arrives after an .m3u8 playlist is taken as a segment
                            // of that playlist and is not added.
                            if (castCandidate.getUrl().contains(".m3u8") && url.contains(".ts")) {
                                isPlaylistSegment = true;
                            }
                        }

                        if (isPlaylistSegment) {
                            castLock.writeLock().unlock();
                            return;
                        }

                        // On a youtube.com page the list holds only the most recent item.
                        // Elsewhere candidates accumulate.
                        if (currentWebpageUrl != null && currentWebpageUrl.toLowerCase().contains("youtube.com")) {
                            if(foundMediaItems != null) {
                                clearLock.writeLock().lock();
                                foundMediaItems.clear();
                                foundMediaItems.add(mediaItem);
                                clearLock.writeLock().unlock();
                            }
                        } else {
                            if(foundMediaItems != null) {
                                clearLock.writeLock().lock();
                                foundMediaItems.add(mediaItem);
                                clearLock.writeLock().unlock();
                            }
                        }
                    } else {
                        if (currentWebpageUrl != null && currentWebpageUrl.toLowerCase().contains("youtube.com")) {
                            if(foundMediaItems != null) {
                                clearLock.writeLock().lock();
                                foundMediaItems.clear();
                                foundMediaItems.add(mediaItem);
                                clearLock.writeLock().unlock();
                            }
                        } else {
                            if(foundMediaItems != null) {
                                clearLock.writeLock().lock();
                                foundMediaItems.add(mediaItem);
                                clearLock.writeLock().unlock();
                            }
                        }
                    }
                } else {
                    if (currentWebpageUrl != null && currentWebpageUrl.toLowerCase().contains("youtube.com")) {
                        if(foundMediaItems != null) {
                            clearLock.writeLock().lock();
                            foundMediaItems.clear();
                            foundMediaItems.add(mediaItem);
                            clearLock.writeLock().unlock();
                        }
                    } else {
                        if(foundMediaItems != null) {
                            clearLock.writeLock().lock();
                            foundMediaItems.add(mediaItem);
                            clearLock.writeLock().unlock();
                        }
                    }
                }

                // This runs after whichever branch above added the item, so a youtube.com page
                // always ends with exactly one candidate.
                if (currentWebpageUrl != null && currentWebpageUrl.toLowerCase().contains("youtube.com") && foundMediaItems != null) {
                    clearLock.writeLock().lock();
                    foundMediaItems.clear();
                    foundMediaItems.add(mediaItem);
                    clearLock.writeLock().unlock();
                }
            }

            castLock.writeLock().unlock();

            if (movieUrlToPlay != null && !currentWebpageUrl.toLowerCase().contains("youtube.com")) {
                String newUrl = url;

                if (url.indexOf("?") != -1) {
                    newUrl = url.substring(0, url.indexOf("?"));
                }

                String oldUrl = movieUrlToPlay;

                if (movieUrlToPlay.indexOf("?") != -1) {
                    oldUrl = movieUrlToPlay.substring(0, movieUrlToPlay.indexOf("?"));
                }

                if (newUrl != null && oldUrl != null && newUrl.equals(oldUrl)) {
                    return;
                }
            }

            embeddedPlayerUrl = url;

            // With more than one candidate, the "cast multiple" view is shown, except on
            // youtube.com or tv-cast pages where the list is reset to one item anyway.
            if (foundMediaItems.size() <= 1 || (currentWebpageUrl.toLowerCase().contains("youtube.com")
                    || currentWebpageUrl.toLowerCase().contains("vendor.example/tv-cast"))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        multipleVideosText.setVisibility(View.GONE);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        multipleVideosText.setVisibility(View.VISIBLE);
                        multipleVideosText.setOnClickListener(multipleVideosClickListener);
                        multipleVideosText.setText(getResources().getString(R.string.browser_tap_here_to_cast_multiple));
                        videoSearchProgressBar.setVisibility(View.GONE);
                        movieUrlToPlay = embeddedPlayerUrl;
                        movieUrlDisplayed = embeddedPlayerUrl;
                    }
                });
            }
        }

        // castRequested is set before the dialog is posted, so later detections while the custom
        // view is showing do not queue more prompts for the same media.
        if ((customViewShowing || customView) && !castRequested) {
            castRequested = true;

            runOnUiThread(new CastPromptDialog(this, url));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((currentWebpageUrl != null && currentWebpageUrl.toLowerCase().contains("youtube.com"))
                            || currentWebpageUrl.toLowerCase().contains("vendor.example/tv-cast")) {
                        castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + pageTitle);

                        if (currentWebpageUrl != null && currentWebpageUrl.toLowerCase().contains("youtube.com")) {
                            castPlayPauseButton.setVisibility(View.GONE);
                        }
                    } else {
                        if (embeddedPlayerUrl != null && embeddedPlayerUrl.contains("googlevideo.com")) {
                            castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " Embedded Video");
                        } else {
                            castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + embeddedPlayerUrl);
                        }
                    }

                    videoSearchProgressBar.setVisibility(View.GONE);
                    castHintText.setOnClickListener(castClickListener);

                    movieUrlToPlay = embeddedPlayerUrl;
                    movieUrlDisplayed = embeddedPlayerUrl;
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void flushCookies() {
        // flush() exists only from Lollipop on. Older versions persist cookies through
        // CookieSyncManager.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    public void loadUrlFromInput(boolean stateHasChanged, boolean useReferer, boolean detectSearchUrl) {
        String inputUrl = urlField.getText().toString();

        // youtube.com links are opened in the YouTube app. Without it, the store app page is
        // tried, then the store web page, and the URL is never loaded in the WebView.
        if (!TextUtils.isEmpty(inputUrl) && inputUrl.toLowerCase().contains("youtube.com")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inputUrl));
            intent.setPackage(NetworkStatus.youtubePackage);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                try {
                    final Uri uri = Uri.parse("market://details?id=" + NetworkStatus.youtubePackage);
                    final Intent intentMarket = new Intent(Intent.ACTION_VIEW, uri);
                    intentMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(intentMarket);
                } catch (ActivityNotFoundException ex2) {
                    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + NetworkStatus.youtubePackage));
                    startActivity(playStoreIntent);
                }
            }

            return;
        }

        if (premiumPurchased && !TextUtils.isEmpty(currentWebpageUrl)
                && currentWebpageUrl.contains("/tv-cast") && currentWebpageUrl.contains("/index.html")) {
            if (!currentWebpageUrl.equals(buildHomepageUrl())) {
                // The field and the URL to load are both replaced by the current start page.
                if (urlField != null && urlField.getText() != null && urlField.getText().toString() != null && urlField.getText().toString().contains("/tv-cast") && urlField.getText().toString().contains("/index.html")) {
                    urlField.setText(buildHomepageUrl());
                    inputUrl = urlField.getText().toString();
                }
            }
        }

        removePopupWebView();

        resetPlaybackState();

        castPlayPauseButton.setVisibility(View.GONE);
        castHintText.setOnClickListener(castClickListener);

        activeUrl = "";

        if (detectSearchUrl) {
            if (inputUrl.contains(".") && !inputUrl.contains(" ")) {
                if (!inputUrl.startsWith("http://") && !inputUrl.startsWith("https://")) {
                    inputUrl = String.format("http://%s", inputUrl);
                }
            } else {
                inputUrl = "http://www.google.com/search?q=" + Uri.encode(inputUrl);
            }
        }

        // A typed URL that is itself media is handed to handleMediaUrl and no page is loaded,
        // unless a referer load was asked for.
        if (!useReferer && handleMediaUrl(inputUrl, null, true, null, null)) {
            return;
        }

        if (!TextUtils.isEmpty(inputUrl) && inputUrl.equals(currentWebpageUrl)) {
            if (inputUrl.contains("#")) {
                // webpage already loaded - reset webview on url with anchor
                destroyWebView();
                initWebView(false);
            }
        }

        // Per-page detection state is reset before the load starts, so media found for the
        // previous page is not mixed into the new one.
        String refererPage = currentWebpageUrl;
        currentWebpageUrl = inputUrl;

        pageLoadCount = 0;
        historyIndex = 0;
        adSnackbarShown = false;
        snackbarShowing = false;
        adDetectionState = 0;

        if (blockedUrls != null) {
            blockedUrlsLock.writeLock().lock();
            blockedUrls.clear();
            blockedUrlsLock.writeLock().unlock();
        }

        currentCastUrl = "";
        isFullscreen = true;
        adWarningShown = false;
        adShown = false;

        if (webView == null) {
            initWebView(false);
        }

        if (crashlytics == null) {
            crashlytics = FirebaseCrashlytics.getInstance();
        }

        // Crash keys are kept to the first 99 characters of the URL.
        crashlytics.setCustomKey("last_website_before_crash", inputUrl != null ? inputUrl.substring(0, Math.min(inputUrl.length(), 99)) : "unknown");

        if (useReferer) {
            final Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", refererPage);

            try {
                final URL refererUrl = new URL(refererPage);
                final String originUrl = refererUrl.getProtocol() + "://" + refererUrl.getHost();
                extraHeaders.put("Origin", originUrl);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                extraHeaders.put("Origin", refererPage);
            }

            webView.loadUrl(inputUrl, extraHeaders);
        } else {
            webView.loadUrl(inputUrl);
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
    }

    protected void initBrowser() {
        final ViewTreeObserver viewTreeObserver = scrollView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // The listener is never removed, so after every layout pass the scroll view is moved
            // to its right end.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            });
        }

        // appContext must be an Activity whose decor view is a FrameLayout, or this cast throws
        // before the WebView is created.
        fullscreenContainer = (FrameLayout) ((Activity) appContext).getWindow().getDecorView();
        webViewContainer = (FrameLayout) findViewById(R.id.webViewPlaceholder);

        // If the WebView cannot be created the activity is unusable, so both OK and cancel on the
        // error dialog finish it.
        try {
            initWebView(true);
        } catch (Exception e) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                builder.setTitle(getResources().getString(R.string.webview_init_error_title))
                        .setMessage(getResources().getString(R.string.webview_init_error_msg) + e.getMessage())
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } catch (WindowManager.BadTokenException ex) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }
    }

    /**
     * Update the display of the media time and seekbar.
     */
    public void updateCastProgress() {
        if(remotePlayer != null) {
            long mediaPosition = remotePlayer.getApproximateStreamPosition();
            long mediaDuration = remotePlayer.getStreamDuration();

            String positionStr = formatDuration(mediaPosition);
            String durationStr = formatDuration(mediaDuration);

            if (currentTimeText != null && durationText != null) {
                // While isLivestream is true the time labels are left as they are and the seek
                // bar is held at 0, and seekBar must not be null then.
                if (!isLivestream) {
                    currentTimeText.setText(positionStr);
                    durationText.setText(durationStr);
                }
            }

            if (isLivestream) {
                seekBar.setProgress(0);
            } else if (seekBar != null && !seekbarTracking) {
                // Positions are rounded to whole seconds first. 90500 ms of 3600000 ms gives 91 of
                // 3600, so the progress is 2 percent.
                double currentPos = Math.round(mediaPosition / 1000.0);
                double total = Math.round(mediaDuration / 1000.0);

                // If the duration rounds to 0, the result is NaN, cast to 0, or Infinity, cast to
                // Integer.MAX_VALUE, and ProgressBar clamps it to its maximum.
                int progress = (int) ((currentPos / total) * 100); // in percent
                seekBar.setProgress(progress);
            }

            if (playButton != null && pauseButton != null) {
                if (isMediaPlaying()) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }

                if (!isMediaPlaying()) {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
    }

    public boolean isPackageInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isBlockedUrl(String url) {
        if (url.toLowerCase().startsWith("data:")
                || url.toLowerCase().startsWith("blob:")
                || url.toLowerCase().equals("_blank")
                || url.toLowerCase().contains("blank.mp4")
                || url.toLowerCase().contains("blank2.mp4")
                || url.toLowerCase().contains("stub.mp4")
                || url.toLowerCase().contains("empty.mp4")
                || url.toLowerCase().contains("play.m4a")
                || url.toLowerCase().contains("play.mp4")
                || url.toLowerCase().contains("404.mp4")
                || url.toLowerCase().contains("autoplay.mp4")
                || url.toLowerCase().contains("black.mp4")
                || url.toLowerCase().contains("preroll.mp4")
                || url.toLowerCase().contains("prerollinit.mp4")
                || url.toLowerCase().contains("nolink.mp4")
                || url.toLowerCase().contains("universal.mp4")
                || url.toLowerCase().contains("backscreen60.mp4")
                || url.toLowerCase().contains("null.mp4")
                || url.toLowerCase().contains("null.html")
                || url.toLowerCase().contains("chat_sound.wav")
                || url.toLowerCase().contains("message_received.mp3")
                || url.toLowerCase().contains("warner.mp4")
                || url.toLowerCase().contains("columbia.mp4")
                || url.toLowerCase().contains("video1s.mp4")
                || url.toLowerCase().contains("ping.mp4")
                || url.toLowerCase().contains("ping.m4v")
                || url.toLowerCase().contains("error.mp4")
                || url.toLowerCase().contains("prescreen.15s.mp4")
                || url.toLowerCase().contains("white.mp4")
                || url.toLowerCase().contains("video_short.mp4")
                || url.toLowerCase().contains("/creative")
                || url.toLowerCase().contains("creative/")
                || url.toLowerCase().contains("creatives/")
                || url.toLowerCase().contains(".2mdn.net/")
                || url.toLowerCase().contains(".celtra.com/")
                || url.toLowerCase().contains("/bitz/")
                || url.toLowerCase().contains("video_ads")) {
            return true;
        }

        return false;
    }

    boolean isMediaActive() {
        // Media counts as active only with a connected client, receiverAppLaunched set and a known
        // status. Playing, paused and buffering count here.
        if (apiClient != null && receiverAppLaunched && apiClient.isConnected()) {
            if (mediaStatus != null) {
                return mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING || mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED || mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
            }
        }

        return false;
    }

    public boolean isMarketAvailable() {
        // Checks that some installed app can open a store link for this package.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        return appContext.getPackageManager().resolveActivity(marketIntent, 0) != null;
    }

    boolean isMediaPlaying() {
        // Same preconditions as isMediaActive, but paused is excluded, so it can be active
        // without playing.
        if (apiClient != null && receiverAppLaunched && apiClient.isConnected()) {
            if (mediaStatus != null) {
                return mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING || mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_BUFFERING;
            }
        }

        return false;
    }

    public void logPurchaseError(String errorMsg) {
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putString("device", Build.MANUFACTURER + " / " + Build.MODEL);
            params.putString("android_os", NetworkStatus.getInstance(appContext).getSystemVersion());
            // The message is logged to at most 99 characters, and the dialog is shown even when
            // analytics is null.
            params.putString("error_type", (errorMsg != null) ? errorMsg.substring(0, Math.min(errorMsg.length(), 99)) : "errorMsg is null");

            analytics.logEvent("purchase_error", params);
        }

        showPurchaseErrorDialog(errorMsg);
    }

    /** Starts the purchase of the premium product; the result arrives in onPurchasesUpdated. */
    private void resetIapState() {
        iapManager.launchPurchase(getString(R.string.upgrade_sku));
    }

    public void playOnCast(String videoUrl, boolean qualityChosen, boolean isLocalVideo, boolean secondaryFlag) {

        MediaItem matchedMediaItem = null;
        for (MediaItem rule : foundMediaItems) {
            if (rule.getUrl().equals(movieUrlToPlay)) {
                matchedMediaItem = rule;
            }
        }

        boolean isHlsMimeType = false;
        String reqHeader = "";
        if (matchedMediaItem != null) {
            isHlsMimeType = matchedMediaItem.getMimeType().toLowerCase().contains("mpegurl");
            reqHeader = matchedMediaItem.getRequestHeader();
        }

        if (castDevice != null && (remotePlayer == null || !receiverAppLaunched)) {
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
        if (null != remotePlayer && apiClient != null && receiverAppLaunched && castDevice != null && !connectionSuspended && castSessionId != null) {

            if (!((null != videoUrl) || (null == activeUrl || !isMediaActive() || !activeUrl.equals(movieUrlDisplayed)))) {
                return;
            }

            if (!TextUtils.isEmpty(videoUrl) && !isLocalVideo) {
                movieUrlToPlay = videoUrl;
                activeUrl = videoUrl;
            }

            String stringMimeType = "video/*";

            if (!isLocalVideo) {
                if (movieUrlToPlay.contains(".mp4") && !movieUrlToPlay.contains("m3u8") && !isHlsMimeType) {
                    stringMimeType = "video/mp4";
                    isHlsStream = false;
                } else if (movieUrlToPlay.contains("m3u8") || isHlsMimeType) {
                    if (!qualityChosen) {
                        loadQualityOptions(movieUrlToPlay);
                        return;
                    }
                    stringMimeType = "application/x-mpegURL";
                    isHlsStream = true;
                } else if (movieUrlToPlay.contains("mpd")) {
                    stringMimeType = "application/dash+xml";
                    isHlsStream = false;
                } else {
                    isHlsStream = false;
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
                useProxy = true;
            }

            String proxyUrl = "";
            if (destroyed || isPaused || useProxy) {
                proxyUrl = movieUrlToPlay
                        .replace("http://", "http://" + NetworkStatus.getInstance(appContext).getLocalIpAddress() + ":" + proxyPort + "/dlnaproxy/")
                        .replace("https://", "http://" + NetworkStatus.getInstance(appContext).getLocalIpAddress() + ":" + proxyPort + "/dlnaproxys/");
            }

            if (webView != null) {
                webView.stopLoading();
                pageLoadCount = 0;
                historyIndex = 0;
                adSnackbarShown = false;
                snackbarShowing = false;
                adDetectionState = 0;
                if(blockedUrls!=null) {blockedUrlsLock.writeLock().lock();
                    blockedUrls.clear();
                blockedUrlsLock.writeLock().unlock();}
                currentCastUrl = "";
                isFullscreen = true;
                adWarningShown = false;
                hasIntentData = true;
                
                if (TextUtils.isEmpty(authorization)) {
                    webView.reload();
                }

                FullscreenChromeClient vcc = chromeClient;
                if (vcc != null) {
                    vcc.reset();
                }
            }

            String stringUrl = "";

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
                stringUrl = videoUrl;
            } else {
                stringUrl = (destroyed || isPaused || useProxy) ? proxyUrl : movieUrlToPlay;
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
                castingLocalVideo = true;

            } else {
                castingLocalVideo = false;
            }

            castLoadingLayout.setVisibility(View.VISIBLE);
            castHintText.setOnClickListener(null);
            multipleVideosText.setOnClickListener(null);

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

                        castLoadingLayout.setVisibility(View.GONE);
                        castHintText.setOnClickListener(castClickListener);
                        multipleVideosText.setOnClickListener(multipleVideosClickListener);

                        if (result.getStatus().isSuccess()) {

                            if (crashlytics == null) {
                                crashlytics = FirebaseCrashlytics.getInstance();
                            }

                            // set custom crash key
                            String videoLabel = "unknown";
                            if (isLocalVideo) {
                                videoLabel = "local video";
                            } else {
                                if (movieUrlToPlay != null) {
                                    videoLabel = movieUrlToPlay.substring(0,Math.min(movieUrlToPlay.length(),99));
                                }
                            }
                            crashlytics.setCustomKey("last_video_before_crash", videoLabel);

                            // track total cast count via Firebase
                            if (analytics != null) {
                                Bundle eventBundle = new Bundle();
                                eventBundle.putString("device",Build.MANUFACTURER + ' ' + "/ " + Build.MODEL);
                                eventBundle.putString("android_os", NetworkStatus.getInstance(appContext).getSystemVersion());

                                eventBundle.putString("url_video", videoLabel);

                                String websiteLabel = "unknown";
                                if (null != currentWebpageUrl) {
                                    websiteLabel = currentWebpageUrl.substring(0,Math.min(currentWebpageUrl.length(),99));
                                }
                                eventBundle.putString("url_website", websiteLabel);
                                analytics.logEvent("cast_used_by", eventBundle);
                            }

                            if (useProxy) {
                                loadedViaProxy = true;

                            } else {
                                loadedViaProxy = false;
                            }
                            useProxy = false;

                            if (!castingLocalVideo && !loadedViaProxy) {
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
                            handleCastLoadFailure(isLocalVideo, isHlsStream);
                        }
                    }
                });
            } catch (Exception e) {
                // A load that throws (e.g. a dropped session) fails like a failed result
                castLoadingLayout.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                multipleVideosText.setOnClickListener(multipleVideosClickListener);
                handleCastLoadFailure(isLocalVideo, isHlsStream);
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
                    boolean isAsxOrQtl = movieUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.asx|\\.qtl)(\\?.*|$)");

                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.followRedirects(true)
                            .followSslRedirects(true);

                    OkHttpClient httpClient = builder.build();
                    Response response = null;
                    try {

                        Request.Builder requestBuilder = new Request.Builder();
                        String ua = cloudflareUserAgent;

                        requestBuilder.url(movieUrl)
                                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                                .header("Connection", "keep-alive")
                                .header("User-Agent", ua);
                        Request request = requestBuilder.build();
                        Call call = httpClient.newCall(request);
                        response = call.execute();

                        if (response != null) {
                            String body = response.body().string();
                            if (!TextUtils.isEmpty(body)) {
                                Pattern pattern = Pattern.compile("http.*");
                                Matcher matcher = pattern.matcher(body);

                                while (matcher.find()) {
                                    String entryUrl = matcher.group(0);
                                    if (!TextUtils.isEmpty(entryUrl)) {
                                        if (entryUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.m3u|\\.pls|\\.ram|\\.asx|\\.qtl)(\\?.*|$)")) {
                                            scanPlaylistUrl(entryUrl);
                                        } else {
                                            if (isAsxOrQtl)
                                                entryUrl = entryUrl.split("\"")[0];

                                            if (movieUrl.contains(":") && movieUrl.toLowerCase(Locale.getDefault())
                                                    .matches("^.*(\\.pls|\\.m3u)(\\?.*|$)")) {
                                                Response entryResponse = null;
                                                try {
                                                    requestBuilder.url(entryUrl)
                                                            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                                                            .header("Connection", "keep-alive")
                                                            .header("User-Agent", ua);
                                                    request = requestBuilder.build();
                                                    call = httpClient.newCall(request);
                                                    entryResponse = call.execute();

                                                    if (entryResponse != null) {
                                                        try {
                                                            String contentType = entryResponse.header("Content-Type", "");
                                                            if (!TextUtils.isEmpty(contentType)
                                                                    && 204 != entryResponse.code()) {

                                                                try {
                                                                    if (contentType.contains("text/html")) {

                                                                        if (!entryUrl.endsWith("/"))
                                                                            entryUrl = entryUrl + "/";

                                                                        // append a trailing ';' to the stream URL
                                                                        entryUrl = entryUrl + ";";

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

                                            if (!TextUtils.isEmpty(entryUrl))
                                                handleMediaFound(new MediaItem(entryUrl), false);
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // skipped on API 21 to 25
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode == BillingResponseCode.OK && list != null) {
            if (firstLoad) {
                Log.d("MainActivity", "ckr skip onPurchasesUpdated() in MainActivity");
            } else {
                Purchase purchase = list.get(0);

                if (purchase != null && purchase.getProducts() != null && purchase.getProducts().get(0) != null && purchase.getProducts().get(0).equals(appContext.getString(R.string.upgrade_sku))) {

                    // Handle the success of the order
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        if (!purchase.isAcknowledged()) {
                            // Acknowledge a purchase.
                            iapManager.acknowledgePurchase(purchase.getPurchaseToken());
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
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            errorMsg = getResources().getString(R.string.upgrade_purchase_state_pending);
                            showPurchasePendingDialog();
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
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
                                .setActionTextColor(Color.WHITE)
                                .setDuration(5000)
                                .addCallback(new Snackbar.Callback() {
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

                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(getResources().getColor(R.color.colorBlack));
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        textView.setMaxLines(3);
                        snackbar.show();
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
            String responseMsg = billingResult.getDebugMessage();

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

	/**
	 * Resets the detected video state of the current page.
	 */
	public void resetPlaybackState() {
		if (webView != null)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		lastErrorMessage = "";
		castHintText.setText(getResources().getString(R.string.browser_no_videolink_found));
		videoSearchProgressBar.setVisibility(View.VISIBLE);
		currentPageUrl = "";
		embeddedPlayerUrl = "";
		parserUrl = "";
		movieUrlToPlay = "";
		movieUrlDisplayed = "";
		activeUrl = "";
		loadedViaProxy = false;
		detectedUrl = "";
		if (foundMediaItems != null) {
			// The list is cleared under the write lock of clearLock so that code holding its read
			// lock never sees it half cleared.
			clearLock.writeLock().lock();
			foundMediaItems.clear();
			clearLock.writeLock().unlock();
		}
		multipleVideosText.setVisibility(View.GONE);
		// After a reset iframeUrls is null, not empty, so code reading it must allow for null.
		iframeUrls = null;
		iframePopupLayout.setVisibility(View.GONE);
		hasVideoLink = false;
		castLoadingLayout.setVisibility(View.GONE);
		castConnectingLayout.setVisibility(View.GONE);
		castHintText.setOnClickListener(castClickListener);
		multipleVideosText.setOnClickListener(multipleVideosClickListener);
		hasIntentData = false;
	}

	/**
	 * Stores the cookies into browser
	 *
	 * @param httpResponse Response object in which cookies are present.
	 * @param domain       Domain for which the cookies should be set.
	 */
	public void storeCookies(Response httpResponse, String domain) {
		try {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeExpiredCookie();
			for (String cookie : httpResponse.headers("Set-Cookie")) {
				cookieManager.setCookie(domain, cookie);
			}
		} catch (Exception e) {
			// An exception skips the flush, so cookies applied before the failure are not flushed
			// here.
			return;
		}
		flushCookies();
	}

	public void updateUrlField() {
		if (urlField != null) {
			// Without either purchase, the field always shows buildHomepageUrl() instead of
			// currentUrl.
			if (!homepagePurchased && !premiumPurchased)
				urlField.setText(buildHomepageUrl());
			else
				urlField.setText(currentUrl);
		}
	}

	/**
	 * @param data Intent from which the local video file will be handled for Casting.
	 */
	public void handleSelectedFile(Intent data) {
		String logText = "";
		try {
			// logText holds "Unknown" until the MIME type is read and then the type itself, so the
			// error dialog names the type whenever the failure came after that point.
			logText = "Unknown";
			localVideoUri = data.getData();
			final String videoUrl = buildVideoUrl();
			ContentResolver contentResolver = appContext.getContentResolver();
			String type = contentResolver.getType(localVideoUri);
			logText = type;
			// A missing MIME type is still cast; only a known type that is neither video nor audio
			// leads to the dialog.
			if (TextUtils.isEmpty(type))
				castVideo(videoUrl, true);
			else if (type.startsWith("video") || type.startsWith("audio"))
				castVideo(videoUrl, true);
			else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Dialogs are built on appContext; a BadTokenException, thrown when
							// the window can no longer show them, is caught and the dialog is
							// dropped.
							AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
							builder.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
									.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg), type))
									.setCancelable(true)
									.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													openScreenMirroringApp();
												}
											});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						} catch (WindowManager.BadTokenException e) {
						}
					}
				});
			}
		} catch (Exception e2) {
			final String typeText = logText;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
						builder.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
								.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg), typeText))
								.setCancelable(true)
								.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												openScreenMirroringApp();
											}
										});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					} catch (WindowManager.BadTokenException e) {
					}
				}
			});
		}
	}

	/**
	 * Loads the homepage settings and puts the matching URL into the URL field.
	 */
	public void loadHomepageSettings() {
		//iabPreferences
		SharedPreferences sharedPref = prefs;
		homepagePurchased = sharedPref.getBoolean("iabPurchasedHomepage", false);
		homepageSaveOnExit = sharedPref.getBoolean("homepageSaveOnExitEnabled", false);
		lastVisitedUrl = sharedPref.getString("homepageUrlLastVisited", buildHomepageUrl());
		currentUrl = sharedPref.getString("homepageSavedUrl", buildHomepageUrl());
		// When homepageSaveOnExit is set, the last visited URL is shown unless it contains
		// "/tv-cast", in which case the saved homepage URL is shown.
		if (!homepageSaveOnExit)
			updateUrlField();
		else
			// If cast remote URL
			if (lastVisitedUrl.contains("/tv-cast"))
				urlField.setText(currentUrl);
			else
				urlField.setText(lastVisitedUrl);
	}

	/**
	 * Copies the video link to the clipboard.
	 *
	 * @param videoLink video link
	 */
	public void copyToClipboard(String videoLink) {
		if (!TextUtils.isEmpty(videoLink)) {
			// Before API level 11 only android.text.ClipboardManager exists; ClipData and
			// setPrimaryClip need API 11 or later.
			if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(videoLink);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				android.content.ClipData clip = ClipData.newPlainText(getResources().getString(R.string.browser_videolink_label), videoLink);
				clipboard.setPrimaryClip(clip);
			}
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.browser_videolink_copied), Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.browser_videolink_not_available_for_copy), Toast.LENGTH_LONG).show();
	}

	/**
	 * Send feedback to developer by email.
	 */
	public void sendFeedbackEmail(String reason) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		boolean fileAttached = false;
		try {
			final File file = new File(getFilesDir(), "de.zallarex.castbrowsernexusplayer.log");
			// The authority must match the FileProvider declared in the manifest or getUriForFile
			// throws, which leaves the log unattached.
			Uri uri = FileProvider.getUriForFile(getApplicationContext(), "de.zallarex.castbrowsernexusplayer.provider", file);
			// An empty log is not attached, so the body mentions a crash report only when a
			// non-empty file was added.
			if (file.length() > 0) {
				if (uri != null) {
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					fileAttached = true;
				}
			}
		} catch (Exception e) {
		}
		NetworkStatus.getInstance(appContext).isNetworkConnected(appContext, false);
		// ULTIMATE takes precedence over PREMIUM; with versionName "3.1" and versionCode 42 the
		// version reads "3.1.42", or "?" when the package info could not be read.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				(LicenseCheck.checkPurchaseStatus(getApplicationContext()) ? "ULTIMATE " : (premiumPurchased ? "PREMIUM " : ""))
						+ (adsEnabled ? "VTC " : "VTC-")
						+ getResources().getString(R.string.feedback_mail_appname) + " "
						+ (pInfo == null ? "?" : (pInfo.versionName + "." + pInfo.versionCode))
						+ " - " + reason);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedback_mail_address)});
		String deviceInfo = Build.MANUFACTURER + " / " + Build.MODEL;
		emailIntent.putExtra(Intent.EXTRA_TEXT,
				getResources().getString(R.string.feedback_mail_android_device_text) + "\n"
						+ deviceInfo + "\n"
						+ NetworkStatus.getInstance(appContext).getSystemVersion() + "\n"
						+ NetworkStatus.getInstance(appContext).getNetworkDescription() + "\n"
						+ "Wi-Fi: " + (NetworkStatus.getInstance(appContext).wifiConnected ? "Yes" : "No") + ", "
						+ "LAN: " + (NetworkStatus.getInstance(appContext).ethernetConnected ? "Yes" : "No") + ", "
						+ "Mobile: " + (NetworkStatus.getInstance(appContext).mobileConnected ? "Yes" : "No") + ", "
						+ "Hotspot: " + (NetworkStatus.getInstance(appContext).hotspotEnabled ? "Yes" : "No") + "\n"
						+ "\n" + (castDevice == null ? "\n" : (getResources().getString(R.string.feedback_mail_receiver_device_text) + "\n"
						+ castDevice.getModelName() + " " + castDevice.getDeviceVersion() + "\n"
						+ "\n"
						+ "\n"))
						+ (fileAttached ? "Attached is my last crash report:" : ""));
		startActivity(Intent.createChooser(emailIntent,
				getResources().getString(R.string.feedback_mail_chooser)));
	}

	/**
	 * Shows the thank-you dialog for a reported website.
	 */
	public void showReportThanksDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle(getResources().getString(R.string.cast_not_movielink_report_website_thanks_title))
					.setMessage(getResources().getString(R.string.cast_not_movielink_report_website_thanks_msg))
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.ok), null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Detects mime/type as video stream -OR- detects url as video stream.
	 *
	 * @param videoUrl    video url
	 * @param contentType stream type
	 * @return boolean true if mime/url detected as video stream
	 */
	public boolean isMediaUrl(String videoUrl, String contentType) {
		// MIME-filtering
		if (!TextUtils.isEmpty(contentType) && contentType.toLowerCase().matches("(video\\/mp4|video\\/mpeg|application/x-mpegurl|application/vnd.apple.mpegurl)(;.*)?"))
			return true;
		else if (!TextUtils.isEmpty(videoUrl)) {
			// Playlists
			if (videoUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.m3u|\\.pls|\\.ram|\\.asx|\\.qtl)(\\?.*|$)")) {
				// Playlist URLs are handed to scanPlaylistUrl and count as media even before that
				// scan has found anything.
				scanPlaylistUrl(videoUrl);
				return true;
			} else if (videoUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.mp4|\\.mp4|\\.webm|\\.m3u8|\\.mkv|videoplayback|\\.ism|\\.3gp|\\.m4v|\\.mpg|\\.mpd)(\\?.*|/.*|#.*|$)")
					// OR AUDIO
					|| videoUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.mp3|\\.nsv|\\.webm|\\.wav|\\.aac|\\.flac|\\.ogg|\\.m4a)(\\?.*|$)")) {
				// Streaming url wrapping another url: hand over the inner media url and skip this one
				if (videoUrl.contains("/http")) {
					String innerUrl = videoUrl.substring(videoUrl.indexOf("/http") + 1, videoUrl.length());
					try {
						innerUrl = Uri.decode(innerUrl);
						if (!TextUtils.isEmpty(innerUrl)) {
							if (isMediaUrl(innerUrl, null)) {
								MediaItem mi = new MediaItem(innerUrl);
								mi.setWebsiteUrl(currentWebpageUrl);
								try {
									URL urlObj = new URL(currentWebpageUrl);
									String websiteOrigin = urlObj.getProtocol() + "://" + urlObj.getHost();
									mi.setWebsiteOrigin(websiteOrigin);
								} catch (MalformedURLException e) {
									e.printStackTrace();
									mi.setWebsiteOrigin(currentWebpageUrl);
								}
								Uri uri = Uri.parse(currentWebpageUrl);
								if (uri != null && !TextUtils.isEmpty(uri.getHost()))
									baseUrl = uri.getScheme() + "://" + uri.getHost();
								handleMediaFound(mi, false);
							}
						}
					} catch (Exception ex) {
					}
					// A wrapper URL is never reported as media itself, whether or not the inner
					// URL was accepted.
					return false;
				}
				// Video frames
				if (videoUrl.contains("/embed/")) {
					return false;
				} else if (videoUrl.contains("redirector") && videoUrl.contains("videoplayback")) {
					return false;
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Asks the user for a rating and offers to send feedback.
	 */
	public void showRatingDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle(getResources().getString(R.string.rating_feedback_title))
					.setMessage(getResources().getString(R.string.rating_feedback_msg))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.rating_feedback_yes_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									sendFeedbackEmail("Rating");
								}
							})
					.setNeutralButton(getResources().getString(R.string.rating_feedback_no_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// "No" stores the choice at once with a synchronous commit,
									// while "Later" leaves the stored preference unchanged.
									ratingRemindLater = false;
									prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
									prefsEditor.commit();
								}
							})
					.setNegativeButton(getResources().getString(R.string.rating_feedback_later_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									;
								}
							});
			builder.create().show();
		} catch (WindowManager.BadTokenException e) {
			Log.e(TAG, "Fail to display Dialog (BadTokenException)");
		}
	}

	/**
	 * Returns true if the url is unusable or of a format that cannot be cast.
	 *
	 * @param videoUrl An URL to check
	 * @param contentType   A MIME-TYPE to check
	 * @return boolean true if video stream type is unsupported
	 */
	public boolean handleUnsupportedFormat(String videoUrl, String contentType, boolean display) {
		// Empty values, "_blank", data: URLs and URLs containing "undefined" fall through to
		// return true without a dialog, so they always count as unsupported.
		if (!TextUtils.isEmpty(videoUrl) && !videoUrl.toLowerCase().equals("_blank") && !videoUrl.startsWith("data:") && !videoUrl.contains("undefined")) {
			// FLV, WMV, AVI, MOV, 3G2, M2V
			if (!videoUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.flv|\\.flv|\\.wmv|\\.avi|\\.mov|\\.3g2|\\.m2v)(\\?.*|$)")
					// AUDIO - MIDI, AC3, MKA, VOC, AMR, AIFF, RA, WMA
					&& !videoUrl.toLowerCase(Locale.getDefault()).matches("^.*(\\.mid|\\.ac3|\\.mka|\\.voc|\\.amr|\\.aiff|\\.ra|\\.wma)(\\?.*|$)")
					&& !checkUrlEmpty(contentType))
				return false;
			// The dialog is shown only for URLs that passed the first filter and only when display
			// is true; callers get the same return value either way.
			if (display)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
							builder.setTitle(getResources().getString(R.string.browser_unsupported_format_title));
							builder.setMessage(getResources().getString(R.string.browser_unsupported_format_msg))
									.setCancelable(true)
									.setPositiveButton(getResources().getString(R.string.cast_video_loading_failed_btn_screen_mirroring),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													openScreenMirroringApp();
												}
											});
							builder.create().show();
						} catch (WindowManager.BadTokenException e) {
							Log.e(TAG, "Fail to display Dialog (BadTokenException)");
						}
					}
				});
		}
		return true;
	}

	/**
	 * Report an issue about a real error appeared related to streaming url.
	 */
	public void showVideoErrorFeedbackDialog() {
		if (analytics != null) {
			Bundle params = new Bundle();
			String deviceInfo = Build.MANUFACTURER + " / " + Build.MODEL;
			params.putString("device", deviceInfo);
			String osVersion = NetworkStatus.getInstance(appContext).getSystemVersion();
			params.putString("android_os", osVersion);
			params.putString("receiver", "Chromecast/AndroidTV");
			// Videolink
			String truncatedUrl = TextUtils.isEmpty(movieUrlToPlay) ? "?" : movieUrlToPlay.substring(0, Math.min(movieUrlToPlay.length(), 99));
			params.putString("url_video", truncatedUrl);
			truncatedUrl = TextUtils.isEmpty(currentWebpageUrl) ? "?" : currentWebpageUrl.substring(0, Math.min(currentWebpageUrl.length(), 99));
			params.putString("url_website", truncatedUrl);
			// Report as analytics event
			analytics.logEvent("cast_error", params);
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle(getResources().getString(R.string.cast_video_loading_failed_feedback_thanks_title))
					.setMessage(getResources().getString(R.string.cast_video_loading_failed_feedback_thanks_msg))
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.ok), null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Handles starting casting a given URL.
	 *
	 * @param videoUrl An URL to cast
	 * @return boolean - true if can cast
	 */
	public boolean handleVideoUrl(String videoUrl, String contentType, boolean autoplay) {
		if (TextUtils.isEmpty(videoUrl))
			return false;
		else if (videoUrl != null && videoUrl.equals(embeddedPlayerUrl))
			return true;
		// autoplay also decides whether the unsupported-format dialog is shown.
		if (handleUnsupportedFormat(videoUrl, contentType, autoplay))
			return false;
		handleMediaFound(new MediaItem(videoUrl), autoplay);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A local file was picked
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE) {
				// While the app is in the background, the picked file is handled 500 ms later
				// instead of at once; the no-argument Handler posts to the looper of the calling thread.
				if (!isInBackground) {
					handleSelectedFile(data);
				} else {
					// Handle the file after a short delay
					new Handler().postDelayed(new DeferredIntentRunnable(this, data), 500);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// When introLayout is visible, Back keeps its default behaviour and the browser logic below
		// is skipped.
		if (introLayout.getVisibility() == View.VISIBLE) {
			super.onBackPressed();
			return;
		}
		// A custom view is closed first, so one Back press leaves it without also navigating the
		// web view.
		if (customViewShowing)
			chromeClient.onHideCustomView();
		else {
			if (removePopupWebView())
				return;
			// Going back requires an earlier history entry, not only canGoBack().
			if (webView != null && webView.canGoBack() && webView.copyBackForwardList().getCurrentIndex() > 0) {
				castPlayPauseButton.setVisibility(View.GONE);
				castHintText.setOnClickListener(castClickListener);
				navigateBack();
			} else {
				// When hasPendingIntent is set, Back leaves at once without the confirmation
				// dialog.
				if (hasPendingIntent) {
					super.onBackPressed();
					return;
				}
				// Last history entry: ask before leaving
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					builder.setTitle(getResources().getString(R.string.browser_history_back_last_title))
							.setMessage(getResources().getString(R.string.browser_history_back_last_msg))
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string.browser_history_back_last_quit_button),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The task moves to the background instead of
											// finishing, so the activity stays alive.
											moveTaskToBack(true);
										}
									}).setNegativeButton(getResources().getString(R.string.browser_history_back_last_cancel_button),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											;
										}
									});
					builder.create().show();
				} catch (WindowManager.BadTokenException e) {
					Log.e(TAG, "Fail to display Dialog (BadTokenException)");
				}
			}
		}
	}

	class PeriodicTask extends AsyncTask<String, String, String> {
		boolean running = false;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			running = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			running = true;
		}

		@Override
		protected String doInBackground(String... params) {
			while (running) {
				publishProgress("start");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				publishProgress("stop");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... params) {
			super.onProgressUpdate(params);
			if (params[0].equalsIgnoreCase("start")) {

			} else if (params[0].equalsIgnoreCase("stop")) {

			}
		}
	}

	@Override
	@SuppressLint("JavascriptInterface")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		instance = this;
		ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleListener);

		marketAvailable = isMarketAvailable();
		setContentView(R.layout.activity_main);

		UiModeManager uiModeManager = (UiModeManager) appContext.getSystemService(UI_MODE_SERVICE);
		// Setup runs only outside television UI mode. On a device that reports the TV feature
		// without TV mode, only the unsupported dialog is shown and every field below stays unset.
		// In television mode nothing after setContentView runs at all.
		if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
			if((appContext.getPackageManager().hasSystemFeature("com.google.android.tv"))) {
				showTvUnsupportedDialog();
			} else {
				sdkVersion = Build.VERSION.SDK_INT;

				LicenseSetup.init();

				crashlytics = FirebaseCrashlytics.getInstance();

				// isTablet picks the user agent pair below, and at the end of the intro it decides
				// whether orientation is unlocked.
				isTablet = this.getResources().getBoolean(R.bool.isTablet);
				if(isTablet == true) {
					// Both branches set the same userAgent; only desktopUserAgent differs between
					// tablet and phone.
					desktopUserAgent = "Mozilla/5.0 (iPad; CPU OS 11_0 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
					userAgent = "Mozilla/5.0 (Linux; Android 4.4.4;) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/76.0.0.0 Mobile Safari/537.36";
				} else {
					desktopUserAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 11_0 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D167 Safari/9537.53";
					userAgent = "Mozilla/5.0 (Linux; Android 4.4.4;) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/76.0.0.0 Mobile Safari/537.36";
				}

				iapManager = new IapManager(this);

				historyList = findViewById(R.id.products);

				adBlocker = new AdBlocker(appContext);

				prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				prefsEditor = prefs.edit();

				loadPurchaseState();

				// The license check is skipped while a license dialog is already showing or on an
				// emulator. Kindle or Surface devices get adsEnabled without a check. Otherwise
				// the cached "l" preference is used, and a check starts only when it is false.
				if(!LicenseCheck.dialogShowing && !NetworkStatus.isEmulator()) {
					if (NetworkStatus.isKindleOrSurface()) {
						adsEnabled = true;
					} else {
						adsEnabled = prefs.getBoolean("l", false);
						if(!adsEnabled) {
							LicenseCheck.startLicenseCheck(appContext, premiumPurchased);
						}
					}
				}

				mediaRouter = MediaRouter.getInstance(getApplicationContext());

				mediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast(getResources().getString(R.string.app_id)))
				.build();

				castMediaCallback = new MediaRouteCallback();

				// This client returns redirect responses instead of following them, so callers can
				// inspect them. redirectingHttpClient below follows redirects and is static, shared across
				// instances.
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.followRedirects(false).followSslRedirects(false);
				httpClient = builder.build();

				OkHttpClient.Builder redirectingBuilder = new OkHttpClient.Builder();
				redirectingBuilder.followRedirects(true).followSslRedirects(true);
				redirectingHttpClient = redirectingBuilder.build();

				// The bookmarks manager is static and loaded once per process. If nothing can be
				// loaded, it starts empty.
				if (BookmarksActivity.bookmarksManager == null) {
					BookmarksManager loadedManager = BookmarksManager.loadBookmarksManager();
					if (loadedManager == null) {
						BookmarksActivity.bookmarksManager = new BookmarksManager();
					} else {
						BookmarksActivity.bookmarksManager = loadedManager;
					}
				}

				// One-time import of bookmarks stored in the old format
				FileInputStream is = null;
				// The old-format file is deleted only after both load and save succeed. On any
				// IOException it stays in place and the import is tried again on the next
				// creation.
				final File bookmarkFile = appContext.getFileStreamPath("bookmarkData");
				if (bookmarkFile != null && bookmarkFile.exists()) {
					try {
						is = appContext.openFileInput("bookmarkData");
						BookmarkImporter importer = new BookmarkImporter("bookmarkDataResult.txt");
						importer.load(is, true);
						importer.save(null);
						bookmarkFile.delete();
					} catch (EOFException eofe) {
						System.out.println("End of file reached.");
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}  finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException ioe) {
								ioe.printStackTrace();
							}
						}
					}
				}

				// The listeners below refer to views that are looked up further down in this
				// method. That works because clicks can only arrive after onCreate returns.
				introLayout = (RelativeLayout) findViewById(R.id.introWrapperOuterLayout);
				introPage1Layout = (RelativeLayout) findViewById(R.id.introPage1WrapperLayout);
				introPage1NextButton = (Button) findViewById(R.id.introPage1Button1);
				introPage1NextButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						introPage1Layout.setVisibility(View.GONE);
						// Premium users skip page 2. On API 33 and up they go to the notification
						// page, otherwise straight to page 5.
						if (premiumPurchased) {
							if(sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
								// POST_NOTIFICATIONS is a runtime permission only from API 33. If
								// it is already granted, the request button is made inert and the
								// continue button is shown at once.
								if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
									notificationPermissionButton.setText("Permission Granted");
									notificationPermissionButton.setOnClickListener(null);
									introPage3ContinueButton.setVisibility(View.VISIBLE);
								}
								introPage3Layout.setVisibility(View.VISIBLE);
							} else {
								introPage5Layout.setVisibility(View.VISIBLE);
							}
						} else {
							introPage2Layout.setVisibility(View.VISIBLE);
						}
					}
				});

				introPage2Layout = (RelativeLayout) findViewById(R.id.introPage2WrapperLayout);
				purchaseButton = (Button) findViewById(R.id.introPage2Button1);
				purchaseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						adSource = "intro_2";
						resetIapState();
					}
				});
				introPage2NextButton = (Button) findViewById(R.id.introPage2Button2);
				introPage2NextButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						introPage2Layout.setVisibility(View.GONE);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
								notificationPermissionButton.setText("Permission Granted");
								notificationPermissionButton.setOnClickListener(null);
								introPage3ContinueButton.setVisibility(View.VISIBLE);
							}
							introPage3Layout.setVisibility(View.VISIBLE);
						} else {
							introPage4Layout.setVisibility(View.VISIBLE);
						}
					}
				});

				introPage3Layout = (RelativeLayout) findViewById(R.id.introPage3WrapperLayout);
				notificationPermissionButton = (Button) findViewById(R.id.introPage3Button1);
				notificationPermissionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						requestNotificationPermission();
						// The continue button appears right after the request, whatever the user
						// answers.
						introPage3ContinueButton.setVisibility(View.VISIBLE);
					}
				});
				introPage3ContinueButton = (Button) findViewById(R.id.introPage3Button2);
				introPage3ContinueButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						introPage3Layout.setVisibility(View.GONE);
						if (premiumPurchased) {
							introPage5Layout.setVisibility(View.VISIBLE);
						} else {
							introPage4Layout.setVisibility(View.VISIBLE);
						}
					}
				});

				introPage4Layout = (RelativeLayout) findViewById(R.id.introPage4WrapperLayout);
				introPage4NextButton = (Button) findViewById(R.id.introPage4Button1);
				introPage4NextButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						introPage4Layout.setVisibility(View.GONE);
						introPage5Layout.setVisibility(View.VISIBLE);
					}
				});
				secondPurchaseButton = (Button) findViewById(R.id.introPage4Button2);
				secondPurchaseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						adSource = "intro_4";
						resetIapState();
					}
				});

				introPage5Layout = (RelativeLayout) findViewById(R.id.introPage5WrapperLayout);
				introStartButton = (Button) findViewById(R.id.introPage5Button1);
				introStartButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						introLayout.setVisibility(View.GONE);

						if(prefsEditor != null) {
							prefsEditor.putBoolean("showIntroDone", true);
							// commit() writes the intro-done flag synchronously, before the
							// orientation change below can recreate the activity.
							prefsEditor.commit();
						}
						// Only on a phone is orientation unlocked to follow the sensor.
						if(isTablet == false) {//TABLET | SMARTPHONE
							MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					}
				});

				actionBarLayout = (LinearLayout) findViewById(R.id.actionBarBackgroundLayout);
				actionBarLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						loadUrlFromInput(false, false, false);
					}
				});

				snackbarAnchor = findViewById(R.id.snackbarPosition);
				adDivider = findViewById(R.id.dividerAdview);
				scrollView = (HorizontalScrollView) findViewById(R.id.toolbarWrapperScrollView);
				progressBar = (ProgressBar) findViewById(R.id.progressBar);
				progressBar.setMax(100);

				addressLayout = (RelativeLayout) findViewById(R.id.adressLayout);
				homeButtonLayout = (RelativeLayout) findViewById(R.id.homeButtonLayout);
				urlField = (EditText) findViewById(R.id.urlEditText);
				clearUrlButton = (ImageButton) findViewById(R.id.deleteUrlImageButton);
				cancelUrlEditButton = (Button) findViewById(R.id.cancelButton);
				movieLinkLayout = (RelativeLayout) findViewById(R.id.movielinkLayout);
				castHintText = (TextView) findViewById(R.id.movielink);
				videoSearchProgressBar = (ProgressBar) findViewById(R.id.searchingProgressBar);

				// mutate() gives this bar its own drawable state, so the tint does not spread to
				// other views that share the same drawable.
				final Drawable searchingDrawable = videoSearchProgressBar.getIndeterminateDrawable().mutate();
				searchingDrawable.setColorFilter(getResources().getColor(R.color.actionbar), PorterDuff.Mode.SRC_IN);
				videoSearchProgressBar.setProgressDrawable(searchingDrawable);

				multipleVideosText = (TextView) findViewById(R.id.multiplemovielink);

				castLoadingLayout = (LinearLayout) findViewById(R.id.pendingUpdateInfoLayout);
				castLoadingProgressBar = (ProgressBar) findViewById(R.id.pendingUpdateInfoProgressBar);
				final Drawable pendingUpdateDrawable = castLoadingProgressBar.getIndeterminateDrawable().mutate();
				pendingUpdateDrawable.setColorFilter(getResources().getColor(R.color.actionbar), PorterDuff.Mode.SRC_IN);
				castLoadingProgressBar.setProgressDrawable(pendingUpdateDrawable);

				castConnectingLayout = (LinearLayout) findViewById(R.id.pendingConnectInfoLayout);
				castConnectingProgressBar = (ProgressBar) findViewById(R.id.pendingConnectInfoProgressBar);
				final Drawable pendingConnectDrawable = castConnectingProgressBar.getIndeterminateDrawable().mutate();
				pendingConnectDrawable.setColorFilter(getResources().getColor(R.color.actionbar), PorterDuff.Mode.SRC_IN);
				castConnectingProgressBar.setProgressDrawable(pendingConnectDrawable);

				castPlayPauseButton = (ImageButton) findViewById(R.id.playPauseImageButton);

				controlsLayout = (RelativeLayout) findViewById(R.id.playToolbarLayout);

				seekBar = (SeekBar) findViewById(R.id.playToolbarSeekbar);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// The last progress is kept across callbacks, so the seek on release uses the
					// final drag position.
					int lastProgress = 0;
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						lastProgress = progress;
						// The time label follows the thumb only while the user is dragging.
						if(currentTimeText != null && seekbarTracking == true) {
							// Progress is read as a percentage of the stream duration, which
							// relies on the SeekBar's default 0–100 range. For example, a duration
							// of 600000 ms at progress 25 gives 150000 ms, shown as the current
							// time.
							int position = (int) (remotePlayer.getStreamDuration() * lastProgress / 100.0);
							String currentTime = formatDuration(position);
							currentTimeText.setText(currentTime);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						seekbarTracking = true;
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (isMediaActive()) {
							int position = (int) (remotePlayer.getStreamDuration() * lastProgress / 100.0);
							// The seek is sent only once, when the drag ends, and only if media is
							// active.
							remotePlayer.seek(apiClient, position);
						}
						seekbarTracking = false;
					}
				});

				seekBar.getProgressDrawable().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
				sdkVersion = Build.VERSION.SDK_INT;
				// getThumb() exists only from API 16, so the thumb is tinted only there.
				if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
					seekBar.getThumb().setColorFilter(Color.parseColor("#cccccc"), PorterDuff.Mode.SRC_ATOP);
				}

				playButton = (ImageButton) findViewById(R.id.playToolbarPlayBtn);
				playButton.setColorFilter(Color.parseColor("#00beff"));
				pauseButton = (ImageButton) findViewById(R.id.playToolbarPauseBtn);
				pauseButton.setColorFilter(Color.parseColor("#00beff"));
				rewindButton = (ImageButton) findViewById(R.id.playToolbarRewindBtn);
				rewindButton.setColorFilter(Color.parseColor("#00beff"));
				forwardButton = (ImageButton) findViewById(R.id.playToolbarForwardBtn);
				forwardButton.setColorFilter(Color.parseColor("#00beff"));
				stopButton = (ImageButton) findViewById(R.id.playToolbarStopBtn);
				stopButton.setColorFilter(Color.parseColor("#00beff"));

				currentTimeText = (TextView) findViewById(R.id.currentTimeTextview);
				durationText = (TextView) findViewById(R.id.totalTimeTextview);

				urlField.setSelected(false);
				loadHomepageSettings();

				urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
						// Enter and the GO, SEND, NEXT and DONE actions all load the typed input.
						// Every editor action hides the address bar and is consumed, even one that
						// loads nothing.
						if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							loadUrlFromInput(false, false, true);
						} else {
							switch (actionId & EditorInfo.IME_MASK_ACTION) {
								case EditorInfo.IME_ACTION_GO:
									loadUrlFromInput(false, false, true);
									break;
								case EditorInfo.IME_ACTION_SEND:
									loadUrlFromInput(false, false, true);
									break;
								case EditorInfo.IME_ACTION_NEXT:
									loadUrlFromInput(false, false, true);
									break;
								case EditorInfo.IME_ACTION_DONE:
									loadUrlFromInput(false, false, true);
									break;
							}
						}
						addressLayout.setVisibility(View.GONE);
						return true;
					}
				});

				clearUrlButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);

				clearUrlButton.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// The touch listener only swaps the tint on press and release. It returns
						// false so the click listener still runs.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							clearUrlButton.setColorFilter(getResources().getColor(android.R.color.holo_blue_dark));
							return false;
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							clearUrlButton.setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
							return false;
						}
						return false;
					}
				});

				clearUrlButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						urlField.setText("");
						urlField.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(urlField, InputMethodManager.SHOW_IMPLICIT);
					}
				});

				cancelUrlEditButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						addressLayout.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
						// Cancelling puts back the URL of the page currently shown, dropping
						// whatever was typed.
						urlField.setText(currentWebpageUrl);
					}
				});

				iframeUrls = new ArrayList<String>();

				iframePopupLayout = (RelativeLayout) findViewById(R.id.iframePopup);

				iframePopupClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// A single found iframe URL is loaded directly. Several are offered in a
						// list whose row 0 is an explanatory message and whose later rows are the
						// URLs.
						if(iframeUrls.size() == 1) {
							urlField.setText(iframeUrls.get(0));
							loadUrlFromInput(false,true, false);
						} else {
							try {
								AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);
								if(iframeUrls.size() == 1) {
									dialogBuilder.setTitle(getResources().getString(R.string.browser_iframe_popup_single));
								} else {
									dialogBuilder.setTitle(getResources().getString(R.string.browser_iframe_popup_multi));
								}
								final ArrayList<String> rows = new ArrayList<String>();
								rows.add(getResources().getString(R.string.browser_iframe_popup_msg));
								for(int i = 0; i < iframeUrls.size(); i++) {
									rows.add(iframeUrls.get(i));
								}

								final ArrayAdapter < String> adapter = new ArrayAdapter < String>(appContext,R.layout.select_dialog_item_cast, rows)
								{
									private class ItemViewHolder
									{
										public TextView title;
									}
									private ItemViewHolder holder = null;

									@Override
									public View getView(final int i, View view, final ViewGroup parent)
									{
										LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										if(view == null)
										{
											view = inflater.inflate(R.layout.select_dialog_item_cast, null);
											holder = new ItemViewHolder();
											holder.title = (TextView)view.findViewById(R.id.title);
											view.setTag(holder);
										}
										else
										{
											holder = (ItemViewHolder)view.getTag();
										}

										holder.title.setText(rows.get(i));

										if(i == 0) {
											if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
												holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
												holder.title.setSingleLine(false);
											}
											holder.title.setOnClickListener(null);
											holder.title.setTextAppearance(appContext, android.R.style.TextAppearance_Medium);
										} else {
											if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
												holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
												holder.title.setSingleLine(true);
												holder.title.setMaxLines(1);
												holder.title.setTextColor(getResources().getColor(R.color.actionbar));
											}
										}
										if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
											holder.title.setTextColor(MainActivity.this.getResources().getColor(R.color.dark_blue));
										}
										return view;
									}

									@Override
									public int getItemViewType(final int position)
									{
										if(position == 0)
										{
											return 0;
										}
										else
										{
											return 1;
										}
									}

									@Override
									public int getViewTypeCount()
									{
										return 2;
									}
								};

								dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int id)
									{
										dialog.dismiss();
									}
								});

								dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int position)
									{
										String selectedUrl = adapter.getItem(position);
										urlField.setText(selectedUrl);
										loadUrlFromInput(false,true, false);
									}
								});

								dialogBuilder.setCancelable(true);
								dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(final DialogInterface dialog)
									{

									}
								});

								AlertDialog alert = dialogBuilder.create();
								alert.show();

							} catch(final WindowManager.BadTokenException e) {
								Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
							}
						}
					}
				};
				iframePopupLayout.setOnClickListener(iframePopupClickListener);

				movieUrlDisplayed = "";

				longClickListener = new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						// Long-press copies the detected media URL unless the current page is on
						// one of the two listed hosts or the media URL contains googlevideo.com. A
						// null page URL counts as neither host.
						if((currentWebpageUrl == null || (!currentWebpageUrl.toLowerCase().contains("youtube.com") && !currentWebpageUrl.toLowerCase().contains("vendor.example/tv-cast"))) && !movieUrlDisplayed.contains("googlevideo.com")) {
							copyToClipboard(movieUrlDisplayed);
						}
						return true;
					}
				};

				castHintText.setOnLongClickListener(longClickListener);

				castClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						castVideo(null, false);
					}
				};

				castHintText.setOnClickListener(castClickListener);

				foundMediaItems = new ArrayList<MediaItem>();

				multipleVideosClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						try
						{
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);
							dialogBuilder.setTitle(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_title));
							final ArrayList<String> rows = new ArrayList<String>();
							rows.add(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_msg));
							for(int i = 0; i < foundMediaItems.size(); i++) {
								rows.add(foundMediaItems.get(i).getUrl());
							}

							final ArrayAdapter < String> adapter = new ArrayAdapter < String>(appContext,R.layout.select_dialog_item_cast, rows)
							{
								private class ItemViewHolder
								{
									TextView title;
								}
								private ItemViewHolder holder;

								@Override
								public View getView(final int i, View view, final ViewGroup parent)
								{
									LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									if(view == null)
									{
										view = inflater.inflate(R.layout.select_dialog_item_cast, null);
										holder = new ItemViewHolder();
										holder.title = (TextView)view.findViewById(R.id.title);
										view.setTag(holder);
									}
									else
									{
										holder = (ItemViewHolder)view.getTag();
									}

									holder.title.setText(rows.get(i));

									if(i == 0)
									{
										// Users with any purchase see the premium wording in the
										// header row.
										if(hasAnyPurchase()) {
											holder.title.setText(getResources().getString(R.string.browser_tap_here_to_cast_multiple_popup_msg_premium));
										}
										if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
											holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
											holder.title.setSingleLine(false);
										}
										holder.title.setOnClickListener(null);
										holder.title.setTextColor(getResources().getColor(R.color.white));
									}
									else
									{
										if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
											// Premium users get the full URL as a marquee. Others
											// get one line shortened in the middle.
											if(premiumPurchased) {
												holder.title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
											} else {
												holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
												holder.title.setSingleLine(true);
												holder.title.setMaxLines(1);
											}
											holder.title.setTextColor(getResources().getColor(R.color.actionbar));
										}
									}
									if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
										holder.title.setTextColor(MainActivity.this.getResources().getColor(R.color.dark_blue));
									}
									return view;
								}

								@Override
								public int getItemViewType(final int position)
								{
									if(position == 0)
									{
										return 0;
									}
									else
									{
										return 1;
									}
								}

								@Override
								public int getViewTypeCount()
								{
									return 2;
								}
							};

							// The purchase button is offered only to users without any purchase.
							if(!hasAnyPurchase()) {
								dialogBuilder.setPositiveButton(getResources().getString(R.string.browser_adblocker_get_adblocker), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int id)
									{
										adSource = "popup_multi_video";
										resetIapState();
									}
								});
							}

							dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(final DialogInterface dialog, final int id)
								{
									dialog.dismiss();
								}
							});

							dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(final DialogInterface dialog, final int position)
								{
									String selectedUrl = adapter.getItem(position);
									castVideo(selectedUrl, false);
								}
							});

							dialogBuilder.setCancelable(true);
							dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(final DialogInterface dialog)
								{

								}
							});

							AlertDialog alert = dialogBuilder.create();
							alert.show();

						} catch(final WindowManager.BadTokenException e) {
							Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
						}
					}
				};

				multipleVideosText.setOnClickListener(multipleVideosClickListener);

				playPauseClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						// Pauses when playing. Otherwise it resumes if media is loaded. The second
						// check reads the player state again after the pause request.
						if(isMediaPlaying()) {
							remotePlayer.pause(apiClient);
						}
						if(!isMediaPlaying()) {
							if(isMediaActive()) {
								remotePlayer.play(apiClient);
							}
						}
					}
				};

				castPlayPauseButton.setOnClickListener(playPauseClickListener);

				playClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(isMediaActive()) {
							remotePlayer.play(apiClient);
						}
					}
				};

				playButton.setOnClickListener(playClickListener);

				pauseClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(isMediaActive()) {
							remotePlayer.pause(apiClient);
						}
					}
				};

				pauseButton.setOnClickListener(pauseClickListener);

				rewindClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(isMediaActive()) {
							double currentPos = 0;
							double newPos = 0;
							currentPos = remotePlayer.getApproximateStreamPosition();

							// Rewinds by playbarInterval seconds and never seeks below 1 ms. For
							// example, position 8000 ms with interval 10 gives -2000, so the seek
							// goes to 1.
							newPos = currentPos - (playbarInterval * 1000.0);
							if(currentPos - (playbarInterval * 1000.0) > 0) {
								remotePlayer.seek(apiClient, (long) newPos);
							} else {
								remotePlayer.seek(apiClient, 1);
							}
						}
					}
				};

				rewindButton.setOnClickListener(rewindClickListener);

				forwardClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						if(isMediaActive()) {
							double currentPos = 0.0;
							double newPos = 0.0;
							currentPos = remotePlayer.getApproximateStreamPosition();

							// Forward skip adds playbarInterval seconds. For example, 30000 ms
							// plus 10 s gives 40000 ms.
							newPos = currentPos + (playbarInterval * 1000.0);
							remotePlayer.seek(apiClient, (long) newPos);
						}
					}
				};

				forwardButton.setOnClickListener(forwardClickListener);

				stopClickListener = new View.OnClickListener() {
					public void onClick(View v) {
						// Stop releases the keep-awake state, stops the remote stream and
						// reconnects to the cast device, then clears the dirty flag.
						if(isMediaActive()) {
							stopKeepAwake();
							remotePlayer.stop(apiClient);
							connectToCastDevice();
							isCastDirty = false;
						}
					}
				};

				stopButton.setOnClickListener(stopClickListener);

				setupToolbar();

				new PeriodicTask();

				// Restored values replace the defaults set above. Keys must match exactly,
				// including case, the ones used when the state was saved.
				if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
					pageLoading = savedInstanceState.getBoolean("is_loading");
					movieUrlToPlay = savedInstanceState.getString("movie_url_to_pLay");
					activeUrl = savedInstanceState.getString("movie_playing");
					movieUrlDisplayed = savedInstanceState.getString("movie_url_displayed");
					embeddedPlayerUrl = savedInstanceState.getString("embedded_player_url");
					parserUrl = savedInstanceState.getString("parser_url");
					currentWebpageUrl = savedInstanceState.getString("current_webpage_url");
					playbarEnabled = savedInstanceState.getBoolean("playbar_enabled");
					isLivestream = savedInstanceState.getBoolean("is_livestream");
					playbarInterval = savedInstanceState.getInt("playbar_interval");
					playbarRefreshRunning = savedInstanceState.getBoolean("update_playbar_flag");
					seekbarTracking = savedInstanceState.getBoolean("seekbar_is_tracking");
				}

				// rewardEarned becomes true only once the user earns the reward. The ad callbacks
				// below read it to decide whether casting goes ahead.
				rewardListener = new OnUserEarnedRewardListener() {
					@Override
					public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
						rewardEarned = true;
					}
				};

				adCallback = new FullScreenContentCallback() {
					@Override
					public void onAdShowedFullScreenContent() {
						// Cleared when the ad appears, so only a reward earned during this showing
						// counts at dismissal.
						rewardEarned = false;
					}

					@Override
					public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
						rewardEarned = false;
						// Posted to the UI thread because it builds and shows views.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// setDuration(10000) overrides LENGTH_LONG. Four lines leave room
								// for the longer translated messages.
								Snackbar snackbar = Snackbar.make(snackbarAnchor, MainActivity.this.getResources().getString(R.string.video_ad_not_displayed), Snackbar.LENGTH_LONG)
									.setActionTextColor(Color.WHITE)
									.setDuration(10000)
									.setAction(MainActivity.this.getResources().getString(R.string.video_ad_popup_btn_premium), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											keepServicesOnStop = true;
											settingsRequested = true;
											adSource = "snackbar_rewarded_ad_failed";
											resetIapState();
										}
									});

								View view = snackbar.getView();
								view.setBackgroundColor(Color.parseColor("#00beff"));
								TextView textView = view.findViewById(R.id.snackbar_text);
								textView.setTextColor(Color.WHITE);
								textView.setMaxLines(4);
								snackbar.show();
							}
						});
					}

					@Override
					public void onAdDismissedFullScreenContent() {
						// The dismissed ad is dropped and not reused; another ad has to be loaded
						// for the next cast.
						rewardedAd = null;
						// Casting starts only when the reward was earned; a skipped ad shows the
						// premium offer instead. The flag is reset afterwards in both cases.
						if(rewardEarned == true) {
							playOnCast(pendingCastUrl, false, pendingCastIsLocal, true);
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Snackbar snackbar = Snackbar.make(snackbarAnchor, MainActivity.this.getResources().getString(R.string.video_ad_skipped), Snackbar.LENGTH_LONG)
									.setActionTextColor(Color.WHITE)
									.setDuration(10000)
									.addCallback(new Snackbar.Callback() {
										@Override
										public void onDismissed(Snackbar snackbar, int event) {
										}

										@Override
										public void onShown(Snackbar snackbar) {
										}
									})
									.setAction(MainActivity.this.getResources().getString(R.string.video_ad_popup_btn_premium), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											keepServicesOnStop = true;
											settingsRequested = true;
											adSource = "snackbar_rewarded_ad_skipped";
											resetIapState();
										}
									});
									View view = snackbar.getView();
									view.setBackgroundColor(Color.parseColor("#00beff"));
									TextView textView = view.findViewById(R.id.snackbar_text);
									textView.setTextColor(Color.WHITE);
									textView.setMaxLines(4);
									snackbar.show();
								}
							});
						}

						rewardEarned = false;
					}
				};

				adLoadCallback =
				new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(@NonNull RewardedAd ad) {
						// The loaded ad is shown at once, after the loading dialog is dismissed on
						// the UI thread.
						rewardedAd = ad;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(adLoadingDialog != null) {
									adLoadingDialog.dismiss();
								}
							}
						});
						if (rewardedAd != null) {
							keepServicesOnStop = true;
							settingsRequested = true;
							rewardedAd.setFullScreenContentCallback(adCallback);
							rewardedAd.show(instance, rewardListener);
						} else {
							Log.d("MainActivity", "The rewarded ad wasn't ready yet.");
							playOnCast(pendingCastUrl, false, pendingCastIsLocal, true);
						}
					}

					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError adError) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(adLoadingDialog != null) {
									adLoadingDialog.dismiss();
								}
							}
						});
						// If loading fails, casting goes ahead without an ad.
						playOnCast(pendingCastUrl, false, pendingCastIsLocal, true);
					}
				};

				// adRequest stays null until SDK initialization completes, so any ad load before
				// then has no request to use.
				MobileAds.initialize(this, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
						AdRequest.Builder requestBuilder = new AdRequest.Builder();
						if(NetworkStatus.isEuropeanCountry()) {
							// request non-personalized ads
							Bundle extras = new Bundle();
							// For European countries, "npa" set to "1" asks the ad network for
							// non-personalized ads.
							extras.putString("npa", "1");
							requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
						}
						adRequest = requestBuilder.build();
					}
				});

				// The launching intent is handled last, once every view and listener it may use
				// has been set up.
				handleIncomingIntent(getIntent());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls return it rather than the launch intent.
		setIntent(intent);
		handleIncomingIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public void onDestroy() {
		Log.d("MainActivity", "onDestroy()");
		// Counts as a TV when the UI mode is television or the TV system feature is present. The
		// same check appears in onPause.
		boolean onTV = false;
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			onTV = true;
		}
		PackageManager packageManager = appContext.getPackageManager();
		if (packageManager.hasSystemFeature("com.google.android.tv") || onTV) {
			onTV = true;
		}
		// On a TV, teardown is skipped entirely: billing stays bound and the WebView is neither
		// stopped nor destroyed.
		if (!onTV) {
			if (billingService != null) {
				unbindService(billingConnection);
			}
			if (adLoadingDialog != null) {
				if (adLoadingDialog.isShowing()) {
					adLoadingDialog.dismiss();
				}
			}
			// Loads a blank page and stops loading before the clients are detached and the view
			// destroyed. After this webView is null, so later code must check it.
			webView.loadUrl("about:blank");
			webView.stopLoading();
			webView.destroyDrawingCache();
			webView.freeMemory();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(appLifecycleListener);
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about_menu_item:
			// These flags are set before every launch of the about, bookmarks and settings
			// screens.
			keepServicesOnStop = true;
			settingsRequested = true;
			Intent intent = new Intent(MainActivity.this, AboutActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return true;
		// Go back one page in the WebView if possible
		case R.id.back_menu_item:
			navigateBack();
			return true;
		case R.id.cast_off_menu_item:
			showNoChromecastDialog();
			return true;
		case R.id.browser_open_bookmarks:
			keepServicesOnStop = true;
			settingsRequested = true;
			Intent bookmarksIntent = new Intent(appContext, BookmarksActivity.class);
			bookmarksIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Passes the current page URL and title so the bookmarks screen can offer to save
			// them.
			bookmarksIntent.putExtra("currentWebpageUrl", currentWebpageUrl);
			bookmarksIntent.putExtra("currentWebpageTitle", pageTitle);
			startActivity(bookmarksIntent);
			return true;
		// Stops current page loading
		case R.id.cancel_loading_menu_item:
			if (webView != null) {
				webView.stopLoading();
				optionsMenu.findItem(R.id.refresh_menu_item).setVisible(true);
				optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
			}
			return true;
		// Opens local videos
		case R.id.browser_open_videos:
			// The file picker only opens while localServerRunning is set. Otherwise the user gets the
			// local-videos setup error.
			if (localServerRunning) {
				openFilePicker();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// The dialog uses the activity instance as its context. A
							// BadTokenException when showing it is logged and ignored.
							AlertDialog.Builder builder = new AlertDialog.Builder(instance);
							builder.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_title))
							.setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_msg))
							.setCancelable(false)
							.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} catch(WindowManager.BadTokenException e) {
							// Error displaying dialog
							Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
						}
					}
				});
			}
			return true;
		case R.id.edit_menu_item:
			// Toggles the address bar and the soft keyboard together. Focus is requested before
			// showing the keyboard so it attaches to the URL field.
			if (addressLayout.getVisibility() == View.VISIBLE) {
				addressLayout.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
			} else {
				addressLayout.setVisibility(View.VISIBLE);
				urlField.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(urlField, InputMethodManager.SHOW_IMPLICIT);
			}
			return true;
		// Goes forward one page in the WebView if possible
		case R.id.forward_menu_item:
			navigateForward();
			return true;
		// Loads homepage
		case R.id.home_menu_item:
			updateUrlField();
			loadUrlFromInput(false, false, false);
			return true;
		// Asks for a rating
		case R.id.rate_menu_item:
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
				builder.setTitle(getResources().getString(R.string.rating_from_menu_popup_title))
				.setMessage(getResources().getString(R.string.rating_from_menu_popup_msg))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.rating_from_menu_popup_yes_button),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						ratingRemindLater = false;
						prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
						prefsEditor.commit();
						// The store page opened depends on purchase status. The fallback below
						// makes the same choice.
						final String packageName;
						boolean hasDonateKey = LicenseCheck.checkPurchaseStatus(appContext.getApplicationContext());
						if (hasDonateKey) {
							packageName = "de.zallarex.video.tv.cast.browser.ultimate";
						} else {
							packageName = appContext.getPackageName();
						}
						Uri uri = Uri.parse("market://details?id=" + packageName);
						Intent market = new Intent(Intent.ACTION_VIEW, uri);
						// Opens the store as a separate document that is kept out of history, so
						// going back returns here.
						market.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
								Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
								Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						try {
							startActivity(market);
						} catch (ActivityNotFoundException e) {
							Uri marketWebUrl = Uri.parse("http://play.google.com/store/apps/details?id="
									+ (LicenseCheck.checkPurchaseStatus(appContext.getApplicationContext())
									? "de.zallarex.video.tv.cast.browser.ultimate" : appContext.getPackageName()));
							startActivity(new Intent(Intent.ACTION_VIEW, marketWebUrl));
						}
					}
				}
						).setNegativeButton(getResources().getString(R.string.rating_from_menu_popup_no_button),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// Declining to rate opens the problem-report email instead.
								sendFeedbackEmail("Report Problem");
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} catch (WindowManager.BadTokenException e) {
				// Error displaying dialog
			}
			return true;
		case R.id.remote_menu_item:
			openRemoteApp();
			return true;
			
		case R.id.refresh_menu_item:
			// If page is in the process of loading, stop the page load
			if ((webView != null) && (webView.getProgress() != 100)) {
				webView.stopLoading();
			}
			optionsMenu.findItem(R.id.refresh_menu_item).setVisible(false);
			optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(true);
			// Load current url
			loadUrlFromInput(false, false, false);
			return true;
		case R.id.settings_menu_item:
			keepServicesOnStop = true;
			settingsRequested = true;
			Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			settingsIntent.putExtra("currentWebpageUrl", currentWebpageUrl);
			// Passes both the current page URL and the default homepage URL to the settings
			// screen.
			settingsIntent.putExtra("defaultHomepageUrl", buildHomepageUrl());
			startActivity(settingsIntent);
			return true;

		case R.id.shop_menu_item:
			showUpgradeDialog();
			return true;

		case R.id.support_menu_item:
			String supportUrl = getResources().getString(R.string.browser_cast_support);
			String versionName = NetworkStatus.getInstance(this).getAppVersion();
			String countryCode = NetworkStatus.getInstance(this).getCountryCode();
			// Appends the version and country code with "&", so the support resource must already
			// contain a query string. For example, version 1.2 and country DE add "&v=1.2&r=DE".
			// The field is set first and then loaded from input.
			urlField.setText(supportUrl + "&v=" + versionName + "&r=" + countryCode);
			loadUrlFromInput(false, false, false);
			return true;
			
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Log.d("MainActivity", "onPause()");
		boolean onTV = false;
		UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			onTV = true;
		}
		PackageManager packageManager = appContext.getPackageManager();
		if (packageManager.hasSystemFeature("com.google.android.tv") || onTV) {
			onTV = true;
		}
		if (!onTV) {
			if (webView != null) {
				// Leave fullscreen video before pausing
				if (customViewShowing) {
					if (chromeClient != null) {
						chromeClient.onHideCustomView();
					}
				}
				// Stop video
				try {
					// Calls onPause through reflection. If that fails, the page is replaced with
					// empty content so playback still stops.
					WebView.class.getMethod("onPause").invoke(webView);
				} catch (Exception e) {
					Log.e("MainActivity", "Webview onPause() not found");
					webView.loadData("", "text/html", "utf-8");
				}
			}
		}
		// Recorded on every pause, TV or not, as milliseconds since the epoch.
		lastPauseTime = new Date().getTime();
		super.onPause();
	}
	  
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and reinflated on every prepare, so optionsMenu always points at the
		// current items. Anything set on the old items is lost.
		menu.clear();
		getMenuInflater().inflate(R.menu.main, menu);
		optionsMenu = menu;
		
		// Uses reflection on the framework menu class to show icons in the overflow menu. If that
		// fails, it is only logged and the menu still works.
		if(menu.getClass().getSimpleName().equals("MenuBuilder")){
	        try{
	            Method m = menu.getClass().getDeclaredMethod(
	                    "setOptionalIconsVisible", Boolean.TYPE);
	            m.setAccessible(true);
	            m.invoke(menu, true);
	        }
	        catch(Exception e){
	            Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
	        }
	    }
		
		// The route provider comes from the freshly inflated item, so the route selector
		// must be attached again on every prepare.
		castMenuItem = menu.findItem(R.id.media_route_menu_item);
		mediaRouteProvider = (MediaRouteActionProvider)MenuItemCompat.getActionProvider(castMenuItem);
		mediaRouteProvider.setRouteSelector(mediaRouteSelector);

		menu.findItem(R.id.back_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.forward_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.home_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.edit_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.refresh_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.cancel_loading_menu_item).getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

		menu.findItem(R.id.browser_open_bookmarks).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.browser_open_videos).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		// The local-videos title depends on whether the device is a tablet.
		if (isTablet) {
			menu.findItem(R.id.browser_open_videos).setTitle(getResources().getString(R.string.cast_local_videos_menu_tablet_title));
		} else {
			menu.findItem(R.id.browser_open_videos).setTitle(getResources().getString(R.string.cast_local_videos_menu_phone_title));
		}
		menu.findItem(R.id.settings_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.remote_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.shop_menu_item).getIcon().setColorFilter(Color.parseColor("#ff0000"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.support_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.rate_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		menu.findItem(R.id.about_menu_item).getIcon().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);

		// ratingRemindLater is set to false once the user chooses to rate, which keeps this item
		// hidden from then on.
		if (ratingRemindLater == false) {
			// Hide this menu item if user has rated the app
			optionsMenu.findItem(R.id.rate_menu_item).setVisible(false);
		}

		updateCastOffMenuItem();

		// Refresh and cancel are mutually exclusive and follow pageLoading. The refresh and cancel
		// handlers flip them the same way.
		if (pageLoading == true) {
			optionsMenu.findItem(R.id.refresh_menu_item).setVisible(false);
			optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(true);
		} else {
			optionsMenu.findItem(R.id.refresh_menu_item).setVisible(true);
			optionsMenu.findItem(R.id.cancel_loading_menu_item).setVisible(false);
		}

		updateMenuState(pageLoading);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 29 is the storage-read request. The map is seeded as granted, so when the
		// result arrays are empty or leave out READ_EXTERNAL_STORAGE, the granted path runs. The
		// seed also keeps perms.get from returning null, which would throw when unboxed for the
		// comparison.
		if (requestCode == 29) {
			Map<String, Integer> perms = new HashMap<String, Integer>();
			// Initial
			perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
			// Assumes grantResults is at least as long as permissions, matching index for index.
			for (int i = 0; i < permissions.length; i++) {
				perms.put(permissions[i], grantResults[i]);
			}
			if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				// Waits 1000 ms before acting. With a pending intent this adds a further 2000 ms,
				// so playback starts about 3 s after the grant. If hasPendingIntent is set but
				// intentFileUri is null, nothing happens.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								if (hasPendingIntent) {
									if (intentFileUri != null) {
										// Play pending intent after 2 seconds
										new Handler().postDelayed(new Runnable() {
											public void run() {
												runOnUiThread(new Runnable() {
													public void run() {
														// Play pending intent
														Intent intent = new Intent();
														intent.setData(intentFileUri);
														handleSelectedFile(intent);
													}
												});
											}
										}, 2000);
									}
								} else {
									openFilePicker();
								}
							}
						});
					}
				}, 1000);
			} else {
				// Permission denied
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
							builder.setTitle(getResources().getString(R.string.permission_denied_title));
							builder.setMessage(getResources().getString(R.string.permission_denied_msg));
							builder.setCancelable(true);
							builder.setNegativeButton(getResources().getString(R.string.cancel), null);
							builder.setPositiveButton(getResources().getString(R.string.permission_denied_open_settings_btn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.fromParts("package", getPackageName(), null);
									intent.setData(uri);
									startActivity(intent);
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} catch(WindowManager.BadTokenException e) {
							// Error displaying dialog
							Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
						}
					}
				});
			}
		}  else if (requestCode == 31) {
			// Request code 31 is the notification request. Empty grantResults counts as a denial.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				notificationPermissionButton.setText("Permission Granted");
				notificationPermissionButton.setOnClickListener(null);
			} else {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					// A rationale after a denial means the user can still be asked again. No
					// rationale means the permission is denied permanently, so only the app
					// settings screen can change it.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
						AlertDialog dialog = new AlertDialog.Builder(this)
								.setMessage(getResources().getString(R.string.permission_post_notification_denied_msg))
								.setPositiveButton(getResources().getString(R.string.ok), null)
								.create();
						dialog.show();
					} else {
						// Permission denied permanently
						AlertDialog dialog = new AlertDialog.Builder(this)
							.setMessage(getResources().getString(R.string.permission_post_notification_denied_permanently_msg))
							.setPositiveButton(getResources().getString(R.string.permission_post_notification_denied_permanently_settings_btn), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", getPackageName(), null);
								intent.setData(uri);
								startActivity(intent);
							}
						})
						.setNegativeButton("Cancel", null)
						.create();
						dialog.show();
					}
				}
			}
		} else {
			// Any other request code goes to the default handling.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d("MainActivity", "onRestart()");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Runs on every return to the foreground. TV devices are sent to TvActivity or shown the
     * unsupported dialog, so none of the setup below runs there. On other devices the servers,
     * WebView, billing, cast callbacks and pref-driven settings are rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "onResume()");
        isInBackground = false;
        firstLoad = false;

        //Coming back within a second only resumes the WebView
        if (lastPauseTime == null || (new Date().getTime() - lastPauseTime) >= 1000) {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                Intent tvIntent = new Intent(this, TvActivity.class);
                tvIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(tvIntent);
            } else if (appContext.getPackageManager().hasSystemFeature("com.google.android.tv")) {
                //Special Case: Android TV
                showTvUnsupportedDialog();
            } else {
                sdkVersion = Build.VERSION.SDK_INT;

                if (isPackageInstalled(appContext, appContext.getPackageName() + ".pro")) {
                    // The flag stops repeated resumes from stacking a second pro-app dialog over
                    // the first.
                    if (!mProVersionDialogShowing) {
                        try {
                            /* Offer to open the installed pro app */
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                            builder.setTitle(getResources().getString(R.string.pro_app_detect_title))
                                    .setMessage(getResources().getString(R.string.pro_app_detect_msg))
                                    .setCancelable(true)
                                    .setPositiveButton(getResources().getString(R.string.pro_app_detect_btn),
                                            new DialogInterface.OnClickListener() {
                                                // All three exits (open, cancel button, cancel)
                                                // clear the flag. Otherwise the offer would never
                                                // appear again in this process.
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    mProVersionDialogShowing = false;
                                                    String packageName = appContext.getPackageName();
                                                    Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName + ".pro");
                                                    startActivity(launchIntent);
                                                    finish();
                                                }
                                            }
                                    )
                                    .setNegativeButton(getResources().getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    mProVersionDialogShowing = false;
                                                }
                                            }
                                    )
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            mProVersionDialogShowing = false;
                                        }
                                    });
                            AlertDialog proVersionDialog = builder.create();
                            proVersionDialog.show();
                            // The flag is set only after show() returns. A BadTokenException
                            // leaves it false, so the next resume tries again.
                            mProVersionDialogShowing = true;
                        } catch (WindowManager.BadTokenException e) {
                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                        }
                    }
                }

                //Connect billing or query purchases when online
                if (NetworkStatus.getInstance(appContext).isNetworkConnected(appContext, true)) {
                    // When billing is already connected, purchases are queried only if the manager
                    // says they have not been yet. Otherwise it connects first.
                    if (iapManager.isConnected()) {
                        if (!iapManager.hasQueriedPurchases()) {
                            iapManager.queryPurchases();
                        }
                    } else {
                        iapManager.connect();
                    }
                }

                //Check if chromium webview is installed
                NetworkStatus.getInstance(appContext).showWebViewMissingDialog(appContext, sdkVersion);

                //Analytics is enabled unless the user opted out
                if (!prefs.contains("analyticsEnabled")) {
                    // This write is not committed here. It is persisted by the next commit() on
                    // the same editor.
                    prefsEditor.putBoolean("analyticsEnabled", true);
                }
                boolean analyticsEnabled = prefs.getBoolean("analyticsEnabled", true);
                analytics = FirebaseAnalytics.getInstance(appContext);
                analytics.setAnalyticsCollectionEnabled(analyticsEnabled);
                startLocalServer();
                keepServicesOnStop = false;
                startProxyServer();
                settingsRequested = false;
                initBrowser();
                supportInvalidateOptionsMenu();

                //Check if Google Play Services is available for Google Cast
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                // A missing or outdated Play services install only shows its error dialog. Any
                // exception from that dialog is swallowed and setup continues.
                if (resultCode != ConnectionResult.SUCCESS) {
                    try {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1).show();
                    } catch (Exception ignored) {
                    }
                }

                // The same castMediaCallback is removed with removeCallback(...) in onStop.
                mediaRouter.addCallback(mediaRouteSelector, castMediaCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

                scheduleCastMenuUpdate();
                //Show the cast off item while the cast item is hidden
                if (optionsMenu != null) {
                    // The cast-off item is shown exactly when the cast item exists and is hidden.
                    // A null castMenuItem hides it.
                    if (castMenuItem != null && !castMenuItem.isVisible()) {
                        optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(true);
                    } else {
                        optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(false);
                    }
                }

                //Initially set pref to remind me later
                if (!prefs.contains("ratingRemindLater")) {
                    // This commit also writes any analyticsEnabled default put above.
                    prefsEditor.putBoolean("ratingRemindLater", true);
                    prefsEditor.commit();
                }

                //Create 3 default bookmarks of video sites on first app start
                if (prefs.getBoolean("firstAppStart", true)) {
                    // The flag is committed before the bookmarks are added. A failure while saving
                    // them can therefore never add the defaults twice on a later start.
                    prefsEditor.putBoolean("firstAppStart", false);
                    prefsEditor.commit();
                    String rumble_bookmark_url = "https://rumble.com";
                    String rumble_bookmark_title = "Rumble";
                    String vimeo_bookmark_url = "https://vimeo.com/watch";
                    String vimeo_bookmark_title = "Vimeo";
                    String dailymotion_bookmark_url = "https://dailymotion.com";
                    String dailymotion_bookmark_title = "Dailymotion";

                    Bookmark rumbleBookmark = new Bookmark(rumble_bookmark_url, rumble_bookmark_title);
                    Bookmark vimeoBookmark = new Bookmark(vimeo_bookmark_url, vimeo_bookmark_title);
                    Bookmark dailymotionBookmark = new Bookmark(dailymotion_bookmark_url, dailymotion_bookmark_title);
                    // The static bookmarks manager must already be set up when this first-start
                    // branch runs.
                    BookmarksActivity.bookmarksManager.root.addBookmark(rumbleBookmark);
                    BookmarksActivity.bookmarksManager.root.addBookmark(vimeoBookmark);
                    BookmarksActivity.bookmarksManager.root.addBookmark(dailymotionBookmark);
                    BookmarksActivity.bookmarksManager.saveBookmarksManager();
                }

                if (!prefs.getBoolean("showIntroDone", false)) {
                    showIntro();
                }

                // Purchase state is loaded before the premium and purchase checks that follow.
                loadPurchaseState();

                //Reload the homepage for premium users if an outdated tv-cast page is shown
                if (premiumPurchased && !TextUtils.isEmpty(currentWebpageUrl) && currentWebpageUrl.contains("/tv-cast") && currentWebpageUrl.contains("/index.html") && !currentWebpageUrl.equals(buildHomepageUrl())) {
                    // Example: a saved page containing "/tv-cast" and "/index.html" that differs
                    // from buildHomepageUrl() is replaced by the homepage. An exact match is left
                    // as it is.
                    urlField.setText(buildHomepageUrl());
                    loadUrlFromInput(false, false, false);
                }

                /* check for dns block */
                if (!hasAnyPurchase()) {
                    class DnsAdblockerCheckTask extends AsyncTask<String, String, String> {

                        @Override
                        protected String doInBackground(String... strings) {
                            try {
                                InetAddress address = InetAddress.getByName("googleads.g.doubleclick.net");
                                String hostName = address.getHostAddress();
                                //IPv4 only currently
                                if ("0.0.0.0".equals(hostName)) {
                                    if (analytics != null) {
                                        analytics.logEvent("dns_adblocker", null);
                                    }
                                    if (!adBlockerDialogShowing) {
                                        // Dialogs must be built on the UI thread, so the
                                        // background task posts this back.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    AlertDialog.Builder alertAdBlockerDialog_Builder = new AlertDialog.Builder(appContext);
                                                    // Back presses and outside taps do not dismiss this
                                                    // dialog, so the user has to choose upgrade or exit.
                                                    alertAdBlockerDialog_Builder.setCancelable(false);
                                                    alertAdBlockerDialog_Builder.setTitle(appContext.getString(R.string.browser_adblocker_detect_title));
                                                    alertAdBlockerDialog_Builder.setMessage(appContext.getString(R.string.browser_adblocker_detect_msg));

                                                    alertAdBlockerDialog_Builder.setPositiveButton(appContext.getString(R.string.browser_adblocker_detect_btn_upgrade),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    adBlockerDialogShowing = false;
                                                                    adSource = "popup_external_adblocker_detected";
                                                                    resetIapState();
                                                                }
                                                            }
                                                    );
                                                    alertAdBlockerDialog_Builder.setNegativeButton(appContext.getString(R.string.browser_adblocker_detect_btn_exit),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    adBlockerDialogShowing = false;
                                                                    finish();
                                                                }
                                                            }
                                                    );
                                                    alertAdBlockerDialog_Builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            adBlockerDialogShowing = false;
                                                        }
                                                    });
                                                    final AlertDialog alertDialogAdBlocker = alertAdBlockerDialog_Builder.create();
                                                    alertDialogAdBlocker.show();
                                                    adBlockerDialogShowing = true;
                                                } catch (WindowManager.BadTokenException e) {
                                                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                                }
                                            }
                                        });
                                    }
                                }

                            } catch (UnknownHostException e) {
                                // An unresolvable host (for example when offline) is only logged,
                                // and no dialog is shown.
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }
                    new DnsAdblockerCheckTask().execute();
                }

                //Check usesCount on start
                launchCount = prefs.getInt("usesCount", 0);
                //Check remindLater boolean on start
                ratingRemindLater = prefs.getBoolean("ratingRemindLater", true);
                currentUrl = prefs.getString("homepageSavedUrl", buildHomepageUrl());
                autoCastEnabled = prefs.getBoolean("autoconnectEnabled", true);
                /* playbar settings */
                playbarEnabled = prefs.getBoolean("playbarEnabled", false);
                // The pref holds an index, not an interval: 0→10, 1→20, 2→30. The read default of
                // 20 is not an index and falls into default, which also gives 20.
                int playbarIntervalSetting = prefs.getInt("playbarInterval", 20);
                playbarInterval = 20;
                switch (playbarIntervalSetting) {
                    case 0:
                        playbarInterval = 10;
                        break;
                    case 1:
                        playbarInterval = 20;
                        break;
                    case 2:
                        playbarInterval = 30;
                        break;
                    default:
                        playbarInterval = 20;
                        break;
                }

                //Refresh the playbar every second while media is playing
                if (playbarEnabled && isMediaPlaying() && !playbarRefreshRunning) {
                    // The flag is set before scheduling, so a later resume while it is true does
                    // not start a second loop. onStop clears it, which ends the loop at its next
                    // tick.
                    playbarRefreshRunning = true;
                    final Runnable runRepeat = new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (playbarRefreshRunning) {
                                        updateCastProgress();
                                        // "this" is the inner Runnable, so later ticks repost it
                                        // directly rather than going through runRepeat again.
                                        handler.postDelayed(this, 1000);
                                    }
                                }
                            });
                        }
                    };
                    handler.postDelayed(runRepeat, 1000);
                }
                // While the playbar controls are shown, the alternate cast view loses its click
                // listener, so it cannot start a cast over them.
                if (playbarEnabled && isMediaActive() && activeUrl != null) {
                    controlsLayout.setVisibility(View.VISIBLE);
                    castHintText.setVisibility(View.GONE);
                    multipleVideosText.setOnClickListener(null);
                } else {
                    controlsLayout.setVisibility(View.GONE);
                    castHintText.setVisibility(View.VISIBLE);
                    multipleVideosText.setOnClickListener(multipleVideosClickListener);
                }
                //Devices below SDK 11 always use the ad blocker
                if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                    adBlockEnabled = true;
                    adBlockerAiEnabled = true;
                } else {
                    adBlockEnabled = prefs.getBoolean("adBlockerEnabled", false);
                    adBlockerAiEnabled = prefs.getBoolean("adBlockerAIEnabled", false);
                }

                if (webView != null) {
                    // onResume is called by reflection. If it cannot be found or invoked, the
                    // current page is reloaded instead.
                    try {
                        WebView.class.getMethod("onResume").invoke(webView);
                    } catch (Exception e) {
                        Log.e("MainActivity", "Webview onResume() not found");
                        webView.loadUrl(currentWebpageUrl);
                    }
                }

                desktopMode = prefs.getBoolean("useragentEnabled", false);
                // desktopModeDialogShowing is true only while the explanation dialog opened from the snackbar
                // action is up. That keeps the snackbar from being offered again over it.
                if (!desktopModeDialogShowing && desktopMode == true) {
                    Snackbar snackBar = Snackbar.make(snackbarAnchor, getResources().getString(R.string.desktop_mode_check_snackbar_message), Snackbar.LENGTH_LONG)
                            .setActionTextColor(Color.WHITE)
                            .setDuration(3000)
                            .addCallback(new Snackbar.Callback() {
                                @Override
                                public void onShown(Snackbar snackbar) {
                                }

                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    snackbarShowing = false;
                                }
                            })
                            .setAction(getResources().getString(R.string.desktop_mode_check_snackbar_action_button), new View.OnClickListener() {
                                public void onClick(View view) {
                                    desktopModeDialogShowing = true;
                                    try {
                                        AlertDialog.Builder desktopModeDialogBuilder = new AlertDialog.Builder(appContext);
                                        desktopModeDialogBuilder.setCancelable(true);
                                        desktopModeDialogBuilder.setTitle(appContext.getString(R.string.desktop_mode_check_title));
                                        desktopModeDialogBuilder.setMessage(appContext.getString(R.string.desktop_mode_check_msg));

                                        desktopModeDialogBuilder.setPositiveButton(appContext.getString(R.string.desktop_mode_check_btn),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        desktopModeDialogShowing = false;
                                                        keepServicesOnStop = true;
                                                        settingsRequested = true;
                                                        Intent settingsIntent = new Intent(appContext, SettingsActivity.class);
                                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                        settingsIntent.putExtra("defaultHomepageUrl", buildHomepageUrl());
                                                        appContext.startActivity(settingsIntent);
                                                    }
                                                }
                                        );
                                        desktopModeDialogBuilder.setNegativeButton(appContext.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        desktopModeDialogShowing = false;
                                                    }
                                                }
                                        );
                                        desktopModeDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                desktopModeDialogShowing = false;
                                            }
                                        });
                                        final AlertDialog desktopModeDialog = desktopModeDialogBuilder.create();
                                        desktopModeDialog.show();
                                    } catch (WindowManager.BadTokenException e) {
                                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                    }
                                }
                            });
                    View sbView = snackBar.getView();
                    sbView.setBackgroundColor(Color.parseColor("#000000"));
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    textView.setMaxLines(3);
                    snackBar.show();
                }

                // This is a one-shot flag. History is cleared once, then the flag is reset, so
                // later resumes leave history alone.
                if (prefs.getBoolean("browserClearHistoryFlag", false)) {
                    if (webView != null) {
                        webView.clearHistory();
                    }
                    prefsEditor.putBoolean("browserClearHistoryFlag", false);
                    prefsEditor.commit();
                }
                // upgradedState is written in onStop from hasAnyPlaybackFlag(). The reconnect runs
                // only when the stored value is false and a cast device is still held.
                if (castDevice != null && !prefs.getBoolean("upgradedState", false)) {
                    if (hasAnyPlaybackFlag()) {
                        connectToCastDevice();
                    }
                }
            }
        } else {
            if (webView != null) {
                try {
                    WebView.class.getMethod("onResume").invoke(webView);
                } catch (Exception e) {
                    webView.loadUrl(currentWebpageUrl);
                }
            }
        }
    }

    /**
     * The keys differ from the field names; for example activeUrl goes under "movie_playing" and
     * playbarRefreshRunning under "update_playbar_flag". Whatever reads the bundle back must use these exact
     * strings, including the mixed case in "movie_url_to_pLay".
     */
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putBoolean("is_loading", pageLoading);
        savedState.putString("movie_url_to_pLay", movieUrlToPlay);
        savedState.putString("movie_playing", activeUrl);
        savedState.putString("movie_url_displayed", movieUrlDisplayed);
        savedState.putString("embedded_player_url", embeddedPlayerUrl);
        savedState.putString("parser_url", parserUrl);
        savedState.putString("current_webpage_url", currentWebpageUrl);
        savedState.putBoolean("playbar_enabled", playbarEnabled);
        savedState.putBoolean("is_livestream", isLivestream);
        savedState.putInt("playbar_interval", playbarInterval);
        savedState.putBoolean("update_playbar_flag", playbarRefreshRunning);
        savedState.putBoolean("seekbar_is_tracking", seekbarTracking);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivity", "onStart()");
    }

    /**
     * isInBackground and firstLoad are set before the TV check, so they change on every device.
     * super.onStop() runs last, after the prefs are committed.
     */
    @Override
    protected void onStop() {
        Log.d("MainActivity", "onStop()");
        isInBackground = true;
        firstLoad = true;

        if (((UiModeManager) getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION || appContext.getPackageManager().hasSystemFeature("com.google.android.tv")) {
            //TvUnsupported or Tv Activity
        } else {
            // Services are kept while castingLocalVideo is true, so playback can go on after the
            // activity stops.
            if (!castingLocalVideo) {
                releaseServices();
            }
            mediaRouter.removeCallback(castMediaCallback);
            playbarRefreshRunning = false;
            // This is persisted for the upgradedState check in the next onResume.
            if (hasAnyPlaybackFlag()) {
                prefsEditor.putBoolean("upgradedState", true);
            } else {
                prefsEditor.putBoolean("upgradedState", false);
            }
            prefsEditor.commit();
        }
        super.onStop();
    }

    /**
     * Fetches the request asynchronously. If the body is an M3U playlist within the 1,000,000-byte
     * limit, it is reported as media together with the request's headers. A null request is
     * ignored, and network failures are dropped silently.
     */
    public void fetchPlaylist(okhttp3.Request request) {
        if (request != null) {
            httpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {

                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    if (response != null) {
                        if (response.body() != null) {
                            boolean abortPlaylist = false, contentLengthLargeFile = false, contentRangeLargeFile = false;
                            String contentRange = "";
                            //Check if content size is too large (> 1M)
                            if (response.body().contentLength() > 1_000_000L) {
                                contentLengthLargeFile = true;
                            }
                            //Without a content length, check the total size in the Content-Range header;
                            //an unknown total ("/*") or one above 1M counts as too large
                            if (contentLengthLargeFile == false && response.body().contentLength() == -1) {
                                contentRange = response.header("Content-Range", "").toLowerCase();
                                if (!TextUtils.isEmpty(contentRange) && contentRange.contains("/*") || (contentRange.contains("/") && Long.parseLong(contentRange.substring(contentRange.indexOf("/") + 1)) > 1_000_000)) {
                                    contentRangeLargeFile = true;
                                }
                            }
                            if (contentLengthLargeFile || contentRangeLargeFile) {
                                abortPlaylist = true;
                                response.body().close();
                            }
                            // The size checks come first because string() reads the whole body
                            // into memory.
                            if (!abortPlaylist) {
                                //Check if remaining playlist is supported format
                                String textResult = response.body().string();
                                // "#EXTM3U" is matched case-insensitively anywhere in the body,
                                // not only on the first line.
                                if (!TextUtils.isEmpty(textResult) && textResult.toLowerCase().contains("#extm3u")) {
                                    //Found supported playlist format
                                    Map<String, String> headerMap = new HashMap<>();
                                    Headers headers = request.headers();
                                    for (int m = 0; m < headers.size(); m++) {
                                        // When a header name repeats, the later value overwrites
                                        // the earlier one in the map.
                                        headerMap.put(headers.name(m), headers.value(m));
                                    }
                                    //Pass the original request headers along with the playlist
                                    MediaItem mediaItem = new MediaItem(request.url().toString(), response.header("Content-Type"), headerMap);
                                    // This runs on an OkHttp worker thread, not on the UI thread.
                                    handleMediaFound(mediaItem, false);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The dialog is a Runnable and is run on the UI thread, so this method may be called from
     * background threads.
     */
    public void showQualityOptions(String playlistUrl, ArrayList<StreamVariant> variantItems) {
        QualityPickerDialog qualityDialog = new QualityPickerDialog(MainActivity.this, variantItems, playlistUrl);
        this.runOnUiThread(qualityDialog);
    }

    /**
     * Returns true when the URL was handled or is internal. Returns false for empty and data: URLs
     * and for URLs not recognised as media, even when a playlist probe was started.
     */
    public boolean handleMediaUrl(String url, String contentType, boolean videoServer, Map<String, String> headers, Request.Builder requestBuilder) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.startsWith("data:")) {
            return false;
        }
        //Dont parse/analyze internal urls (prevent forward loops/multiple parsing)
        if (url.equals(embeddedPlayerUrl) || (!TextUtils.isEmpty(embeddedPlayerUrl) && url.contains(embeddedPlayerUrl))) {
            return true;
        }

        // Unsupported formats are checked before media detection, and a true result ends handling
        // here.
        if (handleUnsupportedFormat(url, "", videoServer))
            return true;
        if (isMediaUrl(url, contentType)) {
            //Broadly detected media url
            new ProbeThread(MainActivity.this, url, headers, videoServer).start();
            return true;
        } else if (requestBuilder != null)
        {
            //Probe the url for an HLS playlist
            fetchPlaylist(requestBuilder.build());
        }
        return false;
    }

	public void showStartupDialog() {
		// The rating prompt only appears on launches 9, 18, 27 and so on, and only while the user
		// has not opted out. Any other launch from 1 up may get the upgrade popup instead, but
		// only when no playback flag is set.
		if (launchCount >= 5 && (launchCount % 9 == 0) && ratingRemindLater) {
			// Get the current time
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			String introTitle  = getResources().getString(R.string.rating_intro_default_title);


			// Check if the time is 06-12 AM
			if (hour >= 6 && hour < 12)
				introTitle = getResources().getString(R.string.rating_intro_morning_title);
			// Check if the time is 12-18 PM
			else if (hour >= 12 && hour < 18)
				introTitle  = getResources().getString(R.string.rating_intro_afternoon_title);
			// Check if the time is 18-24 PM
			else if (hour >= 18 && hour < 24)
				introTitle  = getResources().getString(R.string.rating_intro_evening_title);
			// Check if the time is 00-06 AM
			else if (hour >= 0 && hour < 6)
				introTitle  = getResources().getString(R.string.rating_intro_night_title);
			else {
				introTitle  = getResources().getString(R.string.rating_intro_default_title);
			}

			try {
				// All dialogs are built on appContext. If its window is gone, show() throws
				// BadTokenException, which is only logged.
				AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
				alert.setTitle(introTitle)
					.setMessage(getResources().getString(R.string.rating_intro_msg))
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.rating_intro_yes_button), new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int id) {
							// Show rating dialog
							showStoreRatingDialog();
						}
					})
					.setNegativeButton(getResources().getString(R.string.rating_intro_no_button), new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int id) {
							// Not enjoying
							showRatingDialog();
						}
					});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
			catch (WindowManager.BadTokenException ex) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
		else if (!hasAnyPlaybackFlag() && (launchCount >= 1 && launchCount % 1 == 0)) {
			try {
				AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
				alert.setTitle(getResources().getString(R.string.cast_upgrade_popup_title))
						.setMessage(getResources().getString(R.string.cast_upgrade_popup_msg))
						.setCancelable(true)
						.setPositiveButton(getResources().getString(R.string.cast_upgrade_popup_upgrade_button), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int id) {
								// adSource is set before resetIapState(), so it names this popup
								// as the source.
								adSource = "popup_sponsor_after_cast";
								resetIapState();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cast_upgrade_popup_shop_button), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int id) {
								showUpgradeDialog();
							}
						})
						.setNeutralButton(getResources().getString(R.string.cast_upgrade_popup_later_button), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int id) {
								// Do nothing
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								// Do nothing
							}
						});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();
			}
			catch (WindowManager.BadTokenException ex) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
	}

	public void showStoreRatingDialog() {
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
			alert.setTitle(getResources().getString(R.string.rating_main_title))
				.setMessage(getResources().getString(R.string.rating_main_msg))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.rating_main_ok_button), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						// Show Google Play store page
						ratingRemindLater = false;
						prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
						// commit() writes synchronously, so the opt-out is stored before the store
						// page opens.
						prefsEditor.commit();
						// Users with the purchase status are sent to the ultimate package's page,
						// and everyone else to this app's own page. The web fallback below makes
						// the same choice.
						Uri uri = Uri.parse("market://details?id=" + ((LicenseCheck.checkPurchaseStatus(appContext.getApplicationContext())) ? "de.zallarex.video.tv.cast.browser.ultimate" : appContext.getPackageName()));
						Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
						// The store opens as its own document task and is left out of this
						// activity's back stack.
						myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						try {
							startActivity(myAppLinkToMarket);
						}
						catch (ActivityNotFoundException e) {
							// Google Play is not installed; open the Play page URL
							final String googlePlayStoreAppPageURL = "http://play.google.com/store/apps/details?id=";
							Uri uri2 = Uri.parse(googlePlayStoreAppPageURL + (((!LicenseCheck.checkPurchaseStatus(appContext.getApplicationContext())) ? appContext.getPackageName() : "de.zallarex.video.tv.cast.browser.ultimate")));
							Intent myAppLinkToMarket2 = new Intent(Intent.ACTION_VIEW, uri2);
							startActivity(myAppLinkToMarket2);
						}
					}
				})
				.setNeutralButton(getResources().getString(R.string.rating_main_no_button), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						// Do not rate
						ratingRemindLater = false;
						prefsEditor.putBoolean("ratingRemindLater", ratingRemindLater);
						prefsEditor.commit();
					}
				})
				.setNegativeButton(getResources().getString(R.string.rating_main_later_button), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						// Do nothing
					}
				});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
		catch (WindowManager.BadTokenException ex) {
			Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
		}
	}

	public boolean checkUrlEmpty(String s) {
		TextUtils.isEmpty(s);
		return false;
	}

    public void showPopupRedirectDialog(final String pageUrl, final String redirectUrl) {
        // redirectDialogShowing keeps a second redirect dialog from stacking on the first. Every button,
        // the cancel listener and the show failure reset it, so a path that exits without
        // resetting it blocks all later redirect dialogs.
        if (!redirectDialogShowing) {
            redirectDialogShowing = true;

            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(appContext);

                alert.setTitle(getResources().getString(R.string.browser_adblocker_popupblocker_redirect_title))
                        .setCancelable(false);

                alert.setPositiveButton(
                        getResources().getString(R.string.browser_adblocker_popupblocker_btn_allow),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                // Load the redirect target
                                urlField.setText(redirectUrl);
                                loadUrlFromInput(false, false, false);
                                redirectDialogShowing = false;
                            }
                        }
                );
                alert.setNegativeButton(
                        getResources().getString(R.string.browser_adblocker_popupblocker_btn_deny),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int id) {
                                // Stay on the current page
                                urlField.setText(pageUrl);
                                // The URL field and currentWebpageUrl are set back to the page the
                                // redirect came from.
                                currentWebpageUrl = pageUrl;
                                redirectDialogShowing = false;
                            }
                        }
                );

                if (!hasAnyPurchase()) {
                    // Free Version
                    alert.setMessage(String.format(
                            getResources().getString(R.string.browser_adblocker_popupblocker_redirect_msg_free_version),
                            redirectUrl)
                    );
                    alert.setNeutralButton(
                            getResources().getString(R.string.browser_adblocker_popupblocker_btn_shop),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int id) {
									adSource = "popup_redirect_intercepted";
									resetIapState();
                                    redirectDialogShowing = false;
                                }
                            }
                    );
                } else {
                    // Pro Version
                    if (!adBlockEnabled) {
                        alert.setMessage(String.format(
                                getResources().getString(R.string.browser_adblocker_popupblocker_redirect_msg_adblock_disabled),
                                redirectUrl)
                        );
                    } else {
                        alert.setMessage(String.format(
                                getResources().getString(R.string.browser_adblocker_popupblocker_redirect_msg_adblock_enabled),
                                redirectUrl)
                        );
                    }
                    alert.setNeutralButton(
                            getResources().getString(R.string.browser_adblocker_popupblocker_btn_settings),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int id) {
									keepServicesOnStop = true;
									settingsRequested = true;
                                    // The settings screen gets the homepage built from the current
                                    // purchase state as its default.
                                    Intent settingsIntent = new Intent(appContext, SettingsActivity.class);
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									settingsIntent.putExtra("defaultHomepageUrl", buildHomepageUrl());
									startActivity(settingsIntent);
                                    redirectDialogShowing = false;
                                }
                            }
                    );

                    // Reset flag on cancel
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            redirectDialogShowing = false;
                        }
                    });
                }

                AlertDialog dialog = alert.create();
                dialog.show();

            } catch (WindowManager.BadTokenException ex) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                // Reset if dialog fails to show
                redirectDialogShowing = false;
            }
        }
    }

	public String buildHomepageUrl() {
		StringBuilder sb = new StringBuilder();
		// Each parameter is appended with "&", so both homepage string resources must already end
		// in a query part. The result has the form
		// base&v=<version>&r=<country>&m=<true|false>&re=<true|false>.
		sb.append((premiumPurchased ? getResources().getString(R.string.browser_cast_homepage_pro) : getResources().getString(R.string.browser_cast_homepage_free))).append("&v=").append(NetworkStatus.getInstance(this).getAppVersion()).append("&r=").append(NetworkStatus.getInstance(this).getCountryCode()).append("&m=").append(NetworkStatus.getInstance(this).isChromecastAppInstalled()).append("&re=").append(NetworkStatus.getInstance(this).isRokuAppInstalled());
		return sb.toString();
	}

	public String getVideoTitle(final Uri uri) {
		ContentResolver contentResolver = appContext.getContentResolver();
		Cursor cursor = null;
		try {
			// The query runs before the null and scheme checks. Any failure is swallowed, which
			// leaves cursor null.
			cursor = contentResolver.query(uri, null, null, null, null, null);
		}
		catch (Exception ex) {
			// Do nothing
		}
		// The default title is returned when no display name can be read, and also for schemes
		// other than content and file.
		String title = appContext.getResources().getString(R.string.cast_local_videos_title);
		String scheme; 
        if(uri != null) {
        	scheme = uri.getScheme();
            if(scheme != null) {
                if("content".equalsIgnoreCase(scheme)) {
    				try {
    					if (cursor != null && cursor.moveToFirst()) {
    						title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
    					}
    				}
    				catch (Exception ex) {
    					// Do nothing
    				}
    				finally {
    					if (cursor != null) {
    						cursor.close();
    					}
    				}
                } else if("file".equalsIgnoreCase(scheme)) {
                	try {
	                	File file = new File(uri.getPath());
	                	// Keeps only the last path segment, e.g. "/sdcard/Movies/clip.mp4" gives
	                	// "clip.mp4".
	                	title = file.getPath().substring(file.getPath().lastIndexOf("/") + 1);
                	}
    				catch (Exception ex) {
    					// Do nothing
    				}
                }
            }
        } else {
			// The error dialog is posted to the UI thread, so this method can also be called from
			// a background thread.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					try {
						AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
						alert.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
							.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg), "Unknown"))
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring), new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int id) {
									openScreenMirroringApp();
								}
							});
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
					}
					catch (WindowManager.BadTokenException ex) {
						// Do nothing
					}
				}
			});
		}
		return title;
	}
	
	protected void scheduleCastMenuUpdate() {
		// Polls the cast menu state. While the cast item is hidden, the cast-off item is shown.
		// Once the cast item is visible, the cast-off item is hidden and, with auto-cast on, a
		// route may be picked.
		Runnable runnable = new Runnable() {
			@Override public void run() {
				MainActivity.this.runOnUiThread(new Runnable() {             
					@Override public void run() {
						// Keep polling while the cast menu item exists but is hidden
						if (MainActivity.this.castMenuItem != null && !MainActivity.this.castMenuItem.isVisible()) {
							if (MainActivity.this.optionsMenu != null) {
								MainActivity.this.optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(true);
							}
							// This reposts the same runnable, so polling repeats every 2000 ms for
							// as long as the cast item exists but is hidden.
							MainActivity.this.uiHandler.postDelayed(this, 2000);
						} else {
							if (MainActivity.this.optionsMenu != null) {
								MainActivity.this.optionsMenu.findItem(R.id.cast_off_menu_item).setVisible(false);
							}
							if (MainActivity.this.autoCastEnabled) {
								if (MainActivity.this.apiClient != null) {
									// An existing client means casting is already set up, so polling
									// ends here.
									MainActivity.this.castMenuUpdatePending = false;
									return;
								}
								// The route at index 1 is auto-selected only when more than one
								// route is known, so the get(1) call is always in range.
								if (MainActivity.this.mediaRouter != null && MainActivity.this.mediaRouter.getRoutes().size() > 1) {
									MainActivity.this.mediaRouter.selectRoute(MainActivity.this.mediaRouter.getRoutes().get(1));
								}
							}
							MainActivity.this.castMenuUpdatePending = false;
						}
					}
				});
			}
		};
		// The first check runs 2000 ms after scheduling, and castMenuUpdatePending is set right
		// after posting. The posted code clears it on the UI thread only once the cast item is
		// visible or absent.
		uiHandler.postDelayed(runnable, 2000);
		castMenuUpdatePending = true;
	}
	
	public long getVideoFileSize(final Uri uri) {
		ContentResolver contentResolver = appContext.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(uri, null, null, null, null, null);
		}
		catch (Exception ex) {
			// Do nothing
		}
		// -1 means the size is unknown. Callers get it for a null URI, an unknown scheme, a
		// missing SIZE value or a failed read.
		long fileSize = -1;
		String scheme;
        if (uri != null) {
            scheme = uri.getScheme();
        	if(scheme != null) {
                if("content".equalsIgnoreCase(scheme)) {
                    try {
                    	if (cursor != null && cursor.moveToFirst()) {
                    		int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                    		if (!cursor.isNull(sizeIndex)) {
                    			fileSize = cursor.getLong(sizeIndex);
                    		}
    					}
    				}
    				catch (Exception ex) {
    					// Do nothing
    				}
    				finally {
    					if (cursor != null) {
    						cursor.close();
    					}
    				}
                } else if("file".equalsIgnoreCase(scheme)) {
                	try {
	                	File file = new File(uri.getPath());
	                	// File.length() returns 0 for a file that does not exist, and does not
	                	// throw in that case.
	                	fileSize = file.length();
	                } catch (Exception e) {
	                	runOnUiThread(new Runnable() {
	                		@Override public void run() {
	                			try {
									AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
									alert.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
										.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg), (uri != null) ? uri.toString() : "Unknown"))
										.setCancelable(true)
										.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring), new DialogInterface.OnClickListener() {
											@Override public void onClick(DialogInterface dialog, int id) {
												openScreenMirroringApp();
											}
										});
									AlertDialog alertDialog = alert.create();
									alertDialog.show();
	                				}
	                			catch (WindowManager.BadTokenException ex) {
	                				// Do nothing
	                			}
	                		}
	                	});
	                }
                }
        	}
        } else {
      	  	runOnUiThread(new Runnable() {
	      	  	@Override public void run() {
					try {
						AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
						alert.setTitle(getResources().getString(R.string.cast_local_videos_loading_failed_title))
							.setMessage(String.format(getResources().getString(R.string.cast_local_videos_video_loading_failed_msg), "Unknown"))
							.setCancelable(true)
							.setPositiveButton(getResources().getString(R.string.cast_local_videos_video_loading_failed_btn_screen_mirroring), new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int id) {
									openScreenMirroringApp();
								}
							});
						AlertDialog alertDialog = alert.create();
						alertDialog.show();
					}
					catch (WindowManager.BadTokenException ex) {
						// Do nothing
					}
	      	  		}
      	  		});
        }
        return fileSize;
	}

	public void startKeepAliveService() {
		// Nothing is started while cast playback is already active.
		if (!castPlaybackActive) {
			// Inform user that background service was not yet started
			if (isInBackground && sdkVersion >= Build.VERSION_CODES.S_V2) {
				Toast.makeText(MainActivity.instance.getApplicationContext(), getResources().getString(R.string.cast_background_service_not_yet_started_toast), Toast.LENGTH_LONG).show();
				pendingBackgroundStart = true;
				return;
			}
			Intent intent = new Intent(appContext.getApplicationContext(), KeepAwakeService.class);
			try {
				// From Android O on, a background service must be started as a foreground service,
				// which needs ContextCompat.startForegroundService.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					startService(intent);
				} else {
					ContextCompat.startForegroundService(this, intent);
				}
			}
			catch (Exception e) {
				 // Inform user that background service was not yet started
				Toast.makeText(MainActivity.instance.getApplicationContext(), getResources().getString(R.string.cast_background_service_not_yet_started_toast), Toast.LENGTH_LONG).show();
				// On a failed start the request is marked pending again and any half-started
				// service is stopped.
				pendingBackgroundStart = true;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					stopService(intent);
				} else {
					appContext.stopService(intent);
				}
				return;
			}
		}		
	}

	public String formatDuration(long millis) {
		String formattedDuration = "";
		// Integer division drops partial seconds before rounding. For example, 3723999 ms gives
		// 3723 s, formatted as "1:02:03", while 83000 ms gives "1:23".
		long seconds = Math.round(millis / 1000);
		long hours = seconds / 3600;
		seconds %= 3600;
		long minutes = seconds / 60;
		seconds %= 60;
		// The hours field appears only from one hour up, and minutes are not zero-padded when
		// there are no hours.
		if (hours > 0) {
			formattedDuration = String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		else {
			formattedDuration = String.format("%d:%02d", minutes, seconds);
		}
		return formattedDuration;
	}
    public static class AppLifecycleListener implements LifecycleObserver {
        @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
        public void onAppForegrounded() {
            if(instance != null) {
                isInBackground = false;
                if(pendingBackgroundStart) {
                    instance.startKeepAliveService();
                    pendingBackgroundStart = false;
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(
                                    MainActivity.instance.getApplicationContext(),
                                    MainActivity.instance.getResources().getString(R.string.cast_background_service_now_is_started_toast),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

        @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
            // app moved to foreground
            if(instance != null &&
                    instance.currentWebpageUrl != null &&
                    instance.currentWebpageUrl.contains("/tv-cast") &&
                    instance.currentWebpageUrl.contains("/index.html")
                    && urlField != null &&
                    !instance.currentWebpageUrl.equals(instance.buildHomepageUrl())) {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        urlField.setText(instance.buildHomepageUrl());
                        instance.loadUrlFromInput(false, false, false);
                    }
                });
            }

            NetworkStatus.getInstance(appContext).checkPowerSaveMode(true);
        }

        @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
        public void onAppBackgrounded() {
            // app moved to background
        }

        @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
            // app moved to background
            if(instance != null) {
                isInBackground = true;
            }
        }
    }



    public void startLocalServer() {

        // Local Videos Cast: start Web Server
        if(!localServerRunning && asyncServer == null && localVideoServer == null) {
            try {
                asyncServer = new AsyncServer();
                localVideoServer = new AsyncHttpServer();
            }
            catch(Exception e) {
                this.localServerRunning = false;
                this.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          try {
                              AlertDialog.Builder alert_box = new AlertDialog.Builder(MainActivity.instance);
                              alert_box.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_title))
                                      .setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_msg))
                                      .setCancelable(false)
                                      .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                          }
                                      });
                              alert_box.create().show();
                          } catch (WindowManager.BadTokenException ex) {
                              Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                          }
                      }
                });
            }

            if(localVideoServer != null) {
                try {
                    // Serves the selected local video on the "/video" path.
                    localVideoServer.get("/video", new HttpServerRequestCallback() {
                        @Override
                        public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                            response.setContentType("video/*");
                            try {
                                response.sendStream(appContext.getContentResolver().openInputStream(localVideoUri), getVideoFileSize(localVideoUri));
                            }
                            catch(FileNotFoundException ex) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder alert_box = new AlertDialog.Builder(MainActivity.instance);
                                            alert_box.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_unknown_error_title))
                                                    .setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_unknown_error_msg))
                                                    .setCancelable(false)
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            alert_box.create().show();
                                        } catch (WindowManager.BadTokenException ex) {
                                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                        }
                                    }
                                });
                            }
                        }
                    });

                    localVideoServer.setErrorCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception e) {
                            if(e != null) {
                                localServerRunning = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            AlertDialog.Builder alert_box = new AlertDialog.Builder(MainActivity.instance);
                                            alert_box.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_unknown_error_title))
                                                    .setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_unknown_error_msg))
                                                    .setCancelable(false)
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            alert_box.create().show();
                                        } catch (WindowManager.BadTokenException ex) {
                                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                        }
                                    }
                                });
                            }
                        }
                    });

                    // initialize and bind to an available port.
                    listenPort = localVideoServer.listen(asyncServer, listenPort).getLocalPort();
                    this.localServerRunning = true;
                }
                catch(Exception e) {
                    this.localServerRunning = false;
                    this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlertDialog.Builder alert_box = new AlertDialog.Builder(MainActivity.instance);
                            alert_box.setTitle(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_title))
                                    .setMessage(appContext.getResources().getString(R.string.cast_local_videos_server_setup_error_msg))
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alert_box.create().show();
                        } catch (WindowManager.BadTokenException ex) {
                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                        }
                    }
                });
                }
            }
        }
    }


    public void startProxyServer() {
        if(!proxyStarted) {
            if (httpServer == null) httpServer = new EmbeddedHttpServer();
            if (proxyHttpClient == null) {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .cache(null);
                clientBuilder.followRedirects(true);
                clientBuilder.followSslRedirects(true);
                proxyHttpClient = clientBuilder.build();
            }

            try {
                httpServer.start();
                proxyPort = httpServer.getListeningPort();
            } catch (IOException e) {
                // the proxy stays unstarted
            }
            proxyStarted = true;
        }
    }

    private class EmbeddedHttpServer extends NanoHTTPD {
        public EmbeddedHttpServer() {
            super(proxyPort);
        }

        private boolean isBaseHost(String urlStr) {
            String host = Uri.parse(urlStr).getHost();
            String baseHost = TextUtils.isEmpty(baseUrl) ? null : Uri.parse(baseUrl).getHost();
            return host != null && host.equalsIgnoreCase(baseHost);
        }
        @Override
        public Response serve(IHTTPSession session) {
            Uri url = Uri.parse(session.getUri());
            if (url == null) {
                return newFixedLengthResponse("Error (proxy): getting proxy response: url is null ");
            }
            String urlStr = url.toString() + (TextUtils.isEmpty(session.getQueryParameterString()) ? "" : "?" + session.getQueryParameterString());
            urlStr = urlStr.replace("/dlnaproxys/", "https://").replace("/dlnaproxy/", "http://").replace(" ", "+");
            if (!urlStr.startsWith("http")) {
                if (urlStr.startsWith("/")) {
                    urlStr = baseUrl + urlStr;
                } else {
                    urlStr = baseUrl + "/" + urlStr;
                }
            }
            boolean hasRefer = false;
            Request.Builder builder = new Request.Builder();
            builder.url(urlStr);
            for (int i = 0; i < foundMediaItems.size(); i++) {
                Uri base = Uri.parse(urlStr);
                Uri rule = Uri.parse(foundMediaItems.get(i).getUrl());
                if (base.getHost().equals(rule.getHost())) {
                    if (!TextUtils.isEmpty(foundMediaItems.get(i).getReferer())) {
                        builder.addHeader("Referer", foundMediaItems.get(i).getReferer());
                        hasRefer = true;
                    }
                    if (!TextUtils.isEmpty(foundMediaItems.get(i).getOrigin())) {
                        builder.addHeader("Origin", foundMediaItems.get(i).getOrigin());
                        hasRefer = true;
                    }
                    if (hasRefer) break;
                }
            }
            if (!TextUtils.isEmpty(session.getHeaders().get("range"))) {
                builder.addHeader("Range", session.getHeaders().get("range"));
            }
            if (!TextUtils.isEmpty(authorization) && isBaseHost(urlStr)) {
                builder.addHeader("Authorization", authorization);
            }
            Request httpRequest;
            if (session.getMethod() == NanoHTTPD.Method.GET) {
                httpRequest = builder.get().build();
            } else if (session.getMethod() == NanoHTTPD.Method.HEAD) {
                httpRequest = builder.head().build();
            } else {
                httpRequest = builder.build();
            }

            Response videoResponse = null;
            okhttp3.Response httpResponse = null;
            try {
                httpResponse = proxyHttpClient.newCall(httpRequest).execute();
                if (httpResponse == null) {
                    return newFixedLengthResponse("Error (proxy): received response is null: ");
                } else {
                    String mime = httpResponse.header("Content-Type", "");

                    NanoHTTPD.Response.Status responseCode;
                    if (httpResponse.code() == 206) {
                        responseCode = NanoHTTPD.Response.Status.PARTIAL_CONTENT;
                    } else {
                        responseCode = NanoHTTPD.Response.Status.OK;
                    }
                    long totalSize = 0;
                    if (session.getMethod() == NanoHTTPD.Method.HEAD) {
                        videoResponse = newFixedLengthResponse(responseCode, httpResponse.header("Content-Type"), httpResponse.body().string());
                    } else if (mime.toLowerCase().equals("video/mp4")) {
                        totalSize = httpResponse.body().contentLength();
                        videoResponse = newFixedLengthResponse(responseCode, httpResponse.body().contentType().toString(), httpResponse.body().byteStream(), totalSize);
                    } else if (mime.toLowerCase().contains("text/html") || mime.toLowerCase().contains("mpegurl")) {
                        totalSize = httpResponse.body().contentLength();
                        byte[] responseBytes = httpResponse.body().bytes();
                        String body = new String(responseBytes);
                        if (body.contains("http://") || body.contains("https://")) {
                            try {
                                // rewrite absolute links so they go through this proxy
                                body = body.replace("http://", "http://" + NetworkStatus.getInstance(appContext).getLocalIpAddress() + ":" + proxyPort + "/dlnaproxy/");
                                body = body.replace("https://", "http://" + NetworkStatus.getInstance(appContext).getLocalIpAddress() + ":" + proxyPort + "/dlnaproxys/");
                            } catch (Exception ignored) {
                            }
                            videoResponse = newFixedLengthResponse(responseCode, httpResponse.body().contentType().toString(), body);
                        } else {
                            totalSize = httpResponse.body().contentLength();
                            videoResponse = newFixedLengthResponse(responseCode, httpResponse.body().contentType().toString(), new ByteArrayInputStream(responseBytes), totalSize);
                        }
                    } else {
                        totalSize = httpResponse.body().contentLength();
                        videoResponse = newFixedLengthResponse(responseCode, httpResponse.header("Content-Type"), httpResponse.body().byteStream(), totalSize);
                    }
                    if (videoResponse != null) {
                        if (session.getMethod() != NanoHTTPD.Method.HEAD) {
                            if (!TextUtils.isEmpty(httpResponse.header("Content-Type"))) {
                                videoResponse.addHeader("Content-Type", httpResponse.header("Content-Type"));
                            }
                        }
                        if (!TextUtils.isEmpty(httpResponse.header("Accept-Ranges"))) {
                            videoResponse.addHeader("Accept-Ranges", httpResponse.header("Accept-Ranges"));
                        }
                        if (!TextUtils.isEmpty(httpResponse.header("Content-Range"))) {
                            videoResponse.addHeader("Content-Range", httpResponse.header("Content-Range"));
                        }
                        if (mime.toLowerCase().contains("video/") && totalSize > 0) {
                            videoResponse.addHeader("Content-Length", "" + totalSize);
                        }
                        videoResponse.addHeader("Access-Control-Allow-Origin", "*");
                        videoResponse.addHeader("Connection", "close");
                    } else {
                        return newFixedLengthResponse("Error (proxy): created response is null");
                    }
                }
            } catch (IOException e) {
                if (httpResponse != null && httpResponse.body() != null) {
                    httpResponse.body().close();
                }
                e.printStackTrace();
                return newFixedLengthResponse("Error (proxy): " + e.getMessage());
            }
            return videoResponse;
        }
    }

    private class ConnectionFailedHandler implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            if(!connectionDialogShown) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            AlertDialog.Builder alert_box = new AlertDialog.Builder(MainActivity.appContext);
                            alert_box.setTitle(getResources().getString(R.string.cast_connect_error_title))
                                    .setCancelable(true)
                                    .setMessage(getResources().getString(R.string.cast_connect_error_msg))
                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            connectionDialogShown = false;
                                        }
                                    });
                            AlertDialog dialog = alert_box.create();
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    connectionDialogShown = false;
                                }
                            });

                            dialog.show();
                            connectionDialogShown = true;
                        } catch (WindowManager.BadTokenException ex) {
                            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                        }
                    }
                });

            }
            resetCastSession(true);
        }
    }

    /**
     * Client callbacks for the cast connection. They launch the receiver app on a fresh connect
     * and bind the media channel to the UI.
     */
    private class CastConnectionCallbacks
            implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(final Bundle connectionHint) {
            // With no client, there is nothing to launch; only the idle cast UI is restored.
            if (apiClient == null) {
                castLoadingLayout.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                castConnectingLayout.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                multipleVideosText.setOnClickListener(multipleVideosClickListener);
                return;
            }
            try {
                // This flag is set by onConnectionSuspended. A connect that follows a suspension
                // is a reconnect: the receiver is not launched again, and the session is reset
                // only when the hint says the receiver app stopped running.
                if (connectionSuspended) {
                    connectionSuspended = false;
                    if (connectionHint != null && connectionHint.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
                        resetCastSession(true);
                    }
                } else {
                    // The receiver app id depends on hasAnyPlaybackFlag.
                    String receiverAppId = hasAnyPlaybackFlag() ? getString(R.string.app_id) : getString(R.string.app_id_watermark);
                    Cast.CastApi.launchApplication(apiClient, receiverAppId, false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                        @Override
                        public void onResult(Cast.ApplicationConnectionResult result) {
                            // The ad request flag is cleared on every launch result, whether or
                            // not it succeeded.
                            useProxy = false;
                            Status status = result.getStatus();
                            if (status.isSuccess()) {
                                result.getApplicationMetadata();
                                castSessionId = result.getSessionId();
                                result.getApplicationStatus();
                                result.getWasLaunched();
                                receiverAppLaunched = true;
                                castConnectingLayout.setVisibility(View.GONE);
                                castHintText.setOnClickListener(castClickListener);
                                remotePlayer = new RemoteMediaPlayer();
                                remotePlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
                                    @Override
                                    public void onStatusUpdated() {
                                        mediaStatus = remotePlayer.getMediaStatus();
                                        // The title is reset on every update, so it stays ""
                                        // whenever the receiver reports no metadata.
                                        castMediaUrl = "";
                                        if (movieUrlToPlay != null) {
                                            movieUrlDisplayed = movieUrlToPlay;
                                        }
                                        // isLivestream is recomputed on every update and means a
                                        // live stream. It stays false when there is no media info.
                                        isLivestream = false;
                                        if (remotePlayer != null && mediaStatus != null && mediaStatus.getMediaInfo() != null) {
                                            // Streams without a known duration are shown as live
                                            if (mediaStatus.getMediaInfo().getStreamDuration() == MediaInfo.UNKNOWN_DURATION || mediaStatus.getMediaInfo().getStreamDuration() <= -1L || Double.isInfinite(mediaStatus.getMediaInfo().getStreamDuration())) {
                                                isLivestream = true;
                                            }
                                            // The title is read only when metadata exists.
                                            if (mediaStatus.getMediaInfo().getMetadata() != null) {
                                                mediaStatus.getMediaInfo().getMetadata();
                                                castMediaUrl = mediaStatus.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE);
                                            }
                                        }
                                        if (isMediaActive() && activeUrl != null) {
                                            if (playbarEnabled) {
                                                multipleVideosText.setOnClickListener(null);
                                                if (isLivestream) {
                                                    seekBar.setEnabled(false);
                                                    currentTimeText.setText("Live");
                                                    durationText.setText("");
                                                } else {
                                                    seekBar.setEnabled(true);
                                                }
                                                // playbarRefreshRunning keeps a second status update from
                                                // starting a parallel refresh loop. The first tick
                                                // fires one second after this post.
                                                if (playbarRefreshRunning == false) {
                                                    playbarRefreshRunning = true;
                                                    // Refreshes the cast progress every second while enabled
                                                    final Runnable runnable = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (playbarRefreshRunning) {
                                                                        updateCastProgress();
                                                                        // Here "this" is the inner Runnable, so after the
                                                                        // first tick the loop re-posts itself directly every
                                                                        // 1000 ms without the runOnUiThread hop. It stops at
                                                                        // the first tick after playbarRefreshRunning turns false.
                                                                        handler.postDelayed(this, 1000L);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    };
                                                    handler.postDelayed(runnable, 1000L);
                                                }
                                                controlsLayout.setVisibility(View.VISIBLE);
                                                castHintText.setVisibility(View.GONE);
                                                if (isMediaPlaying()) {
                                                    playButton.setVisibility(View.GONE);
                                                    pauseButton.setVisibility(View.VISIBLE);
                                                }
                                                if (!isMediaPlaying()) {
                                                    playButton.setVisibility(View.VISIBLE);
                                                    pauseButton.setVisibility(View.GONE);
                                                }
                                            }
                                            // The title and controls switch only for a non-empty
                                            // active URL that matches the displayed one, or when
                                            // more than one media item was found.
                                            if (!activeUrl.equals("") && (activeUrl.equals(movieUrlDisplayed) || foundMediaItems != null && foundMediaItems.size() > 1)) {
                                                if (castingLocalVideo) {
                                                    // Local background playback takes its title from the
                                                    // static video URI rather than the page.
                                                    castHintText.setText(getVideoTitle(MainActivity.localVideoUri));
                                                } else if (currentWebpageUrl != null && (currentWebpageUrl.toLowerCase().contains("youtube.com") || currentWebpageUrl.toLowerCase().contains("vendor.example/player"))) {
                                                    castHintText.setText(pageTitle);
                                                } else if (embeddedPlayerUrl != null && embeddedPlayerUrl.contains("googlevideo.com")) {
                                                    castHintText.setText("Embedded Video");
                                                } else {
                                                    castHintText.setText(movieUrlDisplayed);
                                                }
                                                videoSearchProgressBar.setVisibility(View.GONE);
                                                castHintText.setOnClickListener(playPauseClickListener);
                                                castPlayPauseButton.setOnClickListener(playPauseClickListener);
                                                if (isMediaPlaying()) {
                                                    castLoadingLayout.setVisibility(View.GONE);
                                                    castPlayPauseButton.setVisibility(View.VISIBLE);
                                                    // setBackground exists from API 16; older releases
                                                    // use the deprecated setBackgroundDrawable.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                        castPlayPauseButton.setBackground(getResources().getDrawable(R.drawable.ic_av_pause_circle_outline_white_48dp));
                                                    } else {
                                                        castPlayPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_av_pause_circle_outline_white_48dp));
                                                    }
                                                    // The tint must come after setBackground, because it
                                                    // colors whatever drawable is currently the
                                                    // background.
                                                    castPlayPauseButton.getBackground().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
                                                    playButton.setVisibility(View.GONE);
                                                    pauseButton.setVisibility(View.VISIBLE);
                                                } else {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                        castPlayPauseButton.setBackground(getResources().getDrawable(R.drawable.ic_av_play_circle_outline_white_48dp));
                                                    } else {
                                                        castPlayPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_av_play_circle_outline_white_48dp));
                                                    }
                                                    castPlayPauseButton.getBackground().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
                                                    playButton.setVisibility(View.VISIBLE);
                                                    pauseButton.setVisibility(View.GONE);
                                                }
                                            }
                                        } else if (!isMediaActive() || activeUrl != null && !activeUrl.equals(movieUrlDisplayed)) {
                                            multipleVideosText.setOnClickListener(multipleVideosClickListener);
                                            if (playbarEnabled) {
                                                controlsLayout.setVisibility(View.GONE);
                                                castHintText.setVisibility(View.VISIBLE);
                                                // Clearing playbarRefreshRunning ends the one-second refresh
                                                // loop, and a later playing update may start a new
                                                // one.
                                                playbarRefreshRunning = false;
                                            }
                                            // Without a displayed URL the prompt text and progress
                                            // are left as they were.
                                            if (TextUtils.isEmpty(movieUrlDisplayed) == false) {
                                                if (currentWebpageUrl != null && (currentWebpageUrl.toLowerCase().contains("youtube.com") || currentWebpageUrl.toLowerCase().contains("vendor.example/player"))) {
                                                    castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + pageTitle);
                                                } else if (embeddedPlayerUrl != null && embeddedPlayerUrl.contains("googlevideo.com")) {
                                                    castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " Embedded Video");
                                                } else {
                                                    castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + movieUrlDisplayed);
                                                }
                                                videoSearchProgressBar.setVisibility(View.GONE);
                                                castHintText.setOnClickListener(castClickListener);
                                            }
                                        }
                                    }
                                });
                                remotePlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
                                    @Override
                                    public void onMetadataUpdated() {
                                        MediaInfo mediaInfo = remotePlayer.getMediaInfo();
                                        if (mediaInfo != null) {
                                            mediaInfo.getMetadata();
                                            updateCastProgress();
                                        }
                                    }
                                });
                                // Both may be null by now, since this callback runs after the
                                // launch finished asynchronously.
                                if (apiClient != null && remotePlayer != null) {
                                    try {
                                        // The player is registered for its own namespace before
                                        // requestStatus, so the status reply reaches the listeners
                                        // set above.
                                        Cast.CastApi.setMessageReceivedCallbacks(apiClient, remotePlayer.getNamespace(), remotePlayer);
                                        remotePlayer.requestStatus(apiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                            @Override
                                            public void onResult(final RemoteMediaPlayer.MediaChannelResult result) {
                                                Status status = result.getStatus();
                                                // The outcome is ignored here; state changes reach
                                                // the UI only through onStatusUpdated.
                                                status.isSuccess();
                                            }
                                        });
                                    } catch (final Exception exception) {
                                        // connectionDialogShown keeps repeated failures from
                                        // stacking dialogs. It is cleared when the dialog is
                                        // confirmed or cancelled.
                                        if (!connectionDialogShown) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // BadTokenException is thrown when the context's
                                                        // window is no longer attached; it is logged and the
                                                        // dialog is skipped.
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                                                        builder.setTitle(getResources().getString(R.string.cast_connect_error_title)).setCancelable(true).setMessage(getResources().getString(R.string.cast_connect_error_msg)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                connectionDialogShown = false;
                                                            }
                                                        });
                                                        AlertDialog alert = builder.create();
                                                        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                connectionDialogShown = false;
                                                            }
                                                        });
                                                        alert.show();
                                                        // The flag is set only after show() returns. If the
                                                        // window token is gone, it stays false and a later
                                                        // failure can try again.
                                                        connectionDialogShown = true;
                                                    } catch (WindowManager.BadTokenException e) {
                                                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            } else {
                                // A failed launch resets the session with true, the same as a
                                // receiver app that stopped running.
                                resetCastSession(true);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                castLoadingLayout.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                castConnectingLayout.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                multipleVideosText.setOnClickListener(multipleVideosClickListener);
            }
        }

        @Override
        public void onConnectionSuspended(int reason) {
            // This marks the next onConnected as a reconnect, so it will not relaunch the receiver
            // app.
            connectionSuspended = true;
            castLoadingLayout.setVisibility(View.GONE);
            castHintText.setOnClickListener(castClickListener);
            castConnectingLayout.setVisibility(View.GONE);
            castHintText.setOnClickListener(castClickListener);
            multipleVideosText.setOnClickListener(multipleVideosClickListener);
        }
    }

    /**
     * Reacts to route changes. It refreshes the cast-off menu item, auto-selects a route, and
     * connects or resets the session when a route is selected or unselected.
     */
    private class MediaRouteCallback
            extends MediaRouter.Callback {

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            updateCastOffMenuItem();
            // Auto-cast acts only while no client exists. It needs more than one entry because the
            // entry at index 1 is used.
            if (autoCastEnabled) {
                if (apiClient != null) {
                    return;
                }
                if (router.getRoutes().size() > 1) {
                    mediaRouter.selectRoute(mediaRouter.getRoutes().get(1));
                }
            }
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            updateCastOffMenuItem();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            updateCastOffMenuItem();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            // The device comes from the route's bundle. The cast layout is shown and taps on the
            // hint are disabled before connecting, so no second cast starts meanwhile.
            castDevice = CastDevice.getFromBundle(route.getExtras());
            castConnectingLayout.setVisibility(View.VISIBLE);
            castHintText.setOnClickListener(null);
            connectCastClient();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // The session is reset while castDevice is still set; the device is cleared
            // afterwards.
            resetCastSession(false);
            castDevice = null;
        }
    }

    /**
     * Chrome client that shows web video fullscreen in a black container. It also prompts about
     * intercepted JavaScript popups.
     */
    class FullscreenChromeClient
            extends WebChromeClient
            implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        private void showAdblockerDialog(final String host, final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String disableJsHint;
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        String title = getResources().getString(R.string.browser_adblocker_info_title);
                        AlertDialog.Builder cancelable = builder.setTitle(title);
                        cancelable.setCancelable(true);
                        // With a purchase, the dialog offers to open settings. Otherwise it offers
                        // to get the ad blocker.
                        if (hasAnyPurchase()) {
                            disableJsHint = String.format(getResources().getString(R.string.browser_adblocker_disabled_js_message), new Object[]{host});
                            cancelable.setMessage(disableJsHint);
                            String activateAdblocker = getResources().getString(R.string.browser_adblocker_enable_adblocker);
                            cancelable.setPositiveButton(activateAdblocker, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    keepServicesOnStop = true;
                                    settingsRequested = true;
                                    Intent settingsIntent = new Intent(MainActivity.appContext, SettingsActivity.class);
                                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    settingsIntent.putExtra("defaultHomepageUrl", buildHomepageUrl());
                                    startActivity(settingsIntent);
                                }
                            });
                            String closePopup = getResources().getString(R.string.browser_adblocker_close_popup_button);
                            cancelable.setNegativeButton(closePopup, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            cancelable.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                        } else {
                            disableJsHint = String.format(getResources().getString(R.string.browser_adblocker_js_message), new Object[]{host});
                            cancelable.setMessage(disableJsHint);
                            String getAdblocker = getResources().getString(R.string.browser_adblocker_get_adblocker);
                            cancelable.setPositiveButton(getAdblocker, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The origin tag is recorded before resetIapState is called.
                                    adSource = "popup_js_intercepted";
                                    resetIapState();
                                }
                            });
                            String closePopup = getResources().getString(R.string.browser_adblocker_close_popup_button);
                            cancelable.setNegativeButton(closePopup, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            cancelable.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                        }
                        // If the window is gone, show() throws BadTokenException, and the dialog
                        // is dropped silently.
                        Dialog dialog = cancelable.create();
                        dialog.show();
                    } catch (WindowManager.BadTokenException e) {
                    }
                }
            });
        }

        private void showCustomView(View view) {
            // The container overrides key dispatch so that Back while fullscreen closes the video
            // instead of reaching the activity.
            customViewContainer = new FrameLayout(MainActivity.appContext) {

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    // Back key released: leave fullscreen
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        FullscreenChromeClient.this.hideCustomView();
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            customViewContainer.setBackgroundResource(R.color.black);
            customViewContainer.addView(view);
            // The video fills the screen and is centred.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            fullscreenContainer.addView(customViewContainer, params);
            customViewShowing = true;
        }

        public void hideCustomView() {
            // Hiding again while not showing does nothing, so repeated back presses and completion
            // are harmless.
            if (isCustomViewShowing()) {
                if (videoView != null) {
                    // Playback stops before the view is detached, so audio does not keep playing
                    // after the view is removed.
                    videoView.stopPlayback();
                }
                fullscreenContainer.removeView(customViewContainer);
                // The WebView is told the custom view is gone, so it can reclaim the video
                // element. Volume keys then go back to the default stream.
                customViewCallback.onCustomViewHidden();
                ((Activity) MainActivity.appContext).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

                customViewShowing = false;
            }
        }

        public boolean isCustomViewShowing() {
            return customViewShowing;
        }

        /** Leaves a fullscreen video, so a new cast starts from the normal browser screen. */
        public void reset() {
            if (isCustomViewShowing()) {
                onHideCustomView();
            }
        }

        @Override
        public View getVideoLoadingProgressView() {
            // A new indeterminate spinner is built on each call, so no view is shared between
            // videos.
            ProgressBar progressBar = new ProgressBar(MainActivity.appContext);
            progressBar.setIndeterminate(true);
            return progressBar;
        }

        @Override
        public void onCloseWindow(WebView view) {
            // The popup view is removed before the default handling runs.
            removePopupWebView();
            super.onCloseWindow(view);
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // At the end of a video, fullscreen is left through the same path as a user exit.
            onHideCustomView();
        }

        /**
         * Creates a new web view for a window opened by a page.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            popupWebView = new WebView(appContext);
            String databasePath = appContext.getDir("database", MODE_PRIVATE).getPath();
            WebSettings webSettings = popupWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(false);
            webSettings.setAllowFileAccess(true);
            // Enable local storage and databases
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setDatabasePath(databasePath);
            // Save credentials
            webSettings.setSaveFormData(true);
            webSettings.setSavePassword(true);
            // allow zooming
            webSettings.setBuiltInZoomControls(true);
            // Load view with same width as screen and all contents
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);

            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            try {
                CookieSyncManager.createInstance(appContext);
                CookieManager cookieManager = CookieManager.getInstance();
                if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    CookieManager.setAcceptFileSchemeCookies(true);
                }
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.setAcceptThirdPartyCookies(popupWebView, true);
                }
                cookieManager.setAcceptCookie(true);
                cookieManager.removeExpiredCookie();
            } catch (Exception ex) {
            }
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }
            if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                webSettings.setDisplayZoomControls(false);
                webSettings.setAllowContentAccess(true);
            }
            popupWebView.getSettings().setUserAgentString(MainActivity.userAgent);
            //
            // Enable chrome client fullscreen
            //
            popupWebView.setWebChromeClient(new de.zallarex.castbrowsernexusplayer.MainActivity.FullscreenChromeClient());
            //
            // Enable client for some events
            //
            popupWebView.setWebViewClient(new WebViewClient() {
                @SuppressLint("NewApi")
                private void showSslErrorDialog(final WebView view, final SslErrorHandler handler, final SslError error, final int iSslError) {
                    String url;
                    final String title = de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.sslErrorTitle);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        url = error.getUrl();
                    } else {
                        String text = error.toString();
                        url = text.substring(text.lastIndexOf(" on URL: ") + 9);
                    }
                    String message = "";
                    final String warning = de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.sslWebsiteWarning);
                    final String question = de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.sslProceedQuestion);
                    // Main switch
                    if (iSslError == SslError.SSL_DATE_INVALID) {
                        // Tell expired and not yet valid certificates apart
                        Date now = Calendar.getInstance().getTime();
                        Date notAfter = error.getCertificate().getValidNotAfterDate();
                        if (now.after(notAfter)) {
                            message = String.format(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.sslExpiredMessage),
                                    url, notAfter.toString());
                        } else {
                            Date notBefore = error.getCertificate().getValidNotBeforeDate();
                            message = String.format(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.sslNotYetValidMessage),
                                    url, notBefore.toString());
                        }
                    } else if (iSslError == SslError.SSL_EXPIRED) {
                        message = String.format(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.sslExpiredMessage),
                                url, error.getCertificate().getValidNotAfterDate().toString());
                    } else if (iSslError == SslError.SSL_IDMISMATCH) {
                        message = String.format(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.sslIdMismatchMessage),
                                url, error.getCertificate().getIssuedTo().getCName());
                    } else if (iSslError == SslError.SSL_INVALID) {
                        message = String.format(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.sslInvalidMessage), url);
                    } else if (iSslError == SslError.SSL_NOTYETVALID) {
                        message = String.format(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.sslNotYetValidMessage),
                                url, error.getCertificate().getValidNotBeforeDate().toString());
                    } else if (iSslError == SslError.SSL_UNTRUSTED) {
                        message = String.format(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.sslUntrustedMessage), url);
                    }
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setMessage(message + " " + warning + "\n\n" + question)
                                .setTitle(title)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler.proceed();
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                        Dialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();

                    } catch (WindowManager.BadTokenException ex) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }

                @Override
                public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (url.startsWith("http")) {
                        //
                        // Hard-coded whitelist for known hosts and their subdomains
                        //
                        String popupHost = ("." + Uri.parse(url).getHost() + "/").toLowerCase();
                        if (!popupHost.endsWith(".facebook.com/") && !popupHost.endsWith(".google.com/") &&
                                !popupHost.endsWith(".twitter.com/")) {
                            //
                            // Explicit white list
                            //
                            if (url.toLowerCase().contains("about:blank")) {
                                return;
                            }
                            //
                            // Perform adblock operations
                            //
                            if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("http")) {
                                if (!url.toLowerCase().endsWith(".png") && !url.toLowerCase().endsWith(".jpg") && !url.toLowerCase().endsWith(".gif") && !url.toLowerCase().endsWith(".ico")) {
                                    //
                                    // Check if we can block this site
                                    //
                                    if (adBlockEnabled && adBlocker != null && adBlocker.shouldBlock(url)) {
                                        // Free the new view
                                        removePopupWebView();
                                        // Notify user of the blocked popup
                                        if (!adSnackbarShown && !snackbarShowing) {
                                            snackbarShowing = true;
                                            Snackbar snack = Snackbar.make(snackbarAnchor, getResources().getString(R.string.browser_adblocker_snackbar_message_link_clicked_popup_blocker), Snackbar.LENGTH_LONG);
                                            snack.setActionTextColor(Color.WHITE)
                                                    .setDuration(5 * 1000)
                                                    .addCallback(new Snackbar.Callback() {
                                                @Override
                                                public void onDismissed(Snackbar snackbar, int event) {
                                                    snackbarShowing = false;
                                                }

                                                @Override
                                                public void onShown(Snackbar snackbar) {
                                                }
                                            });
                                            View sbView = snack.getView();
                                            sbView.setBackgroundColor(Color.parseColor("#00beff"));
                                            TextView textView = sbView.findViewById(R.id.snackbar_text);
                                            textView.setTextColor(Color.WHITE);
                                            textView.setMaxLines(3);
                                            snack.show();
                                            adSnackbarShown = true;
                                        }
                                        return;
                                    }
                                    //
                                    // New window creation was rejected -> Show ad blocker dialog
                                    //
                                    removePopupWebView();
                                    //
                                    // Is it a link to a new domain?
                                    //
                                    boolean isCurrentHost = false;
                                    try {
                                        String urlHost = AdBlocker.extractHost(url);
                                        String currentUrlHost = AdBlocker.extractHost(currentWebpageUrl);
                                        isCurrentHost = urlHost != null && urlHost.equals(currentUrlHost);
                                    } catch (MalformedURLException ex) {
                                    }
                                    //
                                    // Background task for IP lookup
                                    //
                                    if (adBlockEnabled && !isCurrentHost) {
                                        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
                                            @Override
                                            protected String doInBackground(String... params) {
                                                try {
                                                    String host = AdBlocker.extractHost(params[0]);
                                                    InetAddress addr = InetAddress.getByName(host);
                                                    byte[] ipAddr = addr.getAddress();
                                                    String ipAddrStr = "";
                                                    for (int i = 0; i < ipAddr.length; i++) {
                                                        if (i > 0) {
                                                            ipAddrStr += ".";
                                                        }
                                                        ipAddrStr += ipAddr[i] & 0xFF;
                                                    }
                                                    if (analytics != null) {
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("domain", host);
                                                        bundle.putString("ip", ipAddrStr);
                                                        analytics.logEvent("adblocker_popup_unknown", bundle);
                                                    }

                                                } catch (MalformedURLException ex) {
                                                } catch (UnknownHostException ex) {
                                                }
                                                return null;
                                            }
                                        };
                                        // The lookup runs in the background: the dialog does not wait for it
                                        task.execute(new String[]{url});
                                    }
                                    try {
                                        String urlShort = url;
                                        if (urlShort.length() > 100) {
                                            urlShort = urlShort.substring(0, 100) + "...";
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                                        builder.setTitle(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.browser_adblocker_popupblocker_title));
                                        builder.setCancelable(false);

                                        final String urlFinal = urlShort;
                                        builder.setPositiveButton(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.browser_adblocker_popupblocker_btn_allow), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                urlField.setText(url);
                                                loadUrlFromInput(false, false, false);
                                            }
                                        });
                                        builder.setNegativeButton(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.browser_adblocker_popupblocker_btn_deny), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        // Free version? -> confirm popups or shop
                                        if (!hasAnyPurchase()) {
                                            builder.setMessage(String.format(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(R.string.browser_adblocker_popupblocker_msg_free_version), urlFinal));
                                            builder.setNeutralButton(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(R.string.browser_adblocker_popupblocker_btn_shop), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    adSource = "popup_new_webview_intercepted";
                                                    resetIapState();
                                                }
                                            });
                                        } else {
                                            // Ad blocker not active?
                                            if (!adBlockEnabled) {
                                                builder.setMessage(String.format(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(R.string.browser_adblocker_popupblocker_msg_adblock_disabled), urlFinal));
                                            } else {
                                                builder.setMessage(String.format(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(R.string.browser_adblocker_popupblocker_msg_adblock_enabled), urlFinal));
                                            }
                                            builder.setNeutralButton(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(R.string.browser_adblocker_popupblocker_btn_settings), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    keepServicesOnStop = true;
                                                    settingsRequested = true;
                                                    Intent intent = new Intent(MainActivity.appContext, SettingsActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                    intent.putExtra("defaultHomepageUrl", buildHomepageUrl());
                                                    startActivity(intent);
                                                }
                                            });
                                        }
                                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                            }
                                        });
                                        AlertDialog dlg = builder.create();
                                        dlg.show();
                                    } catch (WindowManager.BadTokenException ex) {
                                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                    }
                                } else {
                                    // Free the new view
                                    removePopupWebView();
                                }
                            }
                        } else {
                            if (url.toLowerCase().contains("google.com/")) {
                                if (view != null) {
                                    if (view.getSettings() != null) {
                                        view.getSettings().setUserAgentString(desktopUserAgent);
                                    }
                                }
                            }
                            showPopupWebView();
                        }
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    int iSslError = error.getPrimaryError();
                    showSslErrorDialog(view, handler, error, iSslError);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("intent:")) {
                        try {
                            final Context context = view.getContext();
                            final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            if (intent != null) {
                                // A page may only reach browsable activities, never a named component
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                view.stopLoading();
                                final PackageManager packageManager = context.getPackageManager();
                                final ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                if (info != null) {
                                    // Have a native app that can handle this intent, launch it
                                    context.startActivity(intent);
                                } else {
                                    final String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                    if (!TextUtils.isEmpty(fallbackUrl)) {
                                        view.loadUrl(fallbackUrl);
                                    } else {
                                        final String packName = intent.getPackage();
                                        if (!TextUtils.isEmpty(packName)) {
                                            try {
                                                MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packName)));
                                            } catch (ActivityNotFoundException ex) {
                                                MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packName)));
                                            }
                                        }
                                    }
                                }
                                return true;
                            }
                        } catch (URISyntaxException ex) {
                        }
                    }
                    return false;
                }
            });
            // Pass references to other browser to allow pop-ups
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {

        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {

                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Grant video streaming to DRM content
         *
         * @param request
         */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Grants protected media once it is among the requested resources
            for (String s: request.getResources()) {
                if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(s)) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                    return;
                }
            }
            // Fall back on default behavior for any requested permissions
            super.onPermissionRequest(request);
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                            long estimatedDatabaseSize, long totalQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(totalQuota + estimatedDatabaseSize);
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        /**
         * Handle JavaScript dialogs of pages
         *
         * @param view
         * @param url
         * @param message
         * @param result
         * @return
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (!adBlockEnabled) {
                try {
                    showAdblockerDialog(AdBlocker.extractHost(url), "alert");
                } catch (Exception ex) {
                    Log.e("MainActivity", "[ckr] Exception in onJsAlert: " + ex.toString());
                }
            }
            // Forbidden
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
            if (!adBlockEnabled) {
                try {
                    showAdblockerDialog(AdBlocker.extractHost(url), "message");
                } catch (Exception ex) {
                    Log.e("MainActivity", "[ckr] Exception in onJsBeforeUnload: " + ex.toString());
                }
            }
            // Allowed
            result.confirm();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if (!adBlockEnabled) {
                try {
                    showAdblockerDialog(AdBlocker.extractHost(url), "confirmation");
                } catch (Exception ex) {
                    Log.e("MainActivity", "[ckr] Exception in onJsConfirm: " + ex.toString());
                }
            }
            // Forbidden
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            if (!adBlockEnabled) {
                try {
                    showAdblockerDialog(AdBlocker.extractHost(url), "prompt");
                } catch (Exception ex) {
                    Log.e("MainActivity", "[ckr] Exception in onJsPrompt: " + ex.toString());
                }
            }
            // Forbidden
            result.cancel();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Only YouTube video titles are of interest
            if (currentWebpageUrl != null && currentWebpageUrl.toLowerCase().contains("youtube.com") &&
                    title != null && title.length() > 0 && !title.toLowerCase().equals("youtube") && !title.toLowerCase().equals("- youtube")) {
                if (!title.equals(pageTitle)) {
                    resetPlaybackState();
                    // Force cast hint
                    if (foundMediaItems.size() > 0) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                castHintText.setText(de.zallarex.castbrowsernexusplayer.MainActivity.this.getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.browser_tap_here_to_cast) + " " + title);
                            }
                        });
                    }
                }
                pageTitle = title;
            }
        }

        /**
         * Both overloads of onShowCustomView end here. The callback is kept so that fullscreen can
         * be ended later.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            ((Activity) appContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            customViewShowing = true;

            // Save callback for later use
            customViewCallback = callback;

            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;

                // Before KitKat, read the video URL via reflection
                if (sdkVersion < Build.VERSION_CODES.KITKAT) {
                    if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) { // 3 - SDK 11
                        // HTML5VideoFullScreen / VideoSurfaceView -> embeddedPlayerUrl
                        try {
                            // Pre-KitKat WebView plays fullscreen HTML5 video in an inner view
                            // class. "this$0" is the field that points to its enclosing instance,
                            // and that instance's superclass holds the video Uri in mUri. Any
                            // failure is caught and leaves embeddedPlayerUrl unchanged, including
                            // a missing class or field, a changed layout or a null Uri.
                            Class videoSurfaceViewClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
                            Field outerInstanceField = videoSurfaceViewClass.getDeclaredField("this$0");
                            outerInstanceField.setAccessible(true);
                            Object videoWrapper = outerInstanceField.get(
                                    frameLayout.getFocusedChild()
                            );
                            Class videoWrapperClass = outerInstanceField.getType();

                            Field uriField = videoWrapperClass.getSuperclass().getDeclaredField("mUri");
                            uriField.setAccessible(true);
                            Uri uri = (Uri) uriField.get(videoWrapper);
                            embeddedPlayerUrl = uri.toString();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD &&
                            frameLayout.getFocusedChild() instanceof VideoView) { // 2.3 - SDK 9
                        // On Gingerbread the focused child is a plain VideoView, so its private
                        // mUri is read directly. This is the same best-effort approach as above,
                        // and a failure only logs.
                        VideoView videoView = (VideoView) frameLayout.getFocusedChild();
                        try {
                            Field field = VideoView.class.getDeclaredField("mUri");
                            field.setAccessible(true);
                            Uri uri = (Uri) field.get(videoView);
                            embeddedPlayerUrl = uri.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A View can have only one parent, so the VideoView is detached from the WebView's
                // frame before it is handed to showCustomView.
                if (frameLayout.getFocusedChild() instanceof VideoView) {
                    VideoView videoView = (VideoView) frameLayout.getFocusedChild();
                    frameLayout.removeView(videoView); // Remove the video view from its container
                    showCustomView(videoView);
                    MainActivity.this.videoView = videoView;

                    // When playback finishes, fullscreen closes and the page view comes back.
                    MainActivity.this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            FullscreenChromeClient.this.hideCustomView();
                        }
                    });

                    MainActivity.this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                            // Returning false marks the error as unhandled here, so the player's
                            // default error handling still applies.
                            return false;
                        }
                    });

                } else {
                    showCustomView(view);
                }
            }
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is ignored, and this overload behaves exactly like the
            // two-argument one.
            onShowCustomView(view, callback);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks every console message as handled, so the WebView does not log
            // page console output itself.
            return true;
        }
    }

    class AdblockWebViewClient extends WebViewClient {

        // Shows the ads/tracking snackbar once when ads were detected
        private void showAdblockSnackbar() {
            // The snackbar appears only once detection has reached state 30. It is shown once per
            // activity instance, and never while another one of these snackbars is still visible.
            if (adDetectionState == 30 && !adSnackbarShown && !snackbarShowing) {
                // This is set before the snackbar is built so that a repeated call cannot stack a
                // second snackbar. It is cleared again in onDismissed.
                snackbarShowing = true;
                Snackbar snackbar = Snackbar.make(snackbarAnchor,
                        MainActivity.this.getResources()
                                .getString(R.string.browser_adblocker_snackbar_message_ads_tracking),
                        Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setDuration(7000)
                        .addCallback(new Snackbar.Callback() {
                            @Override
                            public void onShown(Snackbar snack) {
                            }

                            @Override
                            public void onDismissed(Snackbar snack, int event) {
                                snackbarShowing = false;
                            }
                        })
                        .setAction(MainActivity.this.getResources()
                                .getString(R.string.browser_adblocker_snackbar_action_button),
                                new View.OnClickListener() {
                            public void onClick(View view) {
                                try {
                                    // A dialog needs a live activity window. If the activity is
                                    // already gone, show() throws BadTokenException, which is
                                    // caught below and only logged.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);

                                    builder.setTitle(MainActivity.this.getResources()
                                            .getString(R.string.browser_adblocker_info_title));

                                    builder.setMessage(MainActivity.this
                                            .getResources().getString(R.string.browser_adblocker_snackbar_popup_message_ads_tracking))
                                            .setCancelable(true)
                                            .setPositiveButton(MainActivity.this
                                                            .getResources().getString(R.string.browser_adblocker_get_adblocker),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            // The source is recorded before resetIapState runs
                                                            // so that the purchase flow can tell this entry
                                                            // point apart.
                                                            adSource = "snackbar_ad_detected";
                                                            resetIapState();
                                                        }
                                                    })
                                            .setNegativeButton(MainActivity.this
                                                            .getResources().getString(R.string.cast_upgrade_popup_later_button),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                } catch (WindowManager.BadTokenException e) {
                                    Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                }
                            }
                        });

                // The snackbar's own view is restyled: a red background, white text and up to
                // three lines for the longer message.
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(Color.RED);
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(3);
                snackbar.show();
                // This is set only after the snackbar has been shown, so if building it throws, a
                // later call can still try again.
                adSnackbarShown = true;
            }
        }
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private WebResourceResponse interceptRequest(String url, Map<String, String> httpHeaders, final WebView view, WebResourceRequest request) {

            Response _httpResponse = null;

            if(adBlockEnabled && !adShown) {
                if(adBlocker.shouldBlock(url)) {
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream("".getBytes()));
                }
            }
            else if (!hasAnyPurchase()) {
                if (!adSnackbarShown && adBlocker.shouldBlock(url)) {
                    if (blockedUrls != null && !blockedUrls.contains(url)) {
                        adDetectionState++;
                        blockedUrls.add(url);
                        showAdblockSnackbar();
                    }
                    return null;
                }
            }

            if (!url.toLowerCase(Locale.getDefault()).contains("google.com/recaptcha") &&
                    !url.toLowerCase(Locale.getDefault()).contains("areyouhuman")) {

                if (url.toLowerCase(Locale.getDefault()).contains("s/search/audio/")) {
                    return null;
                }

                if(url.toLowerCase(Locale.getDefault()).contains("accounts.google.com"))
                {
                    return null;
                }

                if(isStaticAssetUrl(url))
                {
                    return null;
                }

                if (url.toLowerCase(Locale.getDefault()).matches("^.*(\\.m4s)(#.*|\\?.*|$)")) {
                    return null;
                }

                String _mimeType = "";

                Request.Builder requestBuilder = new Request.Builder();

                try {
                    requestBuilder.url(url);

                    if (httpHeaders != null && httpHeaders.entrySet() != null) {
                        for (Map.Entry<String, String> _httpHeader : httpHeaders.entrySet()) {
                            if (_httpHeader != null && !TextUtils.isEmpty(_httpHeader.getKey()) &&
                                    !TextUtils.isEmpty(_httpHeader.getValue())) {
                                requestBuilder.header(_httpHeader.getKey(), _httpHeader.getValue());
                            }
                        }
                    }

                    if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // send the cookies the WebView holds for the requested URL along with the request
                        CookieManager cookieManager = CookieManager.getInstance();
                        String cookie = cookieManager.getCookie(url);

                        if(!TextUtils.isEmpty(cookie)) {
                            requestBuilder.addHeader("Cookie", cookie);
                        }
                    }

                    if(desktopMode)
                        requestBuilder.header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) " +
                                "AppleWebKit/537.78.2 (KHTML, like Gecko) Version/7.0.6 Safari/537.78.2");
                    else
                        requestBuilder.header("User-Agent", userAgent);

                    if(url.contains("cloudflare.com")) {
                        requestBuilder.header("User-Agent", cloudflareUserAgent);
                    }

                    if(url.contains("youtube.com")) {
                        requestBuilder.header("User-Agent", desktopUserAgent);
                    }

                    _httpResponse = httpClient.newCall(requestBuilder.build()).execute();

                    if (_httpResponse != null) {
                        storeCookies(_httpResponse, url);

                        _mimeType = _httpResponse.header("Content-Type", "");

                        if(_httpResponse.isRedirect()) {
                            String _redirectLocation;

                            if(!TextUtils.isEmpty(_httpResponse.headers().get("location")) && _httpResponse.headers().get("location").startsWith("http")) {
                                _redirectLocation = _httpResponse.headers().get("location");
                            }
                            else {
                                // A relative location is resolved against the requested URL, port and path included
                                _redirectLocation = _httpResponse.request().url().resolve(_httpResponse.headers().get("location")).toString();
                            }

                            boolean _mediaItemFound = false;
                            if (foundMediaItems != null) {
                                String[] _split = _redirectLocation.split("\\?");
                                String _paramRemoved = _split[0];
                                if (_paramRemoved == null) {
                                    _paramRemoved = _redirectLocation;
                                }

                                for (MediaItem mediaItem : foundMediaItems) {
                                    if (mediaItem.getUrl().contains(_paramRemoved)) {
                                        _mediaItemFound = true;
                                    }
                                }
                            }

                            if(!_mediaItemFound) {
                                final String _currentUrl = _redirectLocation;
                                final String _contentType = _mimeType;

                                Handler handler = new Handler(Looper.getMainLooper());

                                handler.postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        handleMediaUrl(_currentUrl, _contentType, false, httpHeaders, requestBuilder);
                                    }
                                }, 3000);
                            }

                            if (_httpResponse.body() != null) {
                                _httpResponse.body().close();
                            }

                            return null;
                        }
                        else if(_httpResponse.code() == 200 || _httpResponse.code() == 206) {
                            if(_httpResponse.header("Content-Type", "").toLowerCase().contains("text/html")) {
                                String injectedScript = new StringBuilder("<script>")
                                        .append("window.HTMLVideoElement.prototype.canPlayType = function(type) {"
                                                + "    return "
                                                + " type.indexOf('av01') > -1 ? ''"
                                                + " : type.indexOf('av99') > -1 ? ''"
                                                + " : type.indexOf('video/mp4') > -1 ? 'probably'"
                                                + " : type.indexOf('application/x-mpegURL') > -1 ? 'probably'"
                                                + " : type.indexOf('audio/mp4') > -1 ? 'probably'"
                                                + " : type.indexOf('application/vnd.apple.mpegurl') > -1 ? 'probably'"
                                                + " : '';"
                                                + "}\n\n")
                                        .append("navigator.mediaCapabilities.decodingInfo = {};\n\n\nwindow.addEventListener('load', function(){")
                                        .append("function inIframe() {\n" +
                                                        "    try {\n" +
                                                        "        return window.self !== window.top;\n" +
                                                        "    } catch (e) {\n" +
                                                        "        return true;\n" +
                                                        "    }\n" +
                                                        "}\n\n")
                                        .append(url.contains("youtube.com") ? "window.localStorage.setItem('yt-player-quality','{\"data\":\"highres\",\"expiration\":9999999999999,\"creation\":1}')" : "")
                                        .append("\n\nif (window.location.href.indexOf('facebook.com') !== -1 ||\n" +
                                                "    window.location.href.indexOf('youtube.com') !== -1 ||\n" +
                                                "    (document.title !== null && document.title.toLowerCase() == 'youtube') ||\n" +
                                                "    window.location.href.indexOf('god'+'-'+'serials.') !== -1 ||\n" +
                                                "    window.location.href.indexOf('gid' + 'online.') !== -1\n" +
                                                "){" +
                                                "    delete window.MediaSource;\n" +
                                                "}\n\n\n\n" +
                                                "")
                                        .append("\n" +
                                                "    var parse = true;\n" +
                                                "    var thisCounter0 = 0;\n" +
                                                "\n" +
                                                "    setInterval(function() {\n" +
                                                "        if(parse && thisCounter0<5)\n" +
                                                "            parseVideos();\n" +
                                                "    }, 5000);\n" +
                                                "\n" +
                                                "    function parseVideos()\n" +
                                                "    {\n" +
                                                "        thisCounter0++;\n" +
                                                "\n" +
                                                "        var thisVideos = Array.from(document.getElementsByTagName(\"video\"));\n" +
                                                "\n" +
                                                "        var thisShadowRoots = acmeFindRoots(document.body);\n" +
                                                "        if(thisShadowRoots && thisShadowRoots.length>0)\n" +
                                                "        {\n" +
                                                "            for (var i = 0; i < thisShadowRoots.length; i++)\n" +
                                                "        {\n" +
                                                "            var thisVideoNodes = thisShadowRoots[i].querySelectorAll(\"video\");\n" +
                                                "            if(thisVideoNodes && thisVideoNodes.length>0)\n" +
                                                "            {\n" +
                                                "                thisVideos = thisVideos.concat(Array.from(thisVideoNodes));\n" +
                                                "            }\n" +
                                                "         }\n" +
                                                "    }\n" +
                                                " \n" +
                                                "        if(thisVideos != null && thisVideos.length>0)\n" +
                                                "        {\n" +
                                                "            var thisList = [];\n" +
                                                " \n" +
                                                "            for (var thisCounter1 = 0; thisCounter1 < thisVideos.length; thisCounter1++)\n" +
                                                "            {\n" +
                                                "                // src tag\n" +
                                                "                if(thisVideos[thisCounter1].src != null && thisVideos[thisCounter1].src.length>0)\n" +
                                                "                {\n" +
                                                "                    thisList.push(thisVideos[thisCounter1].src);\n" +
                                                "                    parse = false;\n" +
                                                "                }\n" +
                                                "                // source tag\n" +
                                                "                else if(thisVideos[thisCounter1].currentSrc != null && thisVideos[thisCounter1].currentSrc.length>0)\n" +
                                                "                {\n" +
                                                "                    thisList.push(thisVideos[thisCounter1].currentSrc);\n" +
                                                "                    parse = false;\n" +
                                                "                }\n" +
                                                "                else {\n" +
                                                "                }\n" +
                                                "            }\n" +
                                                " \n" +
                                                "            if(thisList != null && thisList.length>0)\n" +
                                                "            {\n" +
                                                "                  window.HtmlViewer.videos(thisList, window.location.href, window.location.origin);\n" +
                                                "            }\n" +
                                                "        }\n" +
                                                "    }\n" +
                                                "\n" +
                                                "    document.addEventListener(\"DOMNodeInserted\", function() {\n" +
                                                "        parse = true;\n" +
                                                "        thisCounter0 = 0;\n" +
                                                "    }, false);\n" +
                                                "\n" +
                                                "\n" +
                                                "\n" +
                                                "    function checkIframes()\n" +
                                                "    {\n" +
                                                "        setTimeout(function () {\n" +
                                                "        var thisList = [];\n" +
                                                "        var thisIframes = document.getElementsByTagName('iframe');\n" +
                                                "\n" +
                                                "        if(thisIframes && thisIframes.length>0)\n" +
                                                "        {\n" +
                                                "            for (var thisCounter1 = 0; thisCounter1 < thisIframes.length; thisCounter1++)\n" +
                                                "            {\n" +
                                                "                if(thisIframes[thisCounter1].src && thisIframes[thisCounter1].src.length>0)\n" +
                                                "                {\n" +
                                                "                    thisList.push(thisIframes[thisCounter1].src);\n" +
                                                "                }\n" +
                                                "                else {\n" +
                                                "                }\n" +
                                                "            }\n" +
                                                "        }\n" +
                                                "        else {\n" +
                                                "        }\n" +
                                                "        if (thisIframes !== null && thisIframes.length > 0){\n" +
                                                "            window.HtmlViewer.iframes(thisList);\n" +
                                                "        }\n" +
                                                "        }, 1000);" +
                                                "    }\n " +
                                                "\n" +
                                                "    document.addEventListener('DOMNodeInserted', function(e) {\n" +
                                                "        var thisElement = e.target;\n" +
                                                "        if (thisElement.tagName == 'IFRAME' && thisElement.src.length>0)\n" +
                                                "        {\n" +
                                                "            checkIframes();\n" +
                                                "        }\n" +
                                                "        else {\n" +
                                                "        }\n" +
                                                "    });\n" +
                                                " \n" +
                                                "    window.addEventListener('pageshow', function(event) {\n" +
                                                "        checkIframes();\n" +
                                                "    });  \n" +
                                                "    window.addEventListener('load', function(event) {\n" +
                                                "        checkIframes();\n" +
                                                "    }); \n" +
                                                "\n")
                                        .append("var vCurrent = null;\n" +
                                                "var thisVideos = document.getElementsByTagName('video');\n" +
                                                "    if(thisVideos != null && thisVideos.length>0)\n" +
                                                "    {\n" +
                                                "        for (var thisCounter1 = 0; thisCounter1 < thisVideos.length; thisCounter1++) {\n" +
                                                "            thisVideos[thisCounter1].addEventListener('play',function() {\n" +
                                                "                myPlay(this);\n" +
                                                "            });\n" +
                                                "            thisVideos[thisCounter1].setAttribute('controls','true');\n" +
                                                "            thisVideos[thisCounter1].setAttribute('playsinline','true');\n" +
                                                "        }\n" +
                                                "    }" +
                                                "document.addEventListener('DOMNodeInserted', function(e) {\n" +
                                                "        var thisElement = e.target;\n" +
                                                "        if (thisElement.tagName == 'VIDEO') {\n" +
                                                "            thisElement.addEventListener('play',function() {\n" +
                                                "                myPlay(this);\n" +
                                                "            });\n" +
                                                "            thisElement.setAttribute('controls','true');\n" +
                                                "            thisElement.setAttribute('playsinline','true');\n" +
                                                "        }\n" +
                                                "        else if (thisElement.tagName == 'DIV') {\n" +
                                                "            var thisVideos2 = thisElement.getElementsByTagName('video');\n" +
                                                "            if(thisVideos2 != null && thisVideos2.length>0)\n" +
                                                "            {\n" +
                                                "                for (var thisCounter1 = 0; thisCounter1 < thisVideos2.length; thisCounter1++) {\n" +
                                                "                    thisVideos2[thisCounter1].addEventListener('play',function() {\n" +
                                                "                        myPlay(this);\n" +
                                                "                    });\n" +
                                                "                    thisVideos2[thisCounter1].setAttribute('controls','true');\n" +
                                                "                    thisVideos2[thisCounter1].setAttribute('playsinline','true');\n" +
                                                "                }\n" +
                                                "            }\n" +
                                                "        }\n" +
                                                "    });\n" +
                                                "\nmyPlay = function(newv) {\n" +
                                                "        var oldv = vCurrent;\n" +
                                                "        vCurrent = newv;\n" +
                                                "        // src tag\n" +
                                                "        if(vCurrent.src != null && vCurrent.src.length>0) {\n" +
                                                "            if(vCurrent.src.indexOf('blob:')==0) {\n" +
                                                "                console.log('[player.js] vCurrent.src is a blob url');\n" +
                                                "                var thisXhr = new XMLHttpRequest();\n" +
                                                "                thisXhr.onload = function () {\n" +
                                                "                    if(thisXhr.response != null && " +
                                                "thisXhr.response.length>0) {\n" +
                                                "                        window.HtmlViewer.mediaSrc(''+thisXhr.response);\n" +
                                                "                    }\n" +
                                                "                }\n" +
                                                "                thisXhr.open(\"GET\", vCurrent.src);\n" +
                                                "                thisXhr.send(null);\n" +
                                                "            }\n" +
                                                "            else {\n" +
                                                "                window.HtmlViewer.mediaSrc(''+" +
                                                "vCurrent.src);\n" +
                                                "            }\n" +
                                                "        }\n" +
                                                "        // source tag\n" +
                                                "        else if(vCurrent.currentSrc != null && vCurrent.currentSrc.length>0) {\n" +
                                                "            if(vCurrent.currentSrc.indexOf('blob:')==0) {\n" +
                                                "                var thisXhr = new XMLHttpRequest();\n" +
                                                "                thisXhr.onload = function () {\n" +
                                                "                    if(thisXhr.response != null && " +
                                                "thisXhr.response.length>0) {\n" +
                                                "                        window.HtmlViewer.mediaSrc(''+thisXhr.response);\n" +
                                                "                    }\n" +
                                                "                }\n" +
                                                "                thisXhr.open(\"GET\", vCurrent." +
                                                "currentSrc);\n" +
                                                "                thisXhr.send(null);\n" +
                                                "            }\n" +
                                                "            else {\n" +
                                                "                window.HtmlViewer.mediaSrc(''+" +
                                                "vCurrent.currentSrc);\n" +
                                                "            }\n" +
                                                "        }\n\n")
                                        .append(adBlockEnabled ? "var thisNewVideo = \"data:video/mp4;base64,AAAAGGZ0eXBpc29tAAAAAGlzb21tcDQxAAAACGZyZWUAAAAmbWRhdCELUCh9wBQ+4cAhC1AAfcAAPuHAIQtQAH3AAD7hwAAAAlNtb292AAAAbG12aGQAAAAAxzFHd8cxR3cAAV+QAAAYfQABAAABAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAADAAAAG2lvZHMAAAAAEA0AT////xX/DgQAAAACAAABxHRyYWsAAABcdGtoZAAAAAfHMUd3xzFHdwAAAAIAAAAAAAAYfQAAAAAAAAAAAAAAAAEAAAAAAQAAAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAEAAAAAAAAAAAAAAAAAAAWBtZGlhAAAAIG1kaGQAAAAAxzFHd8cxR3cAAKxEAAAL/xXHAAAAAAA0aGRscgAAAAAAAAAAc291bgAAAAAAAAAAAAAAAFNvdW5kIE1lZGlhIEhhbmRsZXIAAAABBG1pbmYAAAAQc21oZAAAAAAAAAAAAAAAJGRpbmYAAAAcZHJlZgAAAAAAAAABAAAADHVybCAAAAABAAAAyHN0YmwAAABkc3RzZAAAAAAAAAABAAAAVG1wNGEAAAAAAAAAAQAAAAAAAAAAAAIAEAAAAACsRAAAAAAAMGVzZHMAAAAAA4CAgB8AQBAEgICAFEAVAAYAAAANdQAADXUFgICAAhIQBgECAAAAGHN0dHMAAAAAAAAAAQAAAAMAAAQAAAAAHHN0c2MAAAAAAAAAAQAAAAEAAAADAAAAAQAAABRzdHN6AAAAAAAAAAoAAAADAAAAFHN0Y28AAAAAAAAAAQAAACg=\";\n\n" +
                                                "        if(oldv!=newv) {\n" +
                                                "            vCurrent.addEventListener('durationchange',function(e) {\n" +
                                                "                if (vCurrent.duration > 0 && vCurrent.src.indexOf('googlevideo.com')>0 && vCurrent.src.indexOf('pltype=adhost')>0) {\n" +
                                                "                    vCurrent.src = thisNewVideo;\n" +
                                                "                    vCurrent.play();\n" +
                                                "                    vCurrent.playbackRate = 4;" +
                                                "                }" +
                                                "            });\n" +
                                                "        }\n" +
                                                "        else {\n" +
                                                "        }" : "")
                                        .append("};")
                                        .append("\nfunction acmeFindRoots(ele)\n" +
                                                "{\n" +
                                                "    if (Array.prototype.flatMap) {\n" +
                                                "        return [ele, ...ele.querySelectorAll('*')].filter(e => !!e.shadowRoot).flatMap(e => [e.shadowRoot, ...acmeFindRoots(e.shadowRoot)]);\n" +
                                                "    } else {\n" +
                                                "        return null;\n" +
                                                "    }\n" +
                                                "}\n")
                                        .append("\n});")
                                        .append("</script>")
                                        .toString();

                                String html = _httpResponse.body().string();
                                int injectionPoint = html.indexOf("</head>");
                                String _beforeHeadEnd = "";

                                if (injectionPoint != -1) {
                                    _beforeHeadEnd = html.substring(0, injectionPoint);
                                    if (_beforeHeadEnd.indexOf("<script") != -1) {
                                        if (html.indexOf("<script") != -1) {
                                            String stringToBeReplaced = Pattern.quote("<script");
                                            String replacement = injectedScript + "<script";
                                            html = html.replaceFirst(stringToBeReplaced, replacement);
                                        }
                                    } else {
                                        html = html.replace("</head>", injectedScript + "</head>");
                                    }
                                }
                                else {
                                    if (html.indexOf("<script") != -1) {
                                        String stringToBeReplaced = "<script";
                                        String replacement = injectedScript + "<script";
                                        html = html.replaceFirst(stringToBeReplaced, replacement);
                                    }
                                }

                                injectionPoint = html.indexOf("<!DOCTYPE html");
                                if(injectionPoint>0) {
                                    html = html.substring(injectionPoint, html.length());
                                }

                                return buildResponse(_httpResponse, html.getBytes(StandardCharsets.UTF_8), -1, null);
                            }
                            else {
                                boolean _isMedia = false;

                                if (foundMediaItems != null) {
                                    String[] _split = url.split("\\?");
                                    String _paramRemoved = _split[0];
                                    if (_paramRemoved == null) {
                                        _paramRemoved = url;
                                    }

                                    for(MediaItem mediaItem: foundMediaItems)
                                    {
                                        if(mediaItem.getUrl().contains(_paramRemoved)) {
                                            _isMedia = true;
                                        }
                                    }
                                }

                                if(!_isMedia) {
                                    final String _currentUrl = url;
                                    final String _contentType = _mimeType;

                                    Handler handler = new Handler(Looper.getMainLooper());

                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            handleMediaUrl(_currentUrl, _contentType, false, httpHeaders, requestBuilder);
                                        }
                                    }, 3000);
                                }

                                boolean _isBigResponse = false;
                                WebResourceResponse _webResourceResponse = null;

                                if(_httpResponse.body().contentLength() > 1000000)
                                {
                                    _isBigResponse = true;
                                }
                                // an unknown content length (-1) falls back to the total size in Content-Range
                                if(!_isBigResponse && _httpResponse.body().contentLength() == -1 &&
                                    !TextUtils.isEmpty(_httpResponse.header("Content-Range","").toLowerCase())) {
                                    String _contentRange = _httpResponse.header("Content-Range", "").toLowerCase();
                                    if(!TextUtils.isEmpty(_contentRange) && (_contentRange.contains("/*") ||
                                            (_contentRange.contains("/") && Integer.parseInt(_contentRange.substring(_contentRange.indexOf("/")+1))>1000000)))
                                    {
                                        _isBigResponse = true;
                                    }
                                }

                                if(_isBigResponse)
                                {
                                    if (_httpResponse.body() != null) {
                                        _httpResponse.body().close();
                                    }
                                    return null;
                                }
                                else
                                {
                                    _webResourceResponse =
                                            buildResponse(_httpResponse, _httpResponse.body().bytes(), -1, "");
                                }

                                if (_httpResponse.body() != null) {
                                    _httpResponse.body().close();
                                }

                                return _webResourceResponse;
                            }
                        }
                        else {
                            if(_httpResponse.body() != null) {
                                _httpResponse.body().close();
                            }
                            return null;
                        }
                    }
                    return null;
                }
                catch (Exception ex) {
                    // on error, returning null lets the WebView load the request itself
                    if (_httpResponse != null) {
                        _httpResponse.body().close();
                    }
                }
                finally {
                    if (_httpResponse != null && _httpResponse.body() != null) {
                        _httpResponse.body().close();
                    }
                }
            }
            return null;
        }
        private WebResourceResponse buildResponse(Response response, byte[] data, int responseCode, String responseMessage) {
            Map<String, String> headers = new HashMap<>();
            Headers responseHeaders = response.headers();
            for (int i = 0; i < response.headers().size(); i++) {
                headers.put(responseHeaders.name(i), responseHeaders.value(i));
            }
            if (responseCode < 0 || TextUtils.isEmpty(responseMessage)) {
                responseCode = response.code();
                if (TextUtils.isEmpty(response.message())) {
                    responseMessage = "OK";
                } else {
                    responseMessage = response.message();
                }
            }
            InputStream is = null;
            try {
                WebResourceResponse result;
                is = new ByteArrayInputStream(data);
                if (response.body().contentType() != null && response.body().contentType().toString().contains("; charset=")) {
                    String charset = response.body().contentType().toString().split("; charset=")[1];
                }
                if (response.body() != null) {
                    response.body().close();
                }
                result = new WebResourceResponse("", "utf-8", is);
                if (headers.size() > 0) {
                    result.setResponseHeaders(headers);
                }
                result.setStatusCodeAndReasonPhrase(responseCode, responseMessage);
                return result;
            } catch (Exception e2) {
                if (response.body() != null) {
                    response.body().close();
                }
                return null;
            } finally {
                if (response.body() != null) {
                    response.body().close();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            currentWebpageUrl = url;
            if (!MainActivity.urlField.hasFocus()) {
                MainActivity.urlField.setText(currentWebpageUrl);
            }
            if (!url.contains("vimeo.com")) {
                return;
            }
            if (lastFinishedUrl == null || !url.equals(lastFinishedUrl)) {
                resetPlaybackState();
                vimeo.VimeoClient.getInstance().fetchVideo(url, null, new vimeo.VimeoCallback() {
                    @Override
                    public void onSuccess(vimeo.VimeoResponse vimeoResponse) {
                        if (foundMediaItems != null) {
                            for (Object stream : vimeoResponse.getStreams().values()) {
                                if (stream != null) {
                                    String streamUrl = stream.toString();
                                    if (!TextUtils.isEmpty(streamUrl) && !foundMediaItems.contains(new MediaItem(streamUrl))) {
                                        MediaItem mediaItem = new MediaItem(streamUrl);
                                        handleMediaFound(mediaItem, false);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable th) {
                    }
                });
            }
        }

        @SuppressLint({"NewApi"})
        private void showSslErrorDialog(WebView view, final SslErrorHandler handler, SslError error, int errorCode) {
            String detailMessage;
            String title = getResources().getString(R.string.sslErrorTitle);
            String url = Build.VERSION.SDK_INT >= 14 ? error.getUrl() : error.toString().substring(error.toString().lastIndexOf(" on URL: ") + 9);
            String baseErrorMessage = getResources().getString(R.string.sslWebsiteWarning);
            String question = getResources().getString(R.string.sslProceedQuestion);
            if (errorCode == 4) {
                Date currentDate = Calendar.getInstance().getTime();
                Date certBegins = error.getCertificate().getValidNotAfterDate();
                if (currentDate.after(certBegins)) {
                    detailMessage = String.format(getResources().getString(R.string.sslExpiredMessage), url, certBegins.toString());
                } else {
                    Date certEnds = error.getCertificate().getValidNotBeforeDate();
                    detailMessage = String.format(getResources().getString(R.string.sslNotYetValidMessage), url, certEnds.toString());
                }
            } else if (errorCode == 1) {
                Date certBegins2 = error.getCertificate().getValidNotAfterDate();
                detailMessage = String.format(getResources().getString(R.string.sslExpiredMessage), url, certBegins2.toString());
            } else if (errorCode == 2) {
                String certHostname = error.getCertificate().getIssuedTo().getCName();
                detailMessage = String.format(getResources().getString(R.string.sslIdMismatchMessage), url, certHostname);
            } else if (errorCode == 5) {
                detailMessage = String.format(getResources().getString(R.string.sslInvalidMessage), url);
            } else if (errorCode == 0) {
                Date certEnds2 = error.getCertificate().getValidNotBeforeDate();
                detailMessage = String.format(getResources().getString(R.string.sslNotYetValidMessage), url, certEnds2.toString());
            } else if (errorCode == 3) {
                detailMessage = String.format(getResources().getString(R.string.sslUntrustedMessage), url);
            } else {
                detailMessage = "";
            }
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                builder.setMessage(detailMessage + " " + baseErrorMessage + "\n\n" + question).setTitle(title).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.proceed();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } catch (WindowManager.BadTokenException bte) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            resend.sendToTarget();
            super.onFormResubmission(view, dontResend, resend);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onPageFinished(WebView view, String url) {
            String devidedUrl;
            String devidedSearchQuery;
            super.onPageFinished(view, url);
            lastFinishedUrl = url;
            if (!TextUtils.isEmpty(lastErrorMessage)) {
                try {
                    devidedUrl = getTopPrivateDomain(url);
                    devidedSearchQuery = getTopPrivateDomain(lastErrorMessage);
                } catch (Exception e) {
                    devidedSearchQuery = lastErrorMessage;
                    devidedUrl = url;
                }
                if (webView != null && !TextUtils.isEmpty(devidedUrl) && !TextUtils.isEmpty(devidedSearchQuery) && !devidedUrl.equals(devidedSearchQuery) && lastStartedUrl.equals(url)) {
                    view.stopLoading();
                    showPopupRedirectDialog(url, lastErrorMessage);
                }
            }
            currentWebpageUrl = url;
            if (!(view == null || view.getTitle() == null || view.getTitle().length() <= 0 || view.getTitle().toLowerCase().equals("youtube"))) {
                pageTitle = view.getTitle();
            }
            if (TextUtils.isEmpty(pageTitle)) {
                pageTitle = "Web Page";
            }
            pageLoading = false;
            updateMenuState(false);
            flushCookies();
            if (!drmPopupShown && currentWebpageUrl != null) {
                boolean isNetflix = currentWebpageUrl.toLowerCase().contains("//www.netflix");
                boolean isAmazon = currentWebpageUrl.toLowerCase().contains("//www.amazon");
                boolean isPrime = currentWebpageUrl.toLowerCase().contains("amazon-video") || currentWebpageUrl.toLowerCase().contains("gp/video") || currentWebpageUrl.toLowerCase().contains("url-prime-video");
                if (isNetflix || (isAmazon && isPrime)) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                        builder.setCancelable(true);
                        builder.setTitle(MainActivity.appContext.getString(R.string.browser_drm_popup_title));
                        builder.setMessage(MainActivity.appContext.getString(R.string.browser_drm_popup_msg));
                        builder.setPositiveButton(MainActivity.appContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                drmPopupShown = false;
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                drmPopupShown = false;
                            }
                        });
                        builder.create().show();
                        drmPopupShown = true;
                    } catch (WindowManager.BadTokenException bte) {
                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                    }
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            String devidedSearchQuery;
            String devidedUrl;
            super.onPageStarted(view, url, favicon);

            if (crashlytics == null) {
                crashlytics = FirebaseCrashlytics.getInstance();
            }
            crashlytics.setCustomKey("last_website_before_crash", url != null ? url.substring(0, Math.min(url.length(), 99)) : "unknown");
            lastStartedUrl = url;
            if (pageStartedRecently) {
                try {
                    devidedUrl = getTopPrivateDomain(currentWebpageUrl);
                    devidedSearchQuery = getTopPrivateDomain(url);
                } catch (Exception e) {
                    devidedUrl = currentWebpageUrl;
                    devidedSearchQuery = url;
                }
                if (!TextUtils.isEmpty(devidedUrl) && !TextUtils.isEmpty(devidedSearchQuery) && !devidedUrl.equals(devidedSearchQuery) && !devidedUrl.equals("about:blank") && !devidedSearchQuery.equals("2kit.de") && !devidedSearchQuery.equals("video-tv-cast.com")) {
                    view.stopLoading();
                    showPopupRedirectDialog(currentWebpageUrl, url);
                }
            }
            pageStartedRecently = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.pageStartedRecently = false;
                }
            }, 250L);
            try {
                if (!url.contains(AdBlocker.extractHost(lastVisitedUrl))) {
                    adShown = false;
                }
            } catch (MalformedURLException e2) {
            }
            if (!url.contains("/tv-cast") || !url.contains("/index.html")) {
                homeButtonLayout.setVisibility(View.VISIBLE);
            } else {
                homeButtonLayout.setVisibility(View.GONE);
            }
            lastVisitedUrl = url;
            prefsEditor.putString("homepageUrlLastVisited", lastVisitedUrl);
            prefsEditor.commit();
            pageLoading = true;
            updateMenuState(true);
            urlField.setText(url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse custom;
            try {
                if (url.toLowerCase().startsWith("http") && sdkVersion < Build.VERSION_CODES.LOLLIPOP && (custom = interceptRequest(url, null, view, null)) != null) {
                    return custom;
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            try {
                if (url.toLowerCase().startsWith("http")) {
                    return interceptRequest(url, request.getRequestHeaders(), view, request);
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.O)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                ((ViewGroup) findViewById(R.id.webViewPlaceholder)).removeView(webView);
                destroyWebView();
            }
            initWebView(true);
            Snackbar snackbar = Snackbar.make(snackbarAnchor, getResources().getString(R.string.browser_crash_snackbar_msg), Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setDuration(7000).addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                }

                @Override
                public void onShown(Snackbar transientBottomBar) {
                }
            }).setAction(getResources().getString(R.string.browser_crash_snackbar_btn), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(Color.parseColor("#000000"));
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setMaxLines(3);
            snackbar.show();
            return true;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                final EditText usernameField = new EditText(MainActivity.appContext);
                final EditText passwordField = new EditText(MainActivity.appContext);
                LinearLayout layout = new LinearLayout(MainActivity.appContext);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(usernameField);
                layout.addView(passwordField);
                usernameField.setHint(getResources().getString(R.string.browser_http_auth_username));
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordField.setTransformationMethod(new PasswordTransformationMethod());
                passwordField.setHint(getResources().getString(R.string.browser_http_auth_password));
                builder.setTitle(getResources().getString(R.string.browser_http_auth_signin));
                builder.setView(layout);
                builder.setCancelable(true).setPositiveButton(getResources().getString(R.string.browser_http_auth_signin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String username = usernameField.getText().toString();
                        String password = passwordField.getText().toString();
                        handler.proceed(username.trim(), password.trim());
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                    }
                });
                builder.create().show();
            } catch (WindowManager.BadTokenException bte) {
                Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            showSslErrorDialog(view, handler, error, error.getPrimaryError());
        }
    }

    // Called by page script as window.HtmlViewer
    public class JsBridge {
        private Context context;
        public JsBridge(Context context) { this.context = context; }

        @JavascriptInterface
        public void iframes(String[] iframe) {
            if (iframe != null && iframe.length > 0) {
                List<String> iframes = new ArrayList<>(Arrays.asList(iframe));
                for (String frameUrl : iframes) {
                    // A URL is kept only if it matches none of the excluded hosts or markers, is
                    // not the page's own URL, and contains at least one player-like fragment. All
                    // checks are case-sensitive substring tests, and "/film.php?idFilm=" counts
                    // only without "download".
                    if (!frameUrl.contains("youtube.com") &&
                            !frameUrl.contains("disqus") &&
                            !frameUrl.contains("dailymotion.com/embed") &&
                            !frameUrl.contains("dailymotion.com/player") &&
                            !frameUrl.contains("about:blank") &&
                            !frameUrl.contains("data:text/html") &&
                            !frameUrl.contains("/recaptcha/") &&
                            !frameUrl.equals(currentWebpageUrl) &&
                            (frameUrl.contains("/embed")
                                    || frameUrl.contains("/video/")
                                    || frameUrl.contains("/videoembed/")
                                    || frameUrl.contains("/stream/")
                                    || frameUrl.contains("/player/")
                                    || frameUrl.contains("/player.php")
                                    || frameUrl.contains("/services/viewer")
                                    || frameUrl.contains("media.mtvnservices.com")
                                    || frameUrl.contains("autoplay")
                                    || (frameUrl.contains("/film.php?idFilm=") && !frameUrl.contains("download"))
                                    || frameUrl.contains("/watch/")
                                    || frameUrl.contains("dood.so"))) {
                        if (iframeUrls == null) iframeUrls = new ArrayList<>();
                        // Duplicates are dropped, so the list holds each candidate once, in
                        // first-seen order.
                        if (!iframeUrls.contains(frameUrl)) iframeUrls.add(frameUrl);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (iframeUrls != null && iframeUrls.size() > 0 && iframePopupLayout != null) {
                                    // The bar stays hidden on 2kit.de pages even when candidates
                                    // exist.
                                    if (!currentWebpageUrl.contains("2kit.de/"))
                                        iframePopupLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    }
                }
            }
        }

        @JavascriptInterface
        public void mediaSrc(String url) {
            // Blob and empty URLs are ignored. With ad blocking on, URLs the blocker matches are
            // dropped too.
            if (!url.startsWith("blob:") && !url.equals("")) {
                if (adBlockEnabled) {
                    if (!adBlocker.isBlocked(url))
                        handleVideoUrl(url, "", false);
                } else {
                    handleVideoUrl(url, "", false);
                }
            }
        }

        @JavascriptInterface
        public void videos(String[] videoUrls, String pageUrl, String pageOrigin) {
            if (videoUrls != null && videoUrls.length > 0) {
                for (String url : videoUrls) {
                    if (!url.startsWith("blob:")) {
                        // A true result means the format was already handled as unsupported, so
                        // the URL is skipped.
                        if (handleUnsupportedFormat(url, "", false))
                            continue;

                        // On YouTube, only watch?v= pages yield videos. Every URL is skipped on
                        // any other YouTube page.
                        if (currentWebpageUrl != null && currentWebpageUrl.toLowerCase().contains("youtube.com") && !currentWebpageUrl.contains("watch?v="))
                            continue;

                        // One UI-thread post per URL, so each found video is handled separately.
                        runOnUiThread(() -> {
                            MediaItem item = new MediaItem(url);
                            // Page URL (Referer) and origin are applied only together, and only
                            // when the page URL starts with "http".
                            if (!TextUtils.isEmpty(pageUrl) && pageUrl.startsWith("http")) {
                                item.setReferer(pageUrl);
                                item.setWebsiteOrigin(pageOrigin);
                            }
                            handleMediaFound(item, false);
                        });
                    }
                }
            }
        }
    }
}
