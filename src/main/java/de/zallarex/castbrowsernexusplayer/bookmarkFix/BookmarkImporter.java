package de.zallarex.castbrowsernexusplayer.bookmarkFix;

import android.content.Context;

import de.zallarex.castbrowsernexusplayer.BookmarksActivity;
import de.zallarex.castbrowsernexusplayer.MainActivity;
import de.zallarex.castbrowsernexusplayer.bookmarkModel.Bookmark;
import de.zallarex.castbrowsernexusplayer.bookmarkModel.BookmarksManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Imports bookmarks kept in the old format into BookmarksActivity.bookmarksManager.
 * Old format (the file "bookmarkData" in the app's files dir): UTF-8 text, one bookmark per
 * line, the URL, a tab, then the title. A line without a tab is a URL that is also its
 * title; blank lines are skipped.
 * save(context) writes the bookmark store and then the result file (named in the
 * constructor) in the files dir, holding one line "imported=N" with N the number of
 * bookmarks added by load. Deleting the old file is left to the caller.
 */
public class BookmarkImporter {

    private final String resultFileName;
    private int importedCount;

    public BookmarkImporter(String resultFileName) {
        this.resultFileName = resultFileName;
    }

    /**
     * Reads the old-format bookmarks from the stream (which stays open) into
     * BookmarksActivity.bookmarksManager, creating it if it is null. With merge the bookmarks
     * are added to the existing ones, skipping URLs already there; without merge they replace
     * them.
     */
    public void load(InputStream in, boolean merge) throws IOException {
        if (BookmarksActivity.bookmarksManager == null || !merge) {
            BookmarksActivity.bookmarksManager = new BookmarksManager();
        }
        BookmarksManager manager = BookmarksActivity.bookmarksManager;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String url;
            String title;
            int tab = line.indexOf('\t');
            if (tab < 0) {
                url = line.trim();
                title = url;
            } else {
                url = line.substring(0, tab).trim();
                title = line.substring(tab + 1).trim();
            }
            if (url.length() == 0 || manager.root.containsUrl(url)) {
                continue;
            }
            manager.root.addBookmark(new Bookmark(url, title.length() == 0 ? url : title));
            importedCount++;
        }
    }

    /**
     * Saves the bookmark store (BookmarksManager writes it to the files dir of
     * MainActivity.appContext), then writes the result file into the files dir of the given
     * context, or of MainActivity.appContext when it is null (both are the app's files dir).
     * Throws IOException when either could not be written.
     */
    public void save(Context context) throws IOException {
        if (context == null) {
            context = MainActivity.appContext;
        }
        if (context == null) {
            throw new IOException("No context to save the bookmarks with");
        }
        if (BookmarksActivity.bookmarksManager == null) {
            BookmarksActivity.bookmarksManager = new BookmarksManager();
        }
        if (!BookmarksActivity.bookmarksManager.saveBookmarksManager()) {
            throw new IOException("Bookmark store not written");
        }
        Writer writer = new OutputStreamWriter(
                new FileOutputStream(new File(context.getFilesDir(), resultFileName)), StandardCharsets.UTF_8);
        try {
            writer.write("imported=" + importedCount + "\n");
        } finally {
            writer.close();
        }
    }
}
