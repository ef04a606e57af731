package de.zallarex.castbrowsernexusplayer.bookmarkModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder that holds the bookmarks, in the order they were added.
 */
public class BookmarkFolder {

    private final List<Bookmark> bookmarks = new ArrayList<Bookmark>();

    public void addBookmark(Bookmark bookmark) {
        bookmarks.add(bookmark);
    }

    /** A copy of the bookmarks, oldest first. */
    public List<Bookmark> getBookmarks() {
        return new ArrayList<Bookmark>(bookmarks);
    }

    /** True when a bookmark with this URL is already in the folder. */
    public boolean containsUrl(String url) {
        for (Bookmark bookmark : bookmarks) {
            if (url != null && url.equals(bookmark.getUrl())) {
                return true;
            }
        }
        return false;
    }
}
