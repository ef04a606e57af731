/*
 * Tests the bookmark store three ways: through MainActivity and BookmarksActivity across a
 * simulated restart, directly through save and load, and through the start-up import of an older
 * file. setUp clears the static BookmarksActivity.bookmarksManager and MainActivity.appContext,
 * which outlive any one activity, so a test cannot see a store kept in memory by the test before
 * it. A directory named bookmarks.txt.tmp is created where the tests need a save to fail.
 */
package de.zallarex.castbrowsernexusplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import de.zallarex.castbrowsernexusplayer.bookmarkModel.Bookmark;
import de.zallarex.castbrowsernexusplayer.bookmarkModel.BookmarksManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The bookmark store, the default bookmarks, the old-format import and the bookmarks screen. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so the store is built again on the next start, as after a process restart; the
        // tests clear it again before each restart they simulate.
        BookmarksActivity.bookmarksManager = null;
        MainActivity.appContext = null;
        TestHost.resetCastStandIns();
        TestHost.forgetConnectivityManager();
        // the intro is done, but this is the first start (it saves the default bookmarks)
        TestHost.prefs().edit().putBoolean("showIntroDone", true).commit();
        TestHost.useLoopbackAddress();
    }

    /**
     * Builds MainActivity through resume and then runs pending main-looper work, so start-up work
     * is finished before the test inspects the store.
     */
    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Collects only the URLs of root's top-level bookmarks, in stored order; the order assertions
     * compare these lists.
     */
    private static List<String> urls(BookmarksManager manager) {
        List<String> urls = new ArrayList<String>();
        for (Bookmark bookmark : manager.root.getBookmarks()) {
            urls.add(bookmark.getUrl());
        }
        return urls;
    }

    /**
     * Depth-first search that returns the first view of the given type, the view itself included,
     * or null. The bookmarks screen's list and add button are found this way, so they must be the
     * first ListView and the first Button in its tree.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void writeFile(String name, String text) throws IOException {
        // Writes into the app's files directory, which is where start-up looks for the old-format
        // file.
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** First start saves three defaults; the screen saves the current page, which survives a restart and opens in the browser. */
    @Test
    public void bookmarksThroughMainActivity() throws InterruptedException {
        ActivityController<MainActivity> first = startMain();
        MainActivity main = first.get();
        // Three defaults after the first start, and the same list in the same order when loaded
        // from the files, so the first start both created and saved them.
        List<String> defaults = urls(BookmarksActivity.bookmarksManager);
        assertEquals(3, defaults.size());
        assertEquals(defaults, urls(BookmarksManager.loadBookmarksManager()));

        String pageUrl = "http://127.0.0.1:9/page.html";
        // Finishing a page load through the WebViewClient makes it the current page, which the
        // menu item then passes to the bookmarks screen as the currentWebpageUrl extra.
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, pageUrl);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.browser_open_bookmarks));
        Intent toScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(BookmarksActivity.class.getName(), toScreen.getComponent().getClassName());
        assertEquals(pageUrl, toScreen.getStringExtra("currentWebpageUrl"));

        BookmarksActivity screen = Robolectric.buildActivity(BookmarksActivity.class, toScreen).setup().get();
        View root = screen.findViewById(android.R.id.content);
        ListView list = find(root, ListView.class);
        assertEquals(3, list.getAdapter().getCount());
        // The screen's first Button adds the current page, taking the list from 3 to 4 entries.
        find(root, Button.class).performClick();
        assertEquals(4, list.getAdapter().getCount());

        // restart of the process: the store is read back from the files
        first.pause().stop().destroy();
        BookmarksActivity.bookmarksManager = null;
        ActivityController<MainActivity> second = startMain();
        // The saved page is expected after the three defaults, so adding appends to the end.
        List<String> expected = new ArrayList<String>(defaults);
        expected.add(pageUrl);
        assertEquals(expected, urls(BookmarksActivity.bookmarksManager));

        second.get().onOptionsItemSelected(new RoboMenuItem(R.id.browser_open_bookmarks));
        toScreen = shadowOf(second.get()).getNextStartedActivity();
        // Pausing and stopping the main activity puts it in the background, as when the bookmarks
        // screen covers it, so it can be restarted below.
        second.pause().stop();
        BookmarksActivity again = Robolectric.buildActivity(BookmarksActivity.class, toScreen).setup().get();
        ListView list2 = find(again.findViewById(android.R.id.content), ListView.class);
        assertEquals(4, list2.getAdapter().getCount());
        // Position 3 is the fourth entry, the page added above. Clicking it must send an
        // ACTION_VIEW Intent to MainActivity and finish the screen.
        shadowOf(list2).performItemClick(3);
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(again.isFinishing());

        Thread.sleep(1100); // back in the browser after more than a second: onResume sets the browser up again
        // restart().start() brings the stopped activity back, newIntent delivers the link, and
        // resume follows; six seconds of looper time pass before the last loaded URL is checked.
        second.restart().start().newIntent(open).resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(pageUrl, shadowOf(second.get().webView).getLastLoadedUrl());
    }

    /** The store: nothing before the first save, read back as written, and a failed save keeps the old store. */
    @Test
    public void storeSavesLoadsAndKeepsOldStoreOnFailure() {
        MainActivity.appContext = app;
        // With nothing saved yet, load returns null rather than an empty store.
        assertNull(BookmarksManager.loadBookmarksManager());

        BookmarksManager manager = new BookmarksManager();
        // The tab and line break in this title are expected back as spaces, so "A\ttitle\nwith
        // breaks" loads as "A title with breaks", while the non-ASCII letters in the second title
        // come back unchanged.
        manager.root.addBookmark(new Bookmark("http://127.0.0.1:9/a", "A\ttitle\nwith breaks"));
        manager.root.addBookmark(new Bookmark("http://127.0.0.1:9/b", "B \u00e4\u00f6"));
        assertTrue(manager.saveBookmarksManager());
        BookmarksManager loaded = BookmarksManager.loadBookmarksManager();
        assertEquals(urls(manager), urls(loaded));
        assertEquals("A title with breaks", loaded.root.getBookmarks().get(0).getTitle());
        assertEquals("B \u00e4\u00f6", loaded.root.getBookmarks().get(1).getTitle());

        // A directory at the temporary file's path makes the next save fail. The save must report
        // false, and the files must still load the two earlier bookmarks rather than three.
        assertTrue(new File(app.getFilesDir(), "bookmarks.txt.tmp").mkdir());
        manager.root.addBookmark(new Bookmark("http://127.0.0.1:9/c", "C"));
        assertFalse(manager.saveBookmarksManager());
        assertEquals(2, BookmarksManager.loadBookmarksManager().root.getBookmarks().size());
    }

    /** An old "bookmarkData" file is merged into the store at start and removed, but kept while the store cannot be saved. */
    @Test
    public void oldFormatFileImportedOnceAndRemoved() throws IOException {
        // With firstAppStart false no defaults are added, so the final store holds only the
        // bookmark saved below and the imported ones.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstAppStart", false).commit();
        MainActivity.appContext = app;
        BookmarksManager existing = new BookmarksManager();
        existing.root.addBookmark(new Bookmark("http://127.0.0.1:9/a", "A"));
        assertTrue(existing.saveBookmarksManager());
        // Each line is a URL, a tab and a title. The repeated /a, the blank line and the /c
        // without a title exercise merging and the import's edge cases.
        writeFile("bookmarkData", "http://127.0.0.1:9/a\tA again\n\nhttp://127.0.0.1:9/b\tB\nhttp://127.0.0.1:9/c\n");
        File old = new File(app.getFilesDir(), "bookmarkData");
        File blocker = new File(app.getFilesDir(), "bookmarks.txt.tmp");

        // With the temporary path blocked the merged store cannot be saved, so the old file must
        // survive the first start.
        assertTrue(blocker.mkdir());
        ActivityController<MainActivity> first = startMain();
        assertTrue("kept while the store cannot be saved", old.exists());
        first.pause().stop().destroy();

        blocker.delete();
        BookmarksActivity.bookmarksManager = null;
        startMain();
        assertFalse(old.exists());
        BookmarksManager stored = BookmarksManager.loadBookmarksManager();
        assertNotNull(stored);
        // The duplicate /a appears once and keeps its stored title A, the blank line adds nothing,
        // and /c, which had no title, takes its URL as its title.
        assertEquals(java.util.Arrays.asList("http://127.0.0.1:9/a", "http://127.0.0.1:9/b", "http://127.0.0.1:9/c"), urls(stored));
        assertEquals("A", stored.root.getBookmarks().get(0).getTitle());
        assertEquals("http://127.0.0.1:9/c", stored.root.getBookmarks().get(2).getTitle());
    }
}
