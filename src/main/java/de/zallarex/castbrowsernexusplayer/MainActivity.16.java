package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import okhttp3.Headers;
import okhttp3.Response;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity
        implements player.PlayerCallback {
    public static Context appContext;
    public static boolean globalFlag;
    static String userAgent;
    public static EditText urlField;
    RelativeLayout toolbarLayout;
    private View snackbarAnchor;
    RelativeLayout mainLayout;
    public WebView webView;
    private String homeUrl;
    private ArrayList<de.zallarex.castbrowsernexusplayer.MediaItem> mediaItems;
    public int sdkVersion;
    private String lastQuality;
    private RelativeLayout homeButtonLayout;
    private boolean adShown;
    private SharedPreferences.Editor prefsEditor;
    String currentUrl2;
    String pageTitle;
    private FirebaseCrashlytics crashlytics;
    private FrameLayout fullscreenContainer;
    private boolean sessionActive;
    private EmbeddedHttpServer httpServer;
    private GoogleApiClient apiClient;
    private boolean playbarEnabled;
    private cast.CastController adManager;
    private boolean castPending;
    RelativeLayout bottomPanel;
    RelativeLayout contentLayout;
    private boolean firstLoad = true;
    private int retryCount = 0;
    private boolean destroyed = false;
    private boolean drmPopupShown;
    boolean fullscreenActive;
    boolean pageLoading;
    final Handler handler;
    private String lastErrorMessage;
    private String lastSearchQuery;
    private boolean adWatched;


    // Browser client: page lifecycle, redirect checks, SSL/auth dialogs and request interception.
    class AdblockWebViewClient extends WebViewClient {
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
            currentUrl2 = url;
            if (!MainActivity.urlField.hasFocus()) {
                MainActivity.urlField.setText(currentUrl2);
            }
            if (!url.contains("vimeo.com")) {
                return;
            }
            if (lastQuality == null || !url.equals(lastQuality)) {
                resetPlaybackState();
                vimeo.VimeoClient.getInstance().fetchVideo(url, null, new vimeo.VimeoCallback() {
                    @Override
                    public void onSuccess(vimeo.VimeoResponse vimeoResponse) {
                        if (mediaItems != null) {
                            for (Object stream : vimeoResponse.getStreams().values()) {
                                if (stream != null) {
                                    String str2 = stream.toString();
                                    if (!TextUtils.isEmpty(str2) && !mediaItems.contains(str2)) {
                                        de.zallarex.castbrowsernexusplayer.MediaItem mediaItem = new de.zallarex.castbrowsernexusplayer.MediaItem(str2);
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
        @TargetApi(19)
        public void onPageFinished(WebView view, String url) {
            String devidedUrl;
            String devidedSearchQuery;
            super.onPageFinished(view, url);
            lastQuality = url;
            if (!TextUtils.isEmpty(lastErrorMessage)) {
                try {
                    devidedUrl = extractRegistrableDomain(url);
                    devidedSearchQuery = extractRegistrableDomain(lastErrorMessage);
                } catch (Exception e) {
                    devidedSearchQuery = lastErrorMessage;
                    devidedUrl = url;
                }
                if (webView != null && !TextUtils.isEmpty(devidedUrl) && !TextUtils.isEmpty(devidedSearchQuery) && !devidedUrl.equals(devidedSearchQuery) && lastSearchQuery.equals(url)) {
                    view.stopLoading();
                    showPopupRedirectDialog(url, lastErrorMessage);
                }
            }
            currentUrl2 = url;
            if (!(view == null || view.getTitle() == null || view.getTitle().length() <= 0 || view.getTitle().toLowerCase().equals("youtube"))) {
                pageTitle = view.getTitle();
            }
            if (TextUtils.isEmpty(pageTitle)) {
                pageTitle = "Web Page";
            }
            pageLoading = false;
            updateMenuState(false);
            flushCookies();
            if (!drmPopupShown && currentUrl2 != null) {
                boolean isNetflix = currentUrl2.toLowerCase().contains("//www.netflix");
                boolean isAmazon = currentUrl2.toLowerCase().contains("//www.amazon");
                boolean isPrime = currentUrl2.toLowerCase().contains("amazon-video") || currentUrl2.toLowerCase().contains("gp/video") || currentUrl2.toLowerCase().contains("url-prime-video");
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
        @TargetApi(19)
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            String devidedSearchQuery;
            String devidedUrl;
            super.onPageStarted(view, url, favicon);

            if (crashlytics == null) {
                crashlytics = FirebaseCrashlytics.getInstance();
            }
            crashlytics.setCustomKey("last_website_before_crash", url != null ? url.substring(0, Math.min(url.length(), 99)) : "unknown");
            lastSearchQuery = url;
            if (adWatched) {
                try {
                    devidedUrl = extractRegistrableDomain(currentUrl2);
                    devidedSearchQuery = extractRegistrableDomain(url);
                } catch (Exception e) {
                    devidedUrl = currentUrl2;
                    devidedSearchQuery = url;
                }
                if (!TextUtils.isEmpty(devidedUrl) && !TextUtils.isEmpty(devidedSearchQuery) && !devidedUrl.equals(devidedSearchQuery) && !devidedUrl.equals("about:blank") && !devidedSearchQuery.equals("2kit.de") && !devidedSearchQuery.equals("video-tv-cast.com")) {
                    view.stopLoading();
                    showPopupRedirectDialog(currentUrl2, url);
                }
            }
            adWatched = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.adWatched = false;
                }
            }, 250L);
            try {
                if (!url.contains(UrlHelper.getHost(homeUrl))) {
                    adShown = false;
                }
            } catch (MalformedURLException e2) {
            }
            if (!url.contains("/tv-cast") || !url.contains("/index.html")) {
                homeButtonLayout.setVisibility(View.VISIBLE);
            } else {
                homeButtonLayout.setVisibility(View.GONE);
            }
            homeUrl = url;
            prefsEditor.putString("homepageUrlLastVisited", homeUrl);
            prefsEditor.commit();
            pageLoading = true;
            updateMenuState(true);
            urlField.setText(url);
        }

        @Override
        @TargetApi(11)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse custom;
            try {
                if (url.toLowerCase().startsWith("http") && sdkVersion < 21 && (custom = interceptRequest(url, null, view, null)) != null) {
                    return custom;
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            int version = sdkVersion;
        }

        @Override
        @TargetApi(26)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                ((ViewGroup) findViewById(R.id.webViewPlaceholder)).removeView(webView);
                destroyWebView();
            }
            initWebView(true);
            Snackbar snackbar = Snackbar.make(snackbarAnchor, getResources().getString(R.string.browser_crash_snackbar_msg), 0).A(-1).setDuration(7000).B(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                }

                @Override
                public void onShown(Snackbar transientBottomBar) {
                }
            }).setAction(getResources().getString(R.string.browser_crash_snackbar_btn), new View.OnClickListener() {
                @Override
                public void onClick(View v2) {
                }
            });
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(Color.parseColor("#000000"));
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(-1);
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
                layout.setOrientation(1);
                layout.addView(usernameField);
                layout.addView(passwordField);
                usernameField.setHint(getResources().getString(R.string.browser_http_auth_username));
                passwordField.setInputType(128);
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
}
