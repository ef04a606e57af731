// Stand-in for a Vimeo stream-extractor library's video result (the app's name
// for it): the streams of one video, quality label -> stream URL.
package vimeo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class VimeoResponse {

    private final String videoId;
    private final Map<String, String> streams;

    VimeoResponse(String videoId, Map<String, String> streams) {
        this.videoId = videoId;
        this.streams = Collections.unmodifiableMap(new LinkedHashMap<String, String>(streams));
    }

    /** Quality label ("720p", "hls (fastly)", ...) -> stream URL, progressive streams first. */
    public Map<String, String> getStreams() {
        return streams;
    }

    @Override
    public String toString() {
        return "VimeoResponse{videoId=" + videoId + ", streams=" + streams + "}";
    }
}
