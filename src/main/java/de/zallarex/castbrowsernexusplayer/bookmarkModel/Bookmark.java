package de.zallarex.castbrowsernexusplayer.bookmarkModel;

/**
 * One bookmark: a page URL and the title shown for it.
 */
public class Bookmark {

    private final String url;
    private final String title;

    public Bookmark(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
