package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async2.AsyncServer;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@SuppressLint({"JavascriptInterface"})
public class MainActivity extends AppCompatActivity implements f1.h_2 {
    public static MainActivity instance = null;
    public static boolean pendingBackgroundStart = false;
    public static boolean castSessionActive = false;
    public static Context appContext = null;
    public static EditText urlField;
    public static class AppLifecycleListener implements LifecycleObserver {
        @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
        public void onAppForegrounded() {
            if(instance != null) {
                castSessionActive = false;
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
                    instance.currentUrl2 != null &&
                    instance.currentUrl2.contains("/tv-cast") &&
                    instance.currentUrl2.contains("/index.html")
                    && urlField != null &&
                    !instance.currentUrl2.equals(instance.buildHomepageUrl())) {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        urlField.setText(instance.buildHomepageUrl());
                        instance.loadUrlFromInput(false, false, false);
                    }
                });
            }

            p1.c_2.g(appContext).o(true);
        }

        @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
        public void onAppBackgrounded() {
            // app moved to background
        }

        @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
            // app moved to background
            if(instance != null) {
                castSessionActive = true;
            }
        }
    }

    // Cast
    public boolean settingsRequested = false;
    private int listenPort = 0;
    private boolean connectionDialogShown = false;
    private FrameLayout fullscreenContainer;
    private m1.a_2 adManager;
    private static Uri localVideoUri = null;
    private String castDeviceId = null;
    private CastDevice castDevice;
    private EmbeddedHttpServer httpServer;
    private AsyncServer asyncServer;
    private boolean castPending = false;
    private boolean sessionActive = false;
    private  Cast.Listener castListener;
    // end Cast



    public void startLocalServer() {

        // Local Videos Cast: start Web Server
        if(!castPending && asyncServer == null && adManager == null) {
            try {
                asyncServer = new AsyncServer();
                adManager = new m1.a_2();
            }
            catch(Exception e) {
                this.castPending = false;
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

            if(adManager != null) {
                try {
                    // Serves the selected local video on the "/video" path.
                    adManager.c("/video", new m1.g_2() {
                        @Override
                        public void a(m1.b_2 request, final m1.d_2 response) {
                            response.i("video/*");
                            try {
                                response.d(appContext.getContentResolver().openInputStream(localVideoUri), getVideoFileSize(localVideoUri));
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

                    adManager.j(new k1.a_2() {
                        @Override
                        public void c(Exception e) {
                            if(e != null) {
                                castPending = false;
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
                    listenPort = adManager.e(asyncServer, listenPort).a();
                    this.castPending = true;
                }
                catch(Exception e) {
                    this.castPending = false;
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

    private OkHttpClient httpClient3 = null;
    private SharedPreferences prefs;
    Button button;
    String currentUrl2;
    private FirebaseCrashlytics crashlytics;
    private boolean loading;
    private boolean actionPending;
    private TextView textView;
    private View.OnClickListener clickListener;

    private boolean adShown2 = false;
    private boolean firstLoad = true;
    private int retryCount = 0;
    private String baseUrl = "";
    private ArrayList<MediaItem> blockRules;
    String authorization = "";
    boolean backgroundPlaying = false;
    boolean castPending2=false;
    private boolean isPaused = false;


    public void startProxyServer() {
        if(!loading) {
            if (httpServer == null) httpServer = new EmbeddedHttpServer();
            if (httpClient3 == null) {
                OkHttpClient.Builder httpClient2 = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .cache(null);
                httpClient2.followRedirects(true);
                httpClient2.followSslRedirects(true);
                httpClient3 = httpClient2.build();
            }

            try {
                httpServer.start();
                retryCount = httpServer.getListeningPort();
            } catch (IOException e) {
                // the proxy stays unstarted
            }
            loading = true;
        }
    }
    public class StreamVariant {
        String bitrate;
        String url, label;

        public String getBitrate() {
            return bitrate;
        }
        public String formatLabel() {
            try {
                float bit = Float.parseFloat(bitrate);
                if (!TextUtils.isEmpty(label)) {
                    return String.format("%1s (%2.1f Mbps)", label, (bit / 1000 / 1000));
                } else {
                    return String.format("%1.1f Mbps", (bit / 1000 / 1000));
                }
            } catch (Exception e) {
                return "Unknown Quality";
            }
        }
        public String getUrl2() {
            return url;
        }
        @Override
        public boolean equals(Object other) {
            if (other == null) return false;
            if (formatLabel().equals(((StreamVariant) other).formatLabel()))
                return true;
            else
                return false;
        }
    }

    private class EmbeddedHttpServer extends NanoHTTPD {
        public EmbeddedHttpServer() {
            super(retryCount);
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
            if (!TextUtils.isEmpty(session.e())) {
                String q = session.e();
            }
            String urlStr = url.toString();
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
            for (int i = 0; i < blockRules.size(); i++) {
                Uri base = Uri.parse(urlStr);
                Uri rule = Uri.parse(blockRules.get(i).getUrl());
                if (base.getHost().equals(rule.getHost())) {
                    if (!TextUtils.isEmpty(blockRules.get(i).getReferer())) {
                        builder.addHeader("Referer", blockRules.get(i).getReferer());
                        hasRefer = true;
                    }
                    if (!TextUtils.isEmpty(blockRules.get(i).getOrigin())) {
                        builder.addHeader("Origin", blockRules.get(i).getOrigin());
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
                httpResponse = httpClient3.newCall(httpRequest).execute();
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
                        videoResponse = newFixedLengthResponse(responseCode, httpResponse.body().contentType().toString(), httpResponse.body().string());
                    } else if (mime.toLowerCase().equals("video/mp4")) {
                        totalSize = httpResponse.body().contentLength();
                        videoResponse = newFixedLengthResponse(responseCode, httpResponse.body().contentType().toString(), httpResponse.body().byteStream(), totalSize);
                    } else if (mime.toLowerCase().contains("text/html") || mime.toLowerCase().contains("mpegurl")) {
                        totalSize = httpResponse.body().contentLength();
                        byte[] response = httpResponse.body().bytes();
                        String body = new String(response);
                        if (body.contains("http://") || body.contains("https://")) {
                            try {
                                // rewrite absolute links so they go through this proxy
                                body = body.replace("http://", "http://" + p1.c_2.g(appContext).e() + ":" + retryCount + "/dlnaproxy/");
                                body = body.replace("https://", "http://" + p1.c_2.g(appContext).e() + ":" + retryCount + "/dlnaproxys/");
                            } catch (Exception ignored) {
                            }
                            videoResponse = newFixedLengthResponse(responseCode, httpResponse.body().contentType().toString(), body);
                        } else {
                            totalSize = httpResponse.body().contentLength();
                            videoResponse = newFixedLengthResponse(responseCode, httpResponse.body().contentType().toString(), new ByteArrayInputStream(response), totalSize);
                        }
                    } else {
                        totalSize = httpResponse.body().contentLength();
                        videoResponse = newFixedLengthResponse(responseCode, httpResponse.body().contentType().toString(), httpResponse.body().byteStream(), totalSize);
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
            if(connectionDialogShown) {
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
}
