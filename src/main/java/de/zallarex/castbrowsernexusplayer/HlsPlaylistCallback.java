/*
 * Receives the response for an HLS master playlist from OkHttp and turns its stream-info lines
 * into the activity's list of variants. On failure or an error status it falls back, on the UI
 * thread, to casting the playlist URL itself. On success it reads the whole body into lines and
 * builds a variant from each line containing BANDWIDTH. The line after it is resolved into an
 * absolute URL against the playlist URL. The list is then sorted by ascending bandwidth, and the
 * UI thread is asked to show the options. The activity's hlsVariants field is replaced on each
 * successful response and read later by ShowVariantsRunnable.
 */
package de.zallarex.castbrowsernexusplayer;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class HlsPlaylistCallback implements Callback {
    final MainActivity activity;
    final String url;

    HlsPlaylistCallback(MainActivity mainActivity, String url) {
        this.activity = mainActivity;
        this.url = url;
    }

    public void onFailure(Call call, IOException iOException) {
        this.activity.runOnUiThread(new FailureDismissRunnable(this));
    }

    public void onResponse(Call call, Response response) throws IOException {
        // Any status from 400 up skips parsing entirely, and the body is closed after the fallback
        // is queued.
        if (response.code() >= 400) {
            this.activity.runOnUiThread(new ErrorDismissRunnable(this));
            response.body().close();
            return;
        }
        // A new list replaces any earlier one before parsing starts.
        this.activity.hlsVariants = new ArrayList();
        ArrayList<String> lines = new ArrayList<>();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
        while (true) {
            String line = bufferedReader.readLine();
            if (line != null) {
                lines.add(line);
            } else {
                break;
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains("BANDWIDTH")) {
                MainActivity.StreamVariant streamVariant = this.activity.new StreamVariant();
                // The [:,] prefix means only a BANDWIDTH attribute matches, so AVERAGE-BANDWIDTH=
                // is not captured. A line without the #EXT-X-STREAM-INF tag gets no bandwidth and
                // no URL.
                Matcher bandwidthMatcher = Pattern.compile("#EXT-X-STREAM-INF.*[:,]BANDWIDTH=([0-9]+)").matcher(lines.get(i));
                if (bandwidthMatcher.find()) {
                    streamVariant.bandwidth = bandwidthMatcher.group(1);
                    // The URI must be on the very next line. At the end of the list, or on an
                    // empty line, the variant keeps no URL and is dropped below.
                    if (i + 1 < lines.size()) {
                        String variantUrl = lines.get(i + 1);
                        if (!TextUtils.isEmpty(variantUrl)) {
                            try {
                                Uri variantUri = Uri.parse(variantUrl);
                                URI uri = new URI(this.url);
                                String path = uri.getPath();
                                // Resolve the variant URI against the playlist URL
                                if (variantUrl.startsWith("//")) {
                                    variantUrl = uri.getScheme() + "://" + variantUrl.replaceFirst("^/*", "");
                                } else if (variantUri.isRelative()) {
                                    if (variantUrl.startsWith("/")) {
                                        variantUrl = uri.getScheme() + "://" + uri.getAuthority() + "/" + variantUrl.replaceFirst("^/*", "");
                                    } else if (variantUrl.startsWith("../")) {
                                        // For path /a/b/master.m3u8 and
                                        // "../low/v.m3u8", substring is /a/b, giving
                                        // /a/low/v.m3u8. Only one "../" level is removed.
                                        String substring = path.substring(0, path.lastIndexOf('/'));
                                        variantUrl = uri.getScheme() + "://" + uri.getAuthority() + substring.substring(0, substring.lastIndexOf('/') + 1) + variantUrl.substring(3);
                                    } else {
                                        if (variantUrl.startsWith("./")) {
                                            variantUrl = uri.getScheme() + "://" + uri.getAuthority() + "/" + path.substring(1, path.lastIndexOf('/') + 1) + variantUrl.substring(2);
                                        } else {
                                            // Bare relative names are appended to the playlist's
                                            // directory, for example "low.m3u8" with
                                            // /a/b/master.m3u8 gives /a/b/low.m3u8.
                                            variantUrl = uri.getScheme() + "://" + uri.getAuthority() + "/" + path.substring(1, path.lastIndexOf('/') + 1) + variantUrl;
                                        }
                                    }
                                }
                                streamVariant.url = variantUrl;
                            } catch (Exception e) {
                                Log.d("MainActivity", "Uri could not be parsed: " + e.toString());
                                streamVariant.url = variantUrl;
                            }
                        }
                    }
                }
                Matcher resolutionMatcher = Pattern.compile("#EXT-X-STREAM-INF.*RESOLUTION=([0-9]+x[0-9]+)").matcher(lines.get(i));
                // Resolution defaults to an empty string when the tag carries none.
                streamVariant.resolution = "";
                if (resolutionMatcher.find()) {
                    streamVariant.resolution = resolutionMatcher.group(1);
                }
                // Variants without a URL are skipped, and contains() uses StreamVariant's equality
                // to keep out repeats.
                if (!TextUtils.isEmpty(streamVariant.getUrl()) && !this.activity.hlsVariants.contains(streamVariant)) {
                    this.activity.hlsVariants.add(streamVariant);
                }
            }
        }
        if (this.activity.hlsVariants != null && this.activity.hlsVariants.size() > 0) {
            Collections.sort(this.activity.hlsVariants, new BandwidthComparator(this));
        }
        // The options are queued even when no variant was found, and the body is closed only after
        // that.
        this.activity.runOnUiThread(new ShowVariantsRunnable(this));
        response.body().close();
    }
}
