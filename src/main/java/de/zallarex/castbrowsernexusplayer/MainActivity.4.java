package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import player.PlayerCallback;
import app.license.NetworkStatus;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements PlayerCallback {
    public static Context appContext;
    public static MainActivity instance; // currently active instance of MainActivity (if any)
    public static boolean castConnected;
    public static EditText urlField;

    private HorizontalScrollView scrollView;
    public boolean seekbarTracking; // using seekbar to navigate via touch
    public WebView webView;
    private FrameLayout webViewContainer;
    String embeddedPlayerUrl;
    private boolean adBlockChecked;
    private boolean adBlockEnabled;
    private boolean adBlockerAiEnabled;
    private ArrayList<MediaItem> blockRules;
    private boolean playbarEnabled;
    public int sdkVersion;
    public boolean controlsVisible;
    public FirebaseAnalytics analytics;
    private boolean adShown;

    ProgressBar castProgress;
    TextView castHintText;
    private TextView castActionAltView;

    String movieUrlDisplayed;
    String movieUrlToPlay;
    String currentUrl2;
    private ImageButton castButton;
    String pageTitle;

    View.OnClickListener castClickListener;
    private View.OnClickListener altClickListener;

    private FirebaseCrashlytics crashlytics;
    boolean premiumPurchased;
    private FrameLayout fullscreenContainer;
    private boolean isErrorShown;
    private GoogleApiClient apiClient;
    private boolean sessionActive;
    private boolean castReady;

    private ImageButton playButton;
    private ImageButton pauseButton;

    MediaStatus mediaStatus;
    private RemoteMediaPlayer remotePlayer;

    private TextView currentTimeText;
    private TextView durationText;

    private String activeUrl;
    private View.OnClickListener rewindClickListener;

    private boolean adBlockActive = true; // currently active ad blocking in WebViews
    private int loadCounter = 0;
    boolean desktopMode;

    private ReadWriteLock candidatesLock;
    private ReadWriteLock clearLock;

    private boolean customViewShowing;
    boolean castRequested; // prompt for cast request displayed or accepted for current media

    private ReadWriteLock castLock;

    int historyIndex;
    int pageLoadCount;
    boolean pageLoadStarted;
    String currentCastUrl;
    boolean adSnackbarShown;
    boolean snackbarShowing;
    int adDetectionState;
    public ArrayList<String> blockedUrls;
    boolean mediaDetected;
    private ArrayList<String> typedUrls;

    private SeekBar seekBar;
    private boolean firstLoad;
    private boolean adWarningShown;

    /**
     * Called for each media URL detected in the page. It filters out known non-content URLs, keeps
     * the candidate list in blockRules, and updates the cast hint on the UI thread. UI changes are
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

        // currentUrl2 is dereferenced here without a null check, so a page URL must be set before
        // media is reported.
        if (currentUrl2.contains("vimeo.com") && url.contains(".mp4?")) {
            return;
        }

        if (!instance.currentUrl2.contains("/tv-cast") && url.toLowerCase().contains("source=youtube")) {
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

        if(blockRules != null) {
            // castLock is held for the whole candidate check-and-update, and each early return
            // inside releases it first. Every structural change to blockRules is also wrapped in
            // clearLock.
            castLock.writeLock().lock();
            if (!blockRules.contains(mediaItem)) {
                if (containsMpegUrl || url.contains(".m3u8") || url.contains(".ts") || url.contains(".ism") || url.contains(".mp4") || url.contains(".m4v")) {
                    if (!url.contains("vendor.example") && !url.contains("tv-cast.")) {
                        boolean addOff = false;

                        for (int i = 0; i < blockRules.size(); i++) {
                            if (!url.equals(blockRules.get(i).getUrl()) && url.contains(blockRules.get(i).getUrl())) {
                                blockRules.set(i, mediaItem);
                            } else {
                                // The parse is of the new url, not the stored entry; any parse or
                                // substring failure leaves addOff unchanged for this entry.
                                URL parsedStoredUrl = null;

                                try {
                                    parsedStoredUrl = new URL(url);

                                    String filename = parsedStoredUrl.getPath();

                                    // With lastIndexOf left at 0, the prefix is empty and never
                                    // matches, so a plain .mp4 is only compared when an .mpd entry
                                    // is already stored.
                                    int lastIndexOf = 0;

                                    if (containsMpegUrl || url.contains(".m3u8")) {
                                        lastIndexOf = filename.lastIndexOf("/");
                                    }

                                    if (url.contains(".ism")) {
                                        // For a path "/v/x.ism/manifest", ".ism" starts at 2, so
                                        // the prefix is "/v/x.ism" and manifest variants under it
                                        // are treated as the same stream.
                                        lastIndexOf = filename.indexOf(".ism") + 4;
                                    }

                                    if (url.contains(".m4v")) {
                                        lastIndexOf = filename.indexOf(".m4v") + 4;
                                    }

                                    if (url.contains(".mp4")) {
                                        boolean mpd = false;

                                        for (MediaItem item : blockRules) {
                                            if (item.getUrl().contains(".mpd")) {
                                                mpd = true;
                                            }
                                        }

                                        if (mpd) {
                                            lastIndexOf = filename.lastIndexOf("/");
                                        }
                                    }

                                    // When several extensions match, the last assignment wins, so
                                    // an .mp4 check with an .mpd entry present overrides the .ism
                                    // and .m4v results.
                                    String oldWithoutFilename = filename.substring(0, lastIndexOf);

                                    if (!TextUtils.isEmpty(oldWithoutFilename) && blockRules.get(i).getUrl().contains(oldWithoutFilename)) {
                                        addOff = true;
                                    }
                                } catch (Exception e) {
                                    // URL could not be compared, skip this entry
                                }
                            }
                        }

                        // A new URL that shares a directory or manifest prefix with any stored
                        // candidate is dropped, so renditions and segments of one stream are not
                        // listed twice.
                        if (addOff) {
                            castLock.writeLock().unlock();
                            return;
                        }

                        boolean matchCandidate = false;

                        for (MediaItem castCandidate : blockRules) {
                            // A .ts URL that arrives after an .m3u8 playlist is taken as a segment
                            // of that playlist and is not added.
                            if (castCandidate.getUrl().contains(".m3u8") && url.contains(".ts")) {
                                matchCandidate = true;
                            }
                        }

                        if (matchCandidate) {
                            castLock.writeLock().unlock();
                            return;
                        }

                        // On a youtube.com page the list holds only the most recent item.
                        // Elsewhere candidates accumulate.
                        if (currentUrl2 != null && currentUrl2.toLowerCase().contains("youtube.com")) {
                            if(blockRules != null) {
                                clearLock.writeLock().lock();
                                blockRules.clear();
                                blockRules.add(mediaItem);
                                clearLock.writeLock().unlock();
                            }
                        } else {
                            if(blockRules != null) {
                                clearLock.writeLock().lock();
                                blockRules.add(mediaItem);
                                clearLock.writeLock().unlock();
                            }
                        }
                    } else {
                        if (currentUrl2 != null && currentUrl2.toLowerCase().contains("youtube.com")) {
                            if(blockRules != null) {
                                clearLock.writeLock().lock();
                                blockRules.clear();
                                blockRules.add(mediaItem);
                                clearLock.writeLock().unlock();
                            }
                        } else {
                            if(blockRules != null) {
                                clearLock.writeLock().lock();
                                blockRules.add(mediaItem);
                                clearLock.writeLock().unlock();
                            }
                        }
                    }
                } else {
                    if (currentUrl2 != null && currentUrl2.toLowerCase().contains("youtube.com")) {
                        if(blockRules != null) {
                            clearLock.writeLock().lock();
                            blockRules.clear();
                            blockRules.add(mediaItem);
                            clearLock.writeLock().unlock();
                        }
                    } else {
                        if(blockRules != null) {
                            clearLock.writeLock().lock();
                            blockRules.add(mediaItem);
                            clearLock.writeLock().unlock();
                        }
                    }
                }

                // This runs after whichever branch above added the item, so a youtube.com page
                // always ends with exactly one candidate.
                if (currentUrl2 != null && currentUrl2.toLowerCase().contains("youtube.com") && blockRules != null) {
                    clearLock.writeLock().lock();
                    blockRules.clear();
                    blockRules.add(mediaItem);
                    clearLock.writeLock().unlock();
                }
            }

            castLock.writeLock().unlock();

            if (movieUrlToPlay != null && !currentUrl2.toLowerCase().contains("youtube.com")) {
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
            if (blockRules.size() <= 1 || (currentUrl2.toLowerCase().contains("youtube.com")
                    || currentUrl2.toLowerCase().contains("vendor.example/tv-cast"))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        castActionAltView.setVisibility(View.GONE);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        castActionAltView.setVisibility(View.VISIBLE);
                        castActionAltView.setOnClickListener(altClickListener);
                        castActionAltView.setText(getResources().getString(R.string.browser_tap_here_to_cast_multiple));
                        castProgress.setVisibility(View.GONE);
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
                    if ((currentUrl2 != null && currentUrl2.toLowerCase().contains("youtube.com"))
                            || currentUrl2.toLowerCase().contains("vendor.example/tv-cast")) {
                        castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + pageTitle);

                        if (currentUrl2 != null && currentUrl2.toLowerCase().contains("youtube.com")) {
                            castButton.setVisibility(View.GONE);
                        }
                    } else {
                        if (embeddedPlayerUrl != null && embeddedPlayerUrl.contains("googlevideo.com")) {
                            castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " Embedded Video");
                        } else {
                            castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + embeddedPlayerUrl);
                        }
                    }

                    castProgress.setVisibility(View.GONE);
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

        if (premiumPurchased && !TextUtils.isEmpty(currentUrl2)
                && currentUrl2.contains("/tv-cast") && currentUrl2.contains("/index.html")) {
            if (!currentUrl2.equals(buildHomepageUrl())) {
                // Only the field text is replaced. inputUrl was read earlier and is not updated,
                // so this load still uses the typed value.
                if (urlField != null && urlField.getText() != null && urlField.getText().toString() != null && urlField.getText().toString().contains("/tv-cast") && urlField.getText().toString().contains("/index.html")) {
                    urlField.setText(buildHomepageUrl());
                }
            }
        }

        removePopupWebView();

        resetPlaybackState();

        castButton.setVisibility(View.GONE);
        castHintText.setOnClickListener(castClickListener);

        activeUrl = "";

        if (detectSearchUrl) {
            if (inputUrl.contains(".") && !inputUrl.contains(" ")) {
                if (!inputUrl.startsWith("http://") && !inputUrl.startsWith("https://")) {
                    inputUrl = String.format("http://%s", inputUrl);
                }
            } else {
                inputUrl = "http://www.google.com/search?q=" + inputUrl;
            }
        }

        // A typed URL that is itself media is handed to handleMediaUrl and no page is loaded,
        // unless a referer load was asked for.
        if (!useReferer && handleMediaUrl(inputUrl, null, true, null, null)) {
            return;
        }

        if (!TextUtils.isEmpty(inputUrl) && inputUrl.equals(currentUrl2)) {
            if (inputUrl.contains("#")) {
                // webpage already loaded - reset webview on url with anchor
                destroyWebView();
                initWebView(false);
            }
        }

        // Per-page detection state is reset before the load starts, so media found for the
        // previous page is not mixed into the new one.
        currentUrl2 = inputUrl;

        pageLoadCount = 0;
        historyIndex = 0;
        adSnackbarShown = false;
        snackbarShowing = false;
        adDetectionState = 0;

        if (blockedUrls != null) {
            candidatesLock.writeLock().lock();
            blockedUrls.clear();
            candidatesLock.writeLock().unlock();
        }

        currentCastUrl = "";
        pageLoadStarted = true;
        mediaDetected = false;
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
            // currentUrl2 already equals inputUrl here, so the page is sent itself as its Referer.
            extraHeaders.put("Referer", currentUrl2);

            try {
                final URL refererUrl = new URL(currentUrl2);
                final String originUrl = refererUrl.getProtocol() + "://" + refererUrl.getHost();
                extraHeaders.put("Origin", originUrl);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                extraHeaders.put("Origin", currentUrl2);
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
                // While sessionActive is true the time labels are left as they are and the seek
                // bar is held at 0, and seekBar must not be null then.
                if (!sessionActive) {
                    currentTimeText.setText(positionStr);
                    durationText.setText(durationStr);
                }
            }

            if (sessionActive) {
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
        // Media counts as active only with a connected client, castReady set and a known status.
        // Player states 2, 3 and 4 count here.
        if (apiClient != null && castReady && apiClient.isConnected()) {
            if (mediaStatus != null) {
                return mediaStatus.getPlayerState() == 2 || mediaStatus.getPlayerState() == 3 || mediaStatus.getPlayerState() == 4;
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
        // Same preconditions as isMediaActive, but state 3 is excluded, so it can be active
        // without playing.
        if (apiClient != null && castReady && apiClient.isConnected()) {
            if (mediaStatus != null) {
                return mediaStatus.getPlayerState() == 2 || mediaStatus.getPlayerState() == 4;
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
}
