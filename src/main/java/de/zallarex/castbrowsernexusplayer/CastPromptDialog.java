/*
 * Points the activity's cast hint at the detected video and then asks the user in a dialog whether
 * to cast, copy or open the given link. The hint text depends on the current page URL and the
 * embedded player URL. The embedded player URL also becomes both the URL to play and the URL
 * displayed. Each dialog button and the cancel handler is a separate listener class that reaches
 * back through this object's activity and link fields.
 */
package de.zallarex.castbrowsernexusplayer;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

class CastPromptDialog implements Runnable {
    final MainActivity activity;
    final String link;

    CastPromptDialog(MainActivity mainActivity, String link) {
        this.activity = mainActivity;
        this.link = link;
    }

    public void run() {
        // The hint suffix has three cases. A page URL containing either of two site substrings
        // (matched case-insensitively) adds the page title. An embedded URL on the video host
        // (matched case-sensitively) adds a fixed label. Anything else adds the embedded URL
        // itself.
        if (this.activity.currentWebpageUrl != null && (this.activity.currentWebpageUrl.toLowerCase().contains("youtube.com") || this.activity.currentWebpageUrl.toLowerCase().contains("vendor.example/receiver"))) {
            this.activity.castHintText.setText(this.activity.getResources().getString(R.string.browser_tap_here_to_cast) + " " + this.activity.pageTitle);
        } else if (this.activity.embeddedPlayerUrl != null && this.activity.embeddedPlayerUrl.contains("googlevideo.com")) {
            this.activity.castHintText.setText(this.activity.getResources().getString(R.string.browser_tap_here_to_cast) + " Embedded Video");
        } else {
            this.activity.castHintText.setText(this.activity.getResources().getString(R.string.browser_tap_here_to_cast) + " " + this.activity.embeddedPlayerUrl);
        }
        this.activity.videoSearchProgressBar.setVisibility(View.GONE);
        this.activity.castHintText.setOnClickListener(this.activity.castClickListener);
        // Both fields take the embedded player URL, not the link held by this object.
        this.activity.movieUrlToPlay = this.activity.embeddedPlayerUrl;
        this.activity.movieUrlDisplayed = this.activity.embeddedPlayerUrl;
        try {
            // The builder uses the static application context rather than the activity. If show()
            // cannot add the window, the BadTokenException is only logged, and the hint changes
            // above stay in place.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
            builder.setTitle(this.activity.getResources().getString(R.string.cast_fullscreen_popup_cast_now_title));
            // Every button and cancel clears castRequested. The link is formatted into the
            // message.
            builder.setMessage(String.format(this.activity.getResources().getString(R.string.cast_fullscreen_popup_cast_now_msg), this.link)).setCancelable(true).setPositiveButton(this.activity.getResources().getString(R.string.cast_fullscreen_popup_cast_now), new CastNowListener(this)).setNegativeButton(this.activity.getResources().getString(R.string.browser_videolink_copy), new CopyLinkListener(this)).setNeutralButton(this.activity.getResources().getString(R.string.cast_fullscreen_popup_open_link), new OpenLinkListener(this)).setOnCancelListener(new ResetOnCancelListener(this));
            builder.create().show();
        } catch (WindowManager.BadTokenException unused) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
        }
    }
}
