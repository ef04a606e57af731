/*
 * Runs on the UI thread after the playlist fetch returns an HTTP error status. It hides any
 * showing loading dialog, then casts the original playlist URL.
 */
package de.zallarex.castbrowsernexusplayer;

class ErrorDismissRunnable implements Runnable {
    final HlsPlaylistCallback callback;

    ErrorDismissRunnable(HlsPlaylistCallback hlsPlaylistCallback) {
        this.callback = hlsPlaylistCallback;
    }

    public void run() {
        if (this.callback.activity.loadingDialog != null && this.callback.activity.loadingDialog.isShowing()) {
            this.callback.activity.loadingDialog.dismiss();
        }
        this.callback.activity.playOnCast(this.callback.url, true, false, true);
    }
}
