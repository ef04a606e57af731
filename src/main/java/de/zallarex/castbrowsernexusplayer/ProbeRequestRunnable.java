/*
 * Makes one blocking request for a URL on the probe thread and judges from the response whether it
 * is media or a web page. Media, or any 403 reply, goes to the activity's media handler with
 * Referer and Origin copied from the probe's headers. An HTML or XHTML reply, or any exception,
 * instead loads the URL as a page when updateTitle is set. Both the success path and the catch
 * quit the probe thread's looper, which lets that thread finish.
 */
package de.zallarex.castbrowsernexusplayer;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

class ProbeRequestRunnable implements Runnable {
    final ProbeThread thread;

    ProbeRequestRunnable(ProbeThread probeThread) {
        this.thread = probeThread;
    }

    public void run() {
        String contentType = "";
        Request.Builder builder = new Request.Builder();
        Response response = null;
        try {
            builder.url(this.thread.url).header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8").header("Connection", "keep-alive").header("User-Agent", MainActivity.userAgent);
            int sdkVersion = this.thread.activity.sdkVersion;
            // The probed URL's own cookies are attached only below API 19 or from API 21 on.
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP || sdkVersion < Build.VERSION_CODES.KITKAT) {
                String cookie = CookieManager.getInstance().getCookie(this.thread.url);
                if (!TextUtils.isEmpty(cookie)) {
                    builder.addHeader("Cookie", cookie);
                }
            }
            // Caller headers are added after the cookie. A null map, and entries with an empty key
            // or value, are skipped. addHeader appends, so a name already set above is sent twice
            // rather than replaced.
            if (!(this.thread.headers == null || this.thread.headers.entrySet() == null)) {
                for (Map.Entry<String, String> entry : this.thread.headers.entrySet()) {
                    if (!(entry == null || TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue()))) {
                        builder.addHeader(entry.getKey(), entry.getValue());
                    }
                }
            }
            builder.build();
            Request request = builder.build();
            response = MainActivity.redirectingHttpClient.newCall(request).execute();
            if (response != null) {
                // A missing Content-Type reads as an empty string, which counts as non-HTML below.
                String responseContentType = response.header("Content-Type", "").toLowerCase();
                response.body().close();
                // Quitting the looper ends ProbeThread once this runnable returns, while the rest
                // of this method still runs.
                this.thread.handler.getLooper().quit();
                if (responseContentType != null) {
                    contentType = responseContentType;
                }
                HashMap<String, String> mediaHeaders = new HashMap<>();
                if (this.thread.headers != null) {
                    mediaHeaders.put("Referer", this.thread.headers.get("Referer"));
                    mediaHeaders.put("Origin", this.thread.headers.get("Origin"));
                }
                // The MediaItem gets the header in its original case, or null if absent, while the
                // checks below use the lowercased copy.
                MediaItem mediaItem = new MediaItem(this.thread.url, response.headers().get("Content-Type"), mediaHeaders);
                // A 403 is reported as media whatever its content type.
                if (response.code() == 403) {
                    this.thread.activity.handleMediaFound(mediaItem, this.thread.updateTitle);
                } else if (!contentType.contains("text/html") && !contentType.contains("application/xhtml+xml")) {
                    // An excluded MIME type stops here: nothing is reported, and no page is
                    // loaded.
                    if (!this.thread.activity.isExcludedMimeType(contentType)) {
                        this.thread.activity.handleMediaFound(mediaItem, this.thread.updateTitle);
                        // Only the first Authorization header seen on a media request is stored; a
                        // non-empty stored value is never replaced.
                        if (TextUtils.isEmpty(this.thread.activity.authorization) && request != null && !TextUtils.isEmpty(request.header("Authorization"))) {
                            this.thread.activity.authorization = request.header("Authorization");
                        }
                    }
                } else if (this.thread.updateTitle) {
                    this.thread.activity.runOnUiThread(new SetTitleRunnable(this));
                }
            }
        } catch (Exception unused) {
            if (this.thread.updateTitle) {
                this.thread.activity.runOnUiThread(new SetTitleOnErrorRunnable(this));
            }
            if (response != null) {
                response.body().close();
            }
            this.thread.handler.getLooper().quit();
        }
    }
}
