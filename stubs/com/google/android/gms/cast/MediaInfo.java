// Stand-in for Google Play services Cast's MediaInfo: what is cast (content id, content type,
// stream type, duration, metadata, HLS segment formats), made with MediaInfo.Builder.
package com.google.android.gms.cast;

public final class MediaInfo {

    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    /** The stream duration while it is unknown; this stand-in never learns a duration itself. */
    public static final long UNKNOWN_DURATION = -1L;

    private final String contentId;
    private String contentType;
    private int streamType = STREAM_TYPE_NONE;
    private long streamDuration = UNKNOWN_DURATION;
    private MediaMetadata metadata;
    private String hlsSegmentFormat;
    private String hlsVideoSegmentFormat;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public int getStreamType() {
        return streamType;
    }

    /** In milliseconds; UNKNOWN_DURATION (-1) when not known. */
    public long getStreamDuration() {
        return streamDuration;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public String getHlsSegmentFormat() {
        return hlsSegmentFormat;
    }

    public String getHlsVideoSegmentFormat() {
        return hlsVideoSegmentFormat;
    }

    public static class Builder {

        private final String contentId;
        private String contentType;
        private int streamType = STREAM_TYPE_NONE;
        private MediaMetadata metadata;
        private String hlsSegmentFormat;
        private String hlsVideoSegmentFormat;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setHlsSegmentFormat(String hlsSegmentFormat) {
            this.hlsSegmentFormat = hlsSegmentFormat;
            return this;
        }

        public Builder setHlsVideoSegmentFormat(String hlsVideoSegmentFormat) {
            this.hlsVideoSegmentFormat = hlsVideoSegmentFormat;
            return this;
        }

        /**
         * No builder setter writes streamDuration, so every built MediaInfo reports
         * UNKNOWN_DURATION; the real Builder offers setStreamDuration.
         */
        public MediaInfo build() {
            MediaInfo info = new MediaInfo(contentId);
            info.contentType = contentType;
            info.streamType = streamType;
            info.metadata = metadata;
            info.hlsSegmentFormat = hlsSegmentFormat;
            info.hlsVideoSegmentFormat = hlsVideoSegmentFormat;
            return info;
        }
    }
}
