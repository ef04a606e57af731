/*
 * Builds its screen in code: an optional save button for the page passed in, then a list of every
 * bookmark in the shared static store, with an empty-state text while the list has no rows.
 * refreshList rebuilds the adapter rows and the shown list together, so a row's position always
 * indexes its Bookmark. Tapping a row sends its URL back to MainActivity and closes this screen.
 */
package de.zallarex.castbrowsernexusplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.zallarex.castbrowsernexusplayer.bookmarkModel.Bookmark;
import de.zallarex.castbrowsernexusplayer.bookmarkModel.BookmarksManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bookmarks. Offers to save the page passed in the extras "currentWebpageUrl" and
 * "currentWebpageTitle"; a tapped bookmark is opened in MainActivity through a VIEW intent.
 */
public class BookmarksActivity extends Activity {

    /** The bookmark store, loaded once per process (by MainActivity.onCreate or here). */
    public static BookmarksManager bookmarksManager;

    /**
     * Mirrors the adapter rows in the same order, so a clicked position maps straight back to its
     * Bookmark.
     */
    private final List<Bookmark> shown = new ArrayList<Bookmark>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bookmarks_screen_title);
        // If no store is loaded yet, it is read from disk; when there is none or it can't be read,
        // an empty store is used, so bookmarksManager is never null below.
        if (bookmarksManager == null) {
            bookmarksManager = BookmarksManager.loadBookmarksManager();
            if (bookmarksManager == null) {
                bookmarksManager = new BookmarksManager();
            }
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final String pageUrl = getIntent().getStringExtra("currentWebpageUrl");
        final String pageTitle = getIntent().getStringExtra("currentWebpageTitle");
        // The save button appears only for an http or https URL that is not already bookmarked; a
        // file: URL or a page already stored shows no button.
        if (isWebUrl(pageUrl) && !bookmarksManager.root.containsUrl(pageUrl)) {
            final Button saveButton = new Button(this);
            saveButton.setText(R.string.bookmarks_screen_save_current);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or blank title falls back to the URL, so a row never has an empty
                    // title line.
                    String title = (pageTitle == null || pageTitle.trim().length() == 0) ? pageUrl : pageTitle.trim();
                    bookmarksManager.root.addBookmark(new Bookmark(pageUrl, title));
                    bookmarksManager.saveBookmarksManager();
                    // Hiding the button keeps the same page from being added twice, since the
                    // duplicate check above ran only once, when the screen was built.
                    saveButton.setVisibility(View.GONE);
                    refreshList();
                }
            });
            layout.addView(saveButton);
        }

        TextView emptyView = new TextView(this);
        emptyView.setText(R.string.bookmarks_screen_empty);
        emptyView.setPadding(32, 32, 32, 32);
        layout.addView(emptyView);

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBookmark(shown.get(position));
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(layout);
        // Runs after the adapter is created, because refreshList writes into it.
        refreshList();
    }

    private void refreshList() {
        // The mirror list and the adapter are both cleared and then refilled from a fresh copy of
        // the folder, so repeated calls don't duplicate rows.
        shown.clear();
        shown.addAll(bookmarksManager.root.getBookmarks());
        adapter.clear();
        for (Bookmark bookmark : shown) {
            adapter.add(bookmark.getTitle() + "\n" + bookmark.getUrl());
        }
        adapter.notifyDataSetChanged();
    }

    /** Hands the URL to the running MainActivity (onNewIntent) and closes this screen. */
    private void openBookmark(Bookmark bookmark) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookmark.getUrl()), this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
