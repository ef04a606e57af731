package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements playback.PlayerCallback {

    String currentUrl2;
    private FirebaseCrashlytics crashlytics;
    public AdBlocker adBlocker;
    public boolean settingsRequested = false;
    private boolean adBlockEnabled;
    private RelativeLayout bottomBar;
    private ArrayList<String> iframeUrls;
    private FrameLayout contentFrame;
    private boolean flagActive;
    private boolean firstRun = true;
    private int counter = 0;
    private RelativeLayout playerControlsLayout;
    private SeekBar seekBar;

    // Bridge-Klasse für JavaScript
    public class JsBridge {
        private Context context;
        public JsBridge(Context context) { this.context = context; }

        @JavascriptInterface
        public void iframes(String[] iframe) {
            if (iframe != null && iframe.length > 0) {
                List<String> iframes = new ArrayList<>(Arrays.asList(iframe));
                for (String frameMedia : iframes) {
                    // A URL is kept only if it matches none of the excluded hosts or markers, is
                    // not the page's own URL, and contains at least one player-like fragment. All
                    // checks are case-sensitive substring tests, and "/film.php?idFilm=" counts
                    // only without "download".
                    if (!frameMedia.contains("youtube.com") &&
                            !frameMedia.contains("disqus") &&
                            !frameMedia.contains("dailymotion.com/embed") &&
                            !frameMedia.contains("dailymotion.com/player") &&
                            !frameMedia.contains("about:blank") &&
                            !frameMedia.contains("data:text/html") &&
                            !frameMedia.contains("/recaptcha/") &&
                            !frameMedia.equals(currentUrl2) &&
                            (frameMedia.contains("/embed")
                                    || frameMedia.contains("/video/")
                                    || frameMedia.contains("/videoembed/")
                                    || frameMedia.contains("/stream/")
                                    || frameMedia.contains("/player/")
                                    || frameMedia.contains("/player.php")
                                    || frameMedia.contains("/services/viewer")
                                    || frameMedia.contains("media.mtvnservices.com")
                                    || frameMedia.contains("autoplay")
                                    || (frameMedia.contains("/film.php?idFilm=") && !frameMedia.contains("download"))
                                    || frameMedia.contains("/watch/")
                                    || frameMedia.contains("dood.so"))) {
                        if (iframeUrls == null) iframeUrls = new ArrayList<>();
                        // Duplicates are dropped, so the list holds each candidate once, in
                        // first-seen order.
                        if (!iframeUrls.contains(frameMedia)) iframeUrls.add(frameMedia);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (iframeUrls != null && iframeUrls.size() > 0 && bottomBar != null) {
                                    // The bar stays hidden on 2kit.de pages even when candidates
                                    // exist.
                                    if (!currentUrl2.contains("2kit.de/"))
                                        bottomBar.setVisibility(View.VISIBLE);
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
        public void videos(String[] videoUrls, String userAgent, String referer) {
            if (videoUrls != null && videoUrls.length > 0) {
                List<String> urls = new ArrayList<>(Arrays.asList(videoUrls));
                for (String url : videoUrls) {
                    if (!url.startsWith("blob:")) {
                        // A true result means the format was already handled as unsupported, so
                        // the URL is skipped.
                        if (handleUnsupportedFormat(url, "", false))
                            continue;

                        // On YouTube, only watch?v= pages yield videos. Every URL is skipped on
                        // any other YouTube page.
                        if (currentUrl2 != null && currentUrl2.toLowerCase().contains("youtube.com") && !currentUrl2.contains("watch?v="))
                            continue;

                        final String finalUrl = url; // Finale Referenz für den Thread
                        // One UI-thread post per URL, so each found video is handled separately.
                        runOnUiThread(() -> {
                            MediaItem item = new MediaItem(finalUrl);
                            // User agent and referer are applied only together, and only when the
                            // user agent starts with "http".
                            if (!TextUtils.isEmpty(userAgent) && userAgent.startsWith("http")) {
                                item.setUserAgent(userAgent);
                                item.setReferer(referer);
                            }
                            handleMediaFound(item, false);
                        });
                    }
                }
            }
        }
    }

    class PeriodicTask extends AsyncTask<String, String, String> {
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

        boolean running = false;
        @Override
        protected String doInBackground(String... strings) {
            // Each cycle publishes "start", waits 5 seconds, then publishes "stop". An interrupt
            // is swallowed and only cuts the current wait short.
            while (running) {
                publishProgress("start");
                try { Thread.sleep(5000); } // 5 Sekunden
                catch (InterruptedException ignored) { }
                publishProgress("stop");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            super.onProgressUpdate(strings);
            if (strings[0].equalsIgnoreCase("start")) {
            } else if (strings[0].equalsIgnoreCase("stop")) {
            }
        }
    }
}
