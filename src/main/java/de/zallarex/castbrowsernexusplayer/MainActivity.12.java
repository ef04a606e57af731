package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async2.AsyncServer;
import java.util.ArrayList;

/**
 * The main browser screen. It tracks casting state, a receiver media session, fullscreen web
 * video, and ad-blocker prompts.
 */
@SuppressLint("JavascriptInterface")
public class MainActivity
        extends AppCompatActivity
        implements f1.h_2 {

    /**
     * Dialogs and intents are built on this static context, and hideCustomView casts it to
     * Activity, so it must hold an Activity whenever fullscreen video can be closed.
     */
    public static Context appContext;
    private static Uri localVideoUri;
    public boolean backEnabled;
    private String storedText;
    private String storedExtraText;
    /* package */ String embeddedPlayerUrl;
    private ArrayList<MediaItem> blockRules;
    private boolean stateFlag;
    private boolean extraStateFlag;
    /* package */ ProgressBar castProgress;
    public AdBlocker adBlocker;
    /* package */ TextView castHintText;
    private TextView castActionAltView;
    private LinearLayout bottomLayout2;
    /* package */ String movieUrlDisplayed;
    private LinearLayout castLayout;
    /* package */ String movieUrlToPlay;
    private boolean autoCastEnabled;
    /* package */ String currentUrl2;
    private ImageButton castButton;
    /* package */ String pageTitle;
    private View.OnClickListener castControlListener;
    /* package */ View.OnClickListener castClickListener;
    private View.OnClickListener altClickListener;
    private VideoView videoView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FirebaseCrashlytics crashlytics;
    private FrameLayout customViewContainer;
    public boolean settingsRequested;
    private FrameLayout fullscreenContainer;
    private k0.n_2 castContext;
    private CastDevice castDevice;
    private boolean playbarEnabled;
    private GoogleApiClient apiClient;
    private boolean sessionActive;
    private boolean castReady2;
    private ImageButton playButton;
    private boolean isCastDeviceSelected;
    private ImageButton pauseButton;
    private AsyncServer asyncServer;
    private String castSessionId;
    /* package */ MediaStatus mediaStatus;
    public boolean adSkipPremium;
    private RemoteMediaPlayer remotePlayer;
    private TextView currentTimeText;
    private TextView durationText;
    private String activeUrl;
    private View.OnClickListener playClickListener;
    private String castMediaUrl;
    private boolean initialFlag = true;
    private int counter = 0;
    private boolean isPaused = false;
    private boolean adRequested = false;
    private boolean pendingFlag = false;
    /* package */ boolean backgroundPlaying = false;
    private boolean connectionDialogShown;
    /* package */ boolean pendingRequest;
    public String adSource;
    private boolean customViewShowing;
    private ArrayList<String> blockedUrls2;
    private RelativeLayout controlsLayout;
    private SeekBar seekBar;
    /**
     * This handler runs the one-second cast progress loop.
     */
    final Handler handler;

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
                bottomLayout2.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                castLayout.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                castActionAltView.setOnClickListener(altClickListener);
                return;
            }
            try {
                // This flag is set by onConnectionSuspended. A connect that follows a suspension
                // is a reconnect: the receiver is not launched again, and the session is reset
                // only when the hint says the receiver app stopped running.
                if (isCastDeviceSelected) {
                    isCastDeviceSelected = false;
                    if (connectionHint != null && connectionHint.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
                        resetCastSession(true);
                    }
                } else {
                    // The receiver app id depends on hasAnyPlaybackFlag.
                    String pkg = hasAnyPlaybackFlag() ? getString(R.string.app_id) : getString(R.string.app_id_watermark);
                    Cast.CastApi.launchApplication(apiClient, pkg, false).setResultCallback(new ResultCallback<Cast.ApplicationConnectionResult>() {
                        @Override
                        public void onResult(Cast.ApplicationConnectionResult result) {
                            // The ad request flag is cleared on every launch result, whether or
                            // not it succeeded.
                            adRequested = false;
                            Status status = result.getStatus();
                            if (status.isSuccess()) {
                                result.getApplicationMetadata();
                                castSessionId = result.getSessionId();
                                result.getApplicationStatus();
                                result.getWasLaunched();
                                castReady2 = true;
                                castLayout.setVisibility(View.GONE);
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
                                        // sessionActive is recomputed on every update and means a
                                        // live stream. It stays false when there is no media info.
                                        sessionActive = false;
                                        if (remotePlayer != null && mediaStatus != null && mediaStatus.getMediaInfo() != null) {
                                            // Streams without a known duration are shown as live
                                            if (mediaStatus.getMediaInfo().getStreamDuration() == -1L || mediaStatus.getMediaInfo().getStreamDuration() <= -1L || Double.isInfinite(mediaStatus.getMediaInfo().getStreamDuration())) {
                                                sessionActive = true;
                                            }
                                            // The title is read only when metadata exists.
                                            if (mediaStatus.getMediaInfo().getMetadata() != null) {
                                                mediaStatus.getMediaInfo().getMetadata();
                                                castMediaUrl = mediaStatus.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE);
                                            }
                                        }
                                        if (isMediaActive() && activeUrl != null) {
                                            if (playbarEnabled) {
                                                castActionAltView.setOnClickListener(null);
                                                if (sessionActive) {
                                                    seekBar.setEnabled(false);
                                                    currentTimeText.setText("Live");
                                                    durationText.setText("");
                                                } else {
                                                    seekBar.setEnabled(true);
                                                }
                                                // backEnabled keeps a second status update from
                                                // starting a parallel refresh loop. The first tick
                                                // fires one second after this post.
                                                if (backEnabled == false) {
                                                    backEnabled = true;
                                                    // Refreshes the cast progress every second while enabled
                                                    final Runnable runnable = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (backEnabled) {
                                                                        updateCastProgress();
                                                                        // Here "this" is the inner Runnable, so after the
                                                                        // first tick the loop re-posts itself directly every
                                                                        // 1000 ms without the runOnUiThread hop. It stops at
                                                                        // the first tick after backEnabled turns false.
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
                                            // more than one block rule exists.
                                            if (!activeUrl.equals("") && (activeUrl.equals(movieUrlDisplayed) || blockRules != null && blockRules.size() > 1)) {
                                                if (backgroundPlaying) {
                                                    // Local background playback takes its title from the
                                                    // static video URI rather than the page.
                                                    castHintText.setText(getVideoTitle(MainActivity.localVideoUri));
                                                } else if (currentUrl2 != null && (currentUrl2.toLowerCase().contains("youtube.com") || currentUrl2.toLowerCase().contains("vendor.example/player"))) {
                                                    castHintText.setText(pageTitle);
                                                } else if (embeddedPlayerUrl != null && embeddedPlayerUrl.contains("googlevideo.com")) {
                                                    castHintText.setText("Embedded Video");
                                                } else {
                                                    castHintText.setText(movieUrlDisplayed);
                                                }
                                                castProgress.setVisibility(View.GONE);
                                                castHintText.setOnClickListener(castControlListener);
                                                castButton.setOnClickListener(castControlListener);
                                                if (isMediaPlaying()) {
                                                    bottomLayout2.setVisibility(View.GONE);
                                                    castButton.setVisibility(View.VISIBLE);
                                                    // setBackground exists from API 16; older releases
                                                    // use the deprecated setBackgroundDrawable.
                                                    if (Build.VERSION.SDK_INT >= 16) {
                                                        castButton.setBackground(getResources().getDrawable(R.drawable.ic_av_pause_circle_outline_white_48dp));
                                                    } else {
                                                        castButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_av_pause_circle_outline_white_48dp));
                                                    }
                                                    // The tint must come after setBackground, because it
                                                    // colors whatever drawable is currently the
                                                    // background.
                                                    castButton.getBackground().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
                                                    playButton.setVisibility(View.GONE);
                                                    pauseButton.setVisibility(View.VISIBLE);
                                                } else {
                                                    if (Build.VERSION.SDK_INT >= 16) {
                                                        castButton.setBackground(getResources().getDrawable(R.drawable.ic_av_play_circle_outline_white_48dp));
                                                    } else {
                                                        castButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_av_play_circle_outline_white_48dp));
                                                    }
                                                    castButton.getBackground().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
                                                    playButton.setVisibility(View.VISIBLE);
                                                    pauseButton.setVisibility(View.GONE);
                                                }
                                            }
                                        } else if (!isMediaActive() || activeUrl != null && !activeUrl.equals(movieUrlDisplayed)) {
                                            castActionAltView.setOnClickListener(altClickListener);
                                            if (playbarEnabled) {
                                                controlsLayout.setVisibility(View.GONE);
                                                castHintText.setVisibility(View.VISIBLE);
                                                // Clearing backEnabled ends the one-second refresh
                                                // loop, and a later playing update may start a new
                                                // one.
                                                backEnabled = false;
                                            }
                                            // Without a displayed URL the prompt text and progress
                                            // are left as they were.
                                            if (TextUtils.isEmpty(movieUrlDisplayed) == false) {
                                                if (currentUrl2 != null && (currentUrl2.toLowerCase().contains("youtube.com") || currentUrl2.toLowerCase().contains("vendor.example/player"))) {
                                                    castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + pageTitle);
                                                } else if (embeddedPlayerUrl != null && embeddedPlayerUrl.contains("googlevideo.com")) {
                                                    castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " Embedded Video");
                                                } else {
                                                    castHintText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + embeddedPlayerUrl);
                                                }
                                                castProgress.setVisibility(View.GONE);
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
                bottomLayout2.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                castLayout.setVisibility(View.GONE);
                castHintText.setOnClickListener(castClickListener);
                castActionAltView.setOnClickListener(altClickListener);
            }
        }

        @Override
        public void onConnectionSuspended(int reason) {
            // This marks the next onConnected as a reconnect, so it will not relaunch the receiver
            // app.
            isCastDeviceSelected = true;
            bottomLayout2.setVisibility(View.GONE);
            castHintText.setOnClickListener(castClickListener);
            castLayout.setVisibility(View.GONE);
            castHintText.setOnClickListener(castClickListener);
            castActionAltView.setOnClickListener(altClickListener);
        }
    }

    /**
     * Reacts to route changes. It refreshes the cast-off menu item, auto-selects a route, and
     * connects or resets the session when a route is selected or unselected.
     */
    private class MediaRouteCallback
            extends k0.n_2.b_2 {

        @Override
        public void onRouteAdded(k0.n_2 router, k0.n_2.i_2 route) {
            updateCastOffMenuItem();
            // Auto-cast acts only while no client exists. It needs more than one entry because the
            // entry at index 1 is used.
            if (autoCastEnabled) {
                if (apiClient != null) {
                    return;
                }
                if (router.k().size() > 1) {
                    castContext.r((k0.n_2.i_2) castContext.k().get(1));
                }
            }
        }

        @Override
        public void onRouteChanged(k0.n_2 router, k0.n_2.i_2 route) {
            updateCastOffMenuItem();
        }

        @Override
        public void onRouteRemoved(k0.n_2 router, k0.n_2.i_2 route) {
            updateCastOffMenuItem();
        }

        @Override
        public void onRouteSelected(k0.n_2 router, k0.n_2.i_2 route) {
            // The device comes from the route's bundle. The cast layout is shown and taps on the
            // hint are disabled before connecting, so no second cast starts meanwhile.
            castDevice = CastDevice.getFromBundle(route.i());
            castLayout.setVisibility(View.VISIBLE);
            castHintText.setOnClickListener(null);
            connectCastClient();
        }

        @Override
        public void onRouteUnselected(k0.n_2 router, k0.n_2.i_2 route) {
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
                                    adSkipPremium = true;
                                    settingsRequested = true;
                                    Intent settingsIntent = new Intent(MainActivity.appContext, SettingsActivity.class);
                                    // 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION.
                                    settingsIntent.addFlags(65536);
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
                    if (event.getKeyCode() == 4 && event.getAction() == 1) {
                        FullscreenChromeClient.this.hideCustomView();
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            customViewContainer.setBackgroundResource(R.color.black);
            customViewContainer.addView(view);
            // -1 is MATCH_PARENT in both directions and 17 is Gravity.CENTER, so the video fills
            // the screen and is centred.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
            params.gravity = 17;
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
                // element. Integer.MIN_VALUE then hands volume keys back to the default stream.
                customViewCallback.onCustomViewHidden();
                ((Activity) MainActivity.appContext).setVolumeControlStream(Integer.MIN_VALUE);

                customViewShowing = false;
            }
        }

        public boolean isCustomViewShowing() {
            return customViewShowing;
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
    }

}
