/*
 * Runs on the UI thread when the playlist fetch fails with an IOException. It hides any showing
 * loading dialog and falls back to casting the original URL.
 */
package de.zallarex.castbrowsernexusplayer;

class FailureDismissRunnable implements Runnable {
    final HlsPlaylistCallback callback;

    FailureDismissRunnable(HlsPlaylistCallback hlsPlaylistCallback) {
        this.callback = hlsPlaylistCallback;
    }

    public void run() {
        if (this.callback.activity.loadingDialog != null && this.callback.activity.loadingDialog.isShowing()) {
            this.callback.activity.loadingDialog.dismiss();
        }
        this.callback.activity.playOnCast(this.callback.url, true, false, true);
    }
}
