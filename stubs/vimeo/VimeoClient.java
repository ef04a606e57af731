// Stand-in for a Vimeo stream-extractor library's client (the app's name for
// it): a small working replacement built on OkHttp. fetchVideo() takes the
// numeric video id from a vimeo.com URL, GETs <configBaseUrl>/video/<id>/config
// on OkHttp's background thread and reports the progressive and HLS stream
// URLs of that JSON config, or a failure, on that thread.
package vimeo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VimeoClient {

    /** Where the player config is fetched from; a test may point it at a local server. */
    public static String configBaseUrl = "https://player.vimeo.com";

    private static final Pattern NUMERIC_SEGMENT = Pattern.compile("^[0-9]+$");
    private static VimeoClient instance;

    private final OkHttpClient client = new OkHttpClient();

    private VimeoClient() {
    }

    public static synchronized VimeoClient getInstance() {
        if (instance == null) {
            instance = new VimeoClient();
        }
        return instance;
    }

    public void fetchVideo(String videoUrl, String referrer, final VimeoCallback callback) {
        final String videoId = videoIdOf(videoUrl);
        if (videoId == null) {
            callback.onFailure(new IllegalArgumentException("No Vimeo video id in " + videoUrl));
            return;
        }
        Request.Builder builder;
        try {
            builder = new Request.Builder().url(trimSlash(configBaseUrl) + "/video/" + videoId + "/config");
        } catch (IllegalArgumentException e) {
            callback.onFailure(e);
            return;
        }
        if (referrer != null && referrer.length() > 0) {
            builder.header("Referer", referrer);
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                VimeoResponse result;
                try {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful()) {
                        throw new IOException("Vimeo config request failed: HTTP " + response.code());
                    }
                    if (body == null) {
                        throw new IOException("Vimeo config request returned no body");
                    }
                    result = new VimeoResponse(videoId, parseStreams(body.string()));
                } catch (IOException | JSONException e) {
                    callback.onFailure(e);
                    return;
                } finally {
                    response.close();
                }
                callback.onSuccess(result);
            }
        });
    }

    /** The numeric id in vimeo.com/<id>[/...] or player.vimeo.com/video/<id>[/...], else null. */
    static String videoIdOf(String videoUrl) {
        HttpUrl url = videoUrl != null ? HttpUrl.parse(videoUrl.trim()) : null;
        if (url == null) {
            return null;
        }
        String host = url.host().toLowerCase();
        if (!host.equals("vimeo.com") && !host.endsWith(".vimeo.com")) {
            return null;
        }
        for (String segment : url.pathSegments()) {
            if (NUMERIC_SEGMENT.matcher(segment).matches()) {
                return segment;
            }
        }
        return null;
    }

    /** request.files.progressive[] (quality -> url), then request.files.hls.cdns.* (url). */
    static Map<String, String> parseStreams(String configJson) throws JSONException {
        JSONObject files = new JSONObject(configJson).getJSONObject("request").getJSONObject("files");
        Map<String, String> streams = new LinkedHashMap<String, String>();

        JSONArray progressive = files.optJSONArray("progressive");
        if (progressive != null) {
            for (int i = 0; i < progressive.length(); i++) {
                JSONObject stream = progressive.optJSONObject(i);
                if (stream == null) {
                    continue;
                }
                String url = stream.optString("url", null);
                if (url != null && url.length() > 0) {
                    String quality = stream.optString("quality", null);
                    streams.put(quality != null && quality.length() > 0 ? quality : "progressive " + i, url);
                }
            }
        }

        JSONObject hls = files.optJSONObject("hls");
        JSONObject cdns = hls != null ? hls.optJSONObject("cdns") : null;
        if (cdns != null) {
            Iterator<String> names = cdns.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONObject cdn = cdns.optJSONObject(name);
                String url = cdn != null ? cdn.optString("url", null) : null;
                if (url != null && url.length() > 0) {
                    streams.put("hls (" + name + ")", url);
                }
            }
        }

        if (streams.isEmpty()) {
            throw new JSONException("No stream in the Vimeo config");
        }
        return streams;
    }

    private static String trimSlash(String base) {
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
