package de.zallarex.castbrowsernexusplayer.bookmarkModel;

import android.content.Context;
import android.util.Log;

import de.zallarex.castbrowsernexusplayer.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The bookmark store. It is kept in the app's files dir as the text file "bookmarks.txt",
 * UTF-8, one bookmark per line: the URL, a tab, the title. Tabs and line breaks inside a
 * URL or title are written as spaces.
 * The calls are static or take no arguments, so the files dir is taken from
 * MainActivity.appContext (set in MainActivity.onCreate); while it is null nothing is read
 * or written.
 */
public class BookmarksManager {

    static final String STORE_FILE = "bookmarks.txt";

    private static final String TAG = "BookmarksManager";

    public final BookmarkFolder root = new BookmarkFolder();

    /** An empty store. */
    public BookmarksManager() {
    }

    /**
     * Reads the store from the app's files dir.
     * Returns null when there is no store yet or it cannot be read.
     */
    public static BookmarksManager loadBookmarksManager() {
        File file = storeFile();
        if (file == null || !file.exists()) {
            return null;
        }
        BookmarksManager manager = new BookmarksManager();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab <= 0) {
                    continue;
                }
                manager.root.addBookmark(new Bookmark(line.substring(0, tab), line.substring(tab + 1)));
            }
            return manager;
        } catch (IOException e) {
            Log.e(TAG, "Bookmark store not readable", e);
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * Writes the store to the app's files dir (through a temporary file, so a failed write
     * leaves the old store in place). Returns false when it could not be written.
     */
    public boolean saveBookmarksManager() {
        File file = storeFile();
        if (file == null) {
            Log.e(TAG, "No context, bookmark store not written");
            return false;
        }
        File tmp = new File(file.getPath() + ".tmp");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8);
            for (Bookmark bookmark : root.getBookmarks()) {
                writer.write(clean(bookmark.getUrl()) + "\t" + clean(bookmark.getTitle()) + "\n");
            }
            writer.close();
            writer = null;
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot rename " + tmp + " to " + file);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Bookmark store not written", e);
            tmp.delete();
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    private static File storeFile() {
        Context context = MainActivity.appContext;
        if (context == null) {
            return null;
        }
        return new File(context.getFilesDir(), STORE_FILE);
    }

    private static String clean(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
