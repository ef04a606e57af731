package de.zallarex.castbrowsernexusplayer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One media URL found on a page, with its MIME type and the request headers (Referer, Origin,
 * User-Agent, ...) a player needs to fetch it. Two items are equal when their URLs are equal, so
 * a video found twice is listed once.
 */
public class MediaItem {

    private final String url;
    private final String mimeType;
    // Header names are kept as given; lookups ignore case. Values may be null.
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public MediaItem(String url) {
        this(url, null, null);
    }

    public MediaItem(String url, String contentType, Map<String, String> headers) {
        this.url = url;
        this.mimeType = contentType != null ? contentType : "";
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    public String getUrl() {
        return url;
    }

    /** The Content-Type the media was served with, or "" when unknown; never null. */
    public String getMimeType() {
        return mimeType;
    }

    /** The Referer to send with the media request, or null when none is known. */
    public String getReferer() {
        return getHeader("Referer");
    }

    /** The Origin to send with the media request, or null when none is known. */
    public String getOrigin() {
        return getHeader("Origin");
    }

    /** The Referer header value, or "" when none is known; never null. */
    public String getRequestHeader() {
        String referer = getReferer();
        return referer != null ? referer : "";
    }

    /** The page the media was found on; it is sent as the Referer. */
    public void setWebsiteUrl(String websiteUrl) {
        setHeader("Referer", websiteUrl);
    }

    /** The page's scheme://host; it is sent as the Origin. */
    public void setWebsiteOrigin(String websiteOrigin) {
        setHeader("Origin", websiteOrigin);
    }

    public void setReferer(String referer) {
        setHeader("Referer", referer);
    }

    public void setUserAgent(String userAgent) {
        setHeader("User-Agent", userAgent);
    }

    private String getHeader(String name) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void setHeader(String name, String value) {
        String existing = null;
        for (String key : headers.keySet()) {
            if (name.equalsIgnoreCase(key)) {
                existing = key;
                break;
            }
        }
        if (existing != null) {
            headers.remove(existing);
        }
        headers.put(name, value);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MediaItem)) {
            return false;
        }
        String otherUrl = ((MediaItem) other).url;
        return url == null ? otherUrl == null : url.equals(otherUrl);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
