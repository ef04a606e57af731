package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import billing.PurchaseUpdateListener;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.zallarex.castbrowsernexusplayer.bookmarkModel.Bookmark;
import de.zallarex.castbrowsernexusplayer.iab.IapManager;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import app.license.NetworkStatus;

/**
 * Main browser screen. It loads pages in a WebView, picks media URLs and M3U playlists out of
 * them, and hooks cast callbacks and billing state into the activity lifecycle. The
 * JavascriptInterface lint is suppressed for the whole class.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements PurchaseUpdateListener {

    public static Context appContext;
    /**
     * Set false on every onResume and true on every onStop. It is static, so it is read without an
     * instance.
     */
    public static boolean castSessionActive;
    public static EditText mUrlField;
    RelativeLayout castBarLayout;
    private View anchorView;
    RelativeLayout bottomBarLayout;
    public boolean backEnabled;
    public boolean seekbarTracking;
    public WebView webView;
    /**
     * Epoch milliseconds. While it is null, onResume always takes the full setup path.
     */
    private Long lastPauseTime;
    private String homepageSavedUrl;
    private String lastLoadedUrl;
    String embeddedPlayerUrl;
    private boolean webViewPaused;
    private String parserUrl;
    private boolean desktopMode;
    private boolean mCastReady;
    private boolean mAdBlockEnabled;
    public int mSdkVersion;
    public boolean mAdBlockerAI;
    public FirebaseAnalytics mAnalytics;
    private boolean mediaLoaded;
    TextView castHintText;
    private OkHttpClient mHttpClient;
    private TextView castActionAltView;
    private Menu optionsMenu;
    String movieUrlDisplayed;
    private SharedPreferences mPrefs;
    String movieUrlToPlay;
    private boolean autoCastEnabled;
    private SharedPreferences.Editor mPrefsEditor;
    String currentUrl2;
    private int mLaunchCount;
    private View.OnClickListener castActionClickListener;
    private boolean ratingReminderActive;
    boolean premiumPurchased;
    public boolean settingsRequested;
    private FrameLayout videoFrame;
    private boolean castConnected;
    private k0.n_2 castContext;
    private k0.m_2 castCallbackHandler;
    private k0.n_2.b_2 castMediaCallback;
    private CastDevice castDevice;
    private boolean playbarEnabled;
    private EmbeddedHttpServer httpServer;
    private boolean sessionActive;
    private int playbarInterval;
    private IapManager iapManager;
    private ImageButton playPauseButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private m1.a_2 adManager;
    public boolean castPending;
    private boolean castStarted;
    private MenuItem castMenuItem;
    private TextView infoTime;
    private String activeUrl;
    RelativeLayout topBarLayout;
    RelativeLayout urlBarLayout;
    /**
     * Starts true, is cleared in onResume and is set again in onStop.
     */
    private boolean firstLoad = true;
    private int retryCount = 0;
    private boolean urlLoaded = false;
    private boolean pageFinished = false;
    private OkHttpClient defaultClient = null;
    private String lastSent = "";
    boolean backgroundPlaying = false;
    private int adsLoadCount = 0;
    boolean mProVersionDialogShowing;
    public String adSource;
    boolean pageLoading;
    boolean snackBarActive;
    private boolean mAdBlockerDialogShowing;
    private RelativeLayout controlsLayout;
    final Handler handler;
    private boolean proxyPending;
    private String castUserAgent;

    /**
     * Runs on every return to the foreground. TV devices are sent to TvActivity or shown the
     * unsupported dialog, so none of the setup below runs there. On other devices the servers,
     * WebView, billing, cast callbacks and pref-driven settings are rebuilt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "onResume()");
        castSessionActive = false;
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
                mSdkVersion = Build.VERSION.SDK_INT;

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
                NetworkStatus.getInstance(appContext).showWebViewMissingDialog(appContext, mSdkVersion);

                //Analytics is enabled unless the user opted out
                if (!mPrefs.contains("analyticsEnabled")) {
                    // This write is not committed here. It is persisted by the next commit() on
                    // the same editor.
                    mPrefsEditor.putBoolean("analyticsEnabled", true);
                }
                boolean trackFiring = mPrefs.getBoolean("analyticsEnabled", true);
                mAnalytics = FirebaseAnalytics.getInstance(appContext);
                mAnalytics.setAnalyticsCollectionEnabled(trackFiring);
                startLocalServer();
                castPending = false;
                startProxyServer();
                settingsRequested = false;
                initWebView();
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

                // The same castMediaCallback is passed to p(...) in onStop.
                castContext.b(castCallbackHandler, castMediaCallback, 4);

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
                if (!mPrefs.contains("ratingRemindLater")) {
                    // This commit also writes any analyticsEnabled default put above.
                    mPrefsEditor.putBoolean("ratingRemindLater", true);
                    mPrefsEditor.commit();
                }

                //Create 3 default bookmarks of video sites on first app start
                if (mPrefs.getBoolean("firstAppStart", true)) {
                    // The flag is committed before the bookmarks are added. A failure while saving
                    // them can therefore never add the defaults twice on a later start.
                    mPrefsEditor.putBoolean("firstAppStart", false);
                    mPrefsEditor.commit();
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

                if (!mPrefs.getBoolean("showIntroDone", false)) {
                    restoreMainLayout();
                }

                // Purchase state is loaded before the premium and purchase checks that follow.
                loadPurchaseState();

                //Reload the homepage for premium users if an outdated tv-cast page is shown
                if (premiumPurchased && !TextUtils.isEmpty(currentUrl2) && currentUrl2.contains("/tv-cast") && currentUrl2.contains("/index.html") && !currentUrl2.equals(buildHomepageUrl())) {
                    // Example: a saved page containing "/tv-cast" and "/index.html" that differs
                    // from buildHomepageUrl() is replaced by the homepage. An exact match is left
                    // as it is.
                    mUrlField.setText(buildHomepageUrl());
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
                                    if (mAnalytics != null) {
                                        mAnalytics.a("dns_adblocker", null);
                                    }
                                    if (!mAdBlockerDialogShowing) {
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
                                                                    mAdBlockerDialogShowing = false;
                                                                    adSource = "popup_external_adblocker_detected";
                                                                    resetIapState();
                                                                }
                                                            }
                                                    );
                                                    alertAdBlockerDialog_Builder.setNegativeButton(appContext.getString(R.string.browser_adblocker_detect_btn_exit),
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                    mAdBlockerDialogShowing = false;
                                                                    finish();
                                                                }
                                                            }
                                                    );
                                                    alertAdBlockerDialog_Builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            mAdBlockerDialogShowing = false;
                                                        }
                                                    });
                                                    final AlertDialog alertDialogAdBlocker = alertAdBlockerDialog_Builder.create();
                                                    alertDialogAdBlocker.show();
                                                    mAdBlockerDialogShowing = true;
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
                mLaunchCount = mPrefs.getInt("usesCount", 0);
                //Check remindLater boolean on start
                ratingReminderActive = mPrefs.getBoolean("ratingRemindLater", true);
                homepageSavedUrl = mPrefs.getString("homepageSavedUrl", buildHomepageUrl());
                autoCastEnabled = mPrefs.getBoolean("autoconnectEnabled", true);
                /* playbar settings */
                playbarEnabled = mPrefs.getBoolean("playbarEnabled", false);
                // The pref holds an index, not an interval: 0→10, 1→20, 2→30. The read default of
                // 20 is not an index and falls into default, which also gives 20.
                int playbarIntervalSetting = mPrefs.getInt("playbarInterval", 20);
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
                if (playbarEnabled && isMediaPlaying() && !backEnabled) {
                    // The flag is set before scheduling, so a later resume while it is true does
                    // not start a second loop. onStop clears it, which ends the loop at its next
                    // tick.
                    backEnabled = true;
                    final Runnable runRepeat = new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (backEnabled) {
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
                    castActionAltView.setOnClickListener(null);
                } else {
                    controlsLayout.setVisibility(View.GONE);
                    castHintText.setVisibility(View.VISIBLE);
                    castActionAltView.setOnClickListener(castActionClickListener);
                }
                //Devices below SDK 11 always use the ad blocker
                if (mSdkVersion < 11) {
                    mAdBlockEnabled = true;
                    mAdBlockerAI = true;
                } else {
                    mAdBlockEnabled = mPrefs.getBoolean("adBlockerEnabled", false);
                    mAdBlockerAI = mPrefs.getBoolean("adBlockerAIEnabled", false);
                }

                if (webView != null) {
                    // onResume is called by reflection. If it cannot be found or invoked, the
                    // current page is reloaded instead.
                    try {
                        WebView.class.getMethod("onResume").invoke(webView);
                    } catch (Exception no_such_method) {
                        Log.e("MainActivity", "Webview onResume() not found");
                        webView.loadUrl(currentUrl2);
                    }
                }

                desktopMode = mPrefs.getBoolean("useragentEnabled", false);
                // mCastReady is true only while the explanation dialog opened from the snackbar
                // action is up. That keeps the snackbar from being offered again over it.
                if (!mCastReady && desktopMode == true) {
                    Snackbar snackBar = Snackbar.make(anchorView, getResources().getString(R.string.desktop_mode_check_snackbar_message), Snackbar.LENGTH_LONG)
                            .A(Color.WHITE)
                            .s(3000)
                            .B(new Snackbar.Callback() {
                                @Override
                                public void onShown(Snackbar snackbar) {
                                }

                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    snackBarActive = false;
                                }
                            })
                            .setAction(getResources().getString(R.string.desktop_mode_check_snackbar_action_button), new View.OnClickListener() {
                                public void onClick(View view) {
                                    mCastReady = true;
                                    try {
                                        AlertDialog.Builder alertCastReadyDialog = new AlertDialog.Builder(appContext);
                                        alertCastReadyDialog.setCancelable(true);
                                        alertCastReadyDialog.setTitle(appContext.getString(R.string.desktop_mode_check_title));
                                        alertCastReadyDialog.setMessage(appContext.getString(R.string.desktop_mode_check_msg));

                                        alertCastReadyDialog.setPositiveButton(appContext.getString(R.string.desktop_mode_check_btn),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        mCastReady = false;
                                                        castPending = true;
                                                        settingsRequested = true;
                                                        Intent settingsIntent = new Intent(appContext, SettingsActivity.class);
                                                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                        settingsIntent.putExtra("defaultHomepageUrl", buildHomepageUrl());
                                                        appContext.startActivity(settingsIntent);
                                                    }
                                                }
                                        );
                                        alertCastReadyDialog.setNegativeButton(appContext.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        mCastReady = false;
                                                    }
                                                }
                                        );
                                        alertCastReadyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                mCastReady = false;
                                            }
                                        });
                                        final AlertDialog alertCastReady = alertCastReadyDialog.create();
                                        alertCastReady.show();
                                    } catch (WindowManager.BadTokenException e) {
                                        Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
                                    }
                                }
                            });
                    View sbView = snackBar.l();
                    sbView.setBackgroundColor(Color.parseColor("#000000"));
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    textView.setMaxLines(3);
                    snackBar.u();
                }

                // This is a one-shot flag. History is cleared once, then the flag is reset, so
                // later resumes leave history alone.
                if (mPrefs.getBoolean("browserClearHistoryFlag", false)) {
                    if (webView != null) {
                        webView.clearHistory();
                    }
                    mPrefsEditor.putBoolean("browserClearHistoryFlag", false);
                    mPrefsEditor.commit();
                }
                // upgradedState is written in onStop from hasAnyPlaybackFlag(). The reconnect runs
                // only when the stored value is false and a cast device is still held.
                if (castDevice != null && !mPrefs.getBoolean("upgradedState", false)) {
                    if (hasAnyPlaybackFlag()) {
                        connectToCastDevice();
                    }
                }
            }
        } else {
            if (webView != null) {
                try {
                    WebView.class.getMethod("onResume").invoke(webView);
                } catch (Exception no_such_method) {
                    webView.loadUrl(currentUrl2);
                }
            }
        }
    }

    /**
     * The keys differ from the field names; for example activeUrl goes under "movie_playing" and
     * backEnabled under "update_playbar_flag". Whatever reads the bundle back must use these exact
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
        savedState.putString("current_webpage_url", currentUrl2);
        savedState.putBoolean("playbar_enabled", playbarEnabled);
        savedState.putBoolean("is_livestream", sessionActive);
        savedState.putInt("playbar_interval", playbarInterval);
        savedState.putBoolean("update_playbar_flag", backEnabled);
        savedState.putBoolean("seekbar_is_tracking", seekbarTracking);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("MainActivity", "onStart()");
    }

    /**
     * castSessionActive and firstLoad are set before the TV check, so they change on every device.
     * super.onStop() runs last, after the prefs are committed.
     */
    @Override
    protected void onStop() {
        Log.d("MainActivity", "onStop()");
        castSessionActive = true;
        firstLoad = true;

        if (((UiModeManager) getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION || appContext.getPackageManager().hasSystemFeature("com.google.android.tv")) {
            //TvUnsupported or Tv Activity
        } else {
            // Services are kept while backgroundPlaying is true, so playback can go on after the
            // activity stops.
            if (!backgroundPlaying) {
                releaseServices();
            }
            castContext.p(castMediaCallback);
            backEnabled = false;
            // This is persisted for the upgradedState check in the next onResume.
            if (hasAnyPlaybackFlag()) {
                mPrefsEditor.putBoolean("upgradedState", true);
            } else {
                mPrefsEditor.putBoolean("upgradedState", false);
            }
            mPrefsEditor.commit();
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
            mHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {

                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                    if (response != null) {
                        if (response.body() != null) {
                            boolean abortPlaylist = false, contentLengthLargeFile = false, contentRangeLargeFile = false;
                            String contentRangePlaylist = "";
                            //Check if content size is too large (> 1M)
                            if (response.body().contentLength() > 1_000_000L) {
                                contentLengthLargeFile = true;
                            }
                            //Without a content length, check the total size in the Content-Range header;
                            //an unknown total ("/*") or one above 1M counts as too large
                            if (contentLengthLargeFile == false && response.body().contentLength() == -1) {
                                contentRangePlaylist = response.header("Content-Range", "").toLowerCase();
                                if (!TextUtils.isEmpty(contentRangePlaylist) && contentRangePlaylist.contains("/*") || (contentRangePlaylist.contains("/") && Long.parseLong(contentRangePlaylist.substring(contentRangePlaylist.indexOf("/") + 1)) > 1_000_000)) {
                                    contentRangeLargeFile = true;
                                }
                            }
                            if (contentLengthLargeFile || contentRangeLargeFile) {
                                abortPlaylist = true;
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
                                    Map<String, String> cookieUriMap = new HashMap<>();
                                    Headers headers = request.headers();
                                    for (int m = 0; m < headers.size(); m++) {
                                        // When a header name repeats, the later value overwrites
                                        // the earlier one in the map.
                                        cookieUriMap.put(headers.name(m), headers.value(m));
                                    }
                                    //Pass the original request headers along with the playlist
                                    MediaItem mediaItem = new MediaItem(request.url().toString(), headers.get("Content-Type"), cookieUriMap);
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
    public void showQualityOptions(String movieUrlToPlayTemp, ArrayList<StreamVariant> variantItems) {
        QualityPickerDialog qualityDialog = new QualityPickerDialog(MainActivity.this, variantItems, movieUrlToPlayTemp);
        this.runOnUiThread(qualityDialog);
    }

    /**
     * One selectable stream quality. bitrate is a numeric string in bits per second, and label is
     * an optional name.
     */
    public class StreamVariant {
        String url;
        String label;
        String bitrate;

        public String getBitrate() {
            return bitrate;
        }

        /**
         * Example: bitrate "2500000" gives 2500000 / 1000 / 1000 = 2.5, so "720p (2.5 Mbps)", or
         * "2.5 Mbps" without a label. A null or non-numeric bitrate gives "Unknown Quality".
         */
        public String formatLabel() {
            try {
                float bandwidth = Float.parseFloat(bitrate) / 1000;
                bandwidth = bandwidth / 1000;
                if (!TextUtils.isEmpty(label)) {
                    return String.format("%1s (%2.1f Mbps)", label, bandwidth);
                } else {
                    return String.format("%1.1f Mbps", bandwidth);
                }
            } catch (Exception e) {
                return "Unknown Quality";
            }
        }

        public String getUrl2() {
            return url;
        }

        @Override
        public boolean equals(Object i) {
            if (i == null) return false;
            if (formatLabel().equals(((StreamVariant) i).formatLabel())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns true when the URL was handled or is internal. Returns false for empty and data: URLs
     * and for URLs not recognised as media, even when a playlist probe was started.
     */
    public boolean handleMediaUrl(String url, String cookies, boolean videoServer, Map<String, String> urlReferer, Request.Builder referer) {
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
        if (isMediaUrl(url, cookies)) {
            //Broadly detected media url
            new ProbeThread(MainActivity.this, url, urlReferer, videoServer).start();
            return true;
        } else if (referer != null)
        {
            //Probe the url for an HLS playlist
            fetchPlaylist(referer.build());
        }
        return false;
    }
}
