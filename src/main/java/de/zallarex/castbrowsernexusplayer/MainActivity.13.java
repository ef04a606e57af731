package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements billing.PurchaseUpdateListener {

    public static Context appContext;
    public static boolean castConnected;
    public static EditText urlField;
    static String userAgent;
    // User agent set on the popup view for Google pages
    private static String desktopUserAgent;
    public boolean settingsRequested;
    public int sdkVersion;
    public FirebaseAnalytics analytics;
    public de.zallarex.castbrowsernexusplayer.AdBlocker adBlocker;
    public boolean adSkipPremium;
    public WebView popupWebView;
    String pageTitle;
    String currentUrl2;
    TextView castHintText;
    boolean sessionFlag;
    public String adSource;
    boolean adSnackbarShown;
    boolean snackbarShowing;
    private ArrayList<String> blockedUrls2;
    /**
     * Toggle ad blocking
     */
    private boolean adBlockEnabled;
    private boolean adBlockChecked;
    /**
     * Layout decorations
     */
    private ProgressBar progressBar;
    private FrameLayout fullscreenContainer;
    private View snackbarAnchor;
    private TextView durationText;
    private cast.CastController adManager;
    private boolean castPending;
    private FirebaseCrashlytics crashlytics;
    private EmbeddedHttpServer httpServer;
    private int retryCount = 0;
    private boolean destroyed = false;
    RelativeLayout mainLayout;
    RelativeLayout toolbarLayout;
    RelativeLayout bottomLayout;
    public WebView webView;
    private String homeUrl;

    private ArrayList<de.zallarex.castbrowsernexusplayer.MediaItem> blockRules;
    private boolean loading;

    /**
     * Quality variant of a stream
     */
    public class StreamVariant {

        String label, bitrate, url;

        public String getBitrate() {
            return bitrate;
        }

        public String formatLabel() {
            try {
                float rate = Float.parseFloat(bitrate) / 1000.0f / 1000.0f;
                if (!TextUtils.isEmpty(label)) {
                    return String.format("%1s (%2.1f Mbps)", label, rate);
                } else {
                    return String.format("%1.1f Mbps", rate);
                }
            } catch (Exception ex) {
                return "Unknown Quality";
            }

        }

        public String getUrl2() {
            return url;
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null)
                return false;
            if (this.formatLabel().equals(((StreamVariant)obj).formatLabel())) return true;
            return false;
        }
    }

    /**
     * Chrome client of the browser web views
     */
    class FullscreenChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        /**
         * Creates a new web view for a window opened by a page.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            popupWebView = new WebView(appContext);
            String databasePath2 = appContext.getDir("database", MODE_PRIVATE).getPath();
            WebSettings webSettings2 = popupWebView.getSettings();
            webSettings2.setJavaScriptEnabled(true);
            webSettings2.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings2.setSupportMultipleWindows(false);
            webSettings2.setAllowFileAccess(true);
            // Enable local storage and databases
            webSettings2.setDomStorageEnabled(true);
            webSettings2.setDatabaseEnabled(true);
            webSettings2.setDatabasePath(databasePath2);
            // Save credentials
            webSettings2.setSaveFormData(true);
            webSettings2.setSavePassword(true);
            // allow zooming
            webSettings2.setBuiltInZoomControls(true);
            // Load view with same width as screen and all contents
            webSettings2.setLoadWithOverviewMode(true);
            webSettings2.setUseWideViewPort(true);

            webSettings2.setRenderPriority(WebSettings.RenderPriority.HIGH);
            try {
                CookieSyncManager.createInstance(appContext);
                CookieManager cookieManager2 = CookieManager.getInstance();
                if (sdkVersion >= 12) {
                    CookieManager.setAcceptFileSchemeCookies(true);
                }
                if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager2.setAcceptThirdPartyCookies(webView, true);
                }
                cookieManager2.setAcceptCookie(true);
                cookieManager2.removeExpiredCookie();
            } catch (Exception ex) {
            }
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings2.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            webSettings2.setCacheMode(WebSettings.LOAD_DEFAULT);
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings2.setMediaPlaybackRequiresUserGesture(false);
            }
            if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                webSettings2.setDisplayZoomControls(false);
                webSettings2.setAllowContentAccess(true);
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
                        // Hard-coded whitelist for known URLs
                        //
                        if (!url.toLowerCase().contains("facebook.com/") && !url.toLowerCase().contains("google.com/") &&
                                !url.toLowerCase().contains("twitter.com/")) {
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
                                            Snackbar snack = Snackbar.y(snackbarAnchor, getResources().getString(de.zallarex.castbrowsernexusplayer.R.string.browser_adblocker_snackbar_message_link_clicked_popup_blocker), 0);
                                            snack.A(Color.WHITE)
                                                    .s(5 * 1000)
                                                    .B(new Snackbar.Callback() {
                                                @Override
                                                public void a(Snackbar snackbar, int event) {
                                                    snackbarShowing = false;
                                                }

                                                @Override
                                                public void b(Snackbar snackbar) {
                                                }
                                            });
                                            View sbView = snack.l();
                                            sbView.setBackgroundColor(Color.parseColor("#00beff"));
                                            TextView textView = sbView.findViewById(R.id.snackbar_text);
                                            textView.setTextColor(Color.WHITE);
                                            textView.setMaxLines(3);
                                            snack.u();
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
                                        String host2 = AdBlocker.extractHost(url);
                                        String currentUrlHost = AdBlocker.extractHost(currentUrl2);
                                        isCurrentHost = host2 != null && host2.equals(currentUrlHost);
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
                                                        analytics.a("adblocker_popup_unknown", bundle);
                                                    }

                                                } catch (MalformedURLException ex) {
                                                } catch (UnknownHostException ex) {
                                                }
                                                return null;
                                            }
                                        };
                                        try {
                                            task.execute(new String[]{url}).get();
                                        } catch (InterruptedException ex) {
                                            ex.printStackTrace();
                                        } catch (ExecutionException ex) {
                                            ex.printStackTrace();
                                        }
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
                                                    adSkipPremium = true;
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
                    int sdk = sdkVersion;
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
        public void onCompletion(MediaPlayer mediaPlayer) {

        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress < 100 && progressBar.getVisibility() == android.view.View.GONE) {

                progressBar.setVisibility(android.view.View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
            if (newProgress == 100) {
                progressBar.setVisibility(android.view.View.GONE);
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
                    showAdblockerDialog(message, "alert");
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
                    showAdblockerDialog(message, "message");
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
                    showAdblockerDialog(message, "confirmation");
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
                    showAdblockerDialog(message, "prompt");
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
            if (currentUrl2 != null && currentUrl2.toLowerCase().contains("youtube.com") &&
                    title != null && title.length() > 0 && !title.toLowerCase().equals("youtube") && !title.toLowerCase().equals("- youtube")) {
                if (!title.equals(pageTitle)) {
                    resetPlaybackState();
                    // Force cast hint
                    if (blockRules.size() > 0) {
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
    }

}
