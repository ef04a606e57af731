package de.zallarex.castbrowsernexusplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import player.PlayerCallback;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements PlayerCallback
{
    private ArrayList<MediaItem> blockRules;

    public AdBlocker adBlocker;

    private OkHttpClient httpClient;

    private boolean settingsRequested;

    public int sdkVersion;

    private boolean adShown;

    private int retryCount = 0;

    private boolean sessionActive;

    public boolean loading;

    private String lastUrl;

    private boolean desktopMode;
    static String userAgent;
    private static String desktopUserAgent;
    private static String cloudflareUserAgent;

    private boolean adBlockEnabled;

    private ImageButton pauseButton;
    private ImageButton forwardButton;
    private FrameLayout fullscreenContainer;

    private FirebaseCrashlytics crashlytics;

    public ArrayList<String> blockedUrls;
    boolean adSnackbarShown;
    String currentUrl2;
    int adDetectionState;

    private GoogleApiClient apiClient;

    private boolean firstLoad = true;

    class AdblockWebViewClient extends WebViewClient
    {
        @TargetApi(11)
        private WebResourceResponse interceptRequest(String url, Map<String, String> httpHeaders, final WebView view, WebResourceRequest request) {

            okhttp3.Response _httpResponse = null;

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
                Map<String, String> _httpHeaders = new HashMap<>();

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

                    if(sdkVersion >= 21)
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

                    Request _request = requestBuilder.build();
                    _httpResponse = httpClient.newCall(_request).execute();

                    if (_httpResponse != null) {
                        storeCookies(_httpResponse, url);

                        _mimeType = _httpResponse.header("Content-Type", "");

                        if(_httpResponse.isRedirect()) {
                            String _redirectLocation;

                            if(!TextUtils.isEmpty(_httpResponse.headers().get("location")) && _httpResponse.headers().get("location").startsWith("http")) {
                                _redirectLocation = _httpResponse.headers().get("location");
                            }
                            else {
                                Uri parse = Uri.parse(url);
                                String _host = "";
                                String _scheme = "";

                                if (parse != null) {
                                    _host = parse.getHost();
                                    _scheme = parse.getScheme();
                                }

                                _redirectLocation = _scheme + "://" + _host + _httpResponse.headers().get("location");
                            }

                            boolean _mediaItemFound = false;
                            if (blockRules != null) {
                                String[] _split = _redirectLocation.split("\\?");
                                String _paramRemoved = _split[0];
                                if (_paramRemoved == null) {
                                    _paramRemoved = _redirectLocation;
                                }

                                for (MediaItem mediaItem : blockRules) {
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
                                String trashDump = new StringBuilder("<script>")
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

                                String ddd = _httpResponse.body().string();
                                int injectionPoint = ddd.indexOf("</head>");
                                String _beforeHeadEnd = "";

                                if (injectionPoint != -1) {
                                    _beforeHeadEnd = ddd.substring(0, injectionPoint);
                                    if (_beforeHeadEnd.indexOf("<script") != -1) {
                                        if (ddd.indexOf("<script") != -1) {
                                            String stringToBeReplaced = Pattern.quote("<script");
                                            String replacement = trashDump + "<script";
                                            ddd = ddd.replaceFirst(stringToBeReplaced, replacement);
                                        }
                                    } else {
                                        ddd = ddd.replace("</head>", trashDump + "</head>");
                                    }
                                }
                                else {
                                    if (ddd.indexOf("<script") != -1) {
                                        String stringToBeReplaced = "<script";
                                        String replacement = trashDump + "<script";
                                        ddd = ddd.replaceFirst(stringToBeReplaced, replacement);
                                    }
                                }

                                injectionPoint = ddd.indexOf("<!DOCTYPE html");
                                if(injectionPoint>0) {
                                    ddd = ddd.substring(injectionPoint, ddd.length());
                                }

                                return buildResponse(_httpResponse, ddd.getBytes(StandardCharsets.UTF_8), -1, null);
                            }
                            else {
                                boolean _isMedia = false;

                                if (blockRules != null) {
                                    String[] _split = url.split("\\?");
                                    String _paramRemoved = _split[0];
                                    if (_paramRemoved == null) {
                                        _paramRemoved = url;
                                    }

                                    for(MediaItem mediaItem: blockRules)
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
    }
}
