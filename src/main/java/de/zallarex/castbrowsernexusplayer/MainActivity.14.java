package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;
import java.lang.reflect.Field;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements PlayerManager.PlayerCallback {

    RelativeLayout toolbarLayout;
    RelativeLayout mainLayout;
    RelativeLayout bottomPanel;
    RelativeLayout bottomLayout;

    String embeddedPlayerUrl;

    public static Context appContext;
    public int sdkVersion;
    private boolean customViewShowing = false;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private FrameLayout fullscreenContainer;
    private VideoView videoView;
    boolean pendingFlag;

    private boolean castPending = false;

    private CastManager.CastController adManager;

    private LocalWebServer webServer;
    private boolean isFirstStart = true;
    private int loadCounter = 0;

    // Adblocker
    int adDetectionState = 0;
    private View snackbarAnchor;
    public String adSource;
    boolean adSnackbarShown = false;
    boolean snackbarShowing = false;

    /** Chrome client of the WebView, handles fullscreen (custom view) video */
    class FullscreenChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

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
                            Class VideoSurfaceViewClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
                            Field VideoSurfaceViewField = VideoSurfaceViewClass.getDeclaredField("this$0");
                            VideoSurfaceViewField.setAccessible(true);
                            Object videoWrapper = VideoSurfaceViewField.get(
                                    ((FrameLayout) view).getFocusedChild()
                            );
                            Class VideoSurfaceTexture = VideoSurfaceViewField.getType();

                            Field VideoSurfaceTextureField = VideoSurfaceTexture.getSuperclass().getDeclaredField("mUri");
                            VideoSurfaceTextureField.setAccessible(true);
                            Uri uri = (Uri) VideoSurfaceTextureField.get(videoWrapper);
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

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            return false;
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
                        Snackbar.LENGTH_LONG).A(Color.WHITE).s(7000)
                        .B(new Snackbar.Callback() {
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
                View snackbarView = snackbar.l();
                snackbarView.setBackgroundColor(Color.RED);
                TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(3);
                snackbar.u();
                // This is set only after the snackbar has been shown, so if building it throws, a
                // later call can still try again.
                adSnackbarShown = true;
            }
        }
    }
}
