/*
 * UI-thread end of a successful playlist fetch: it hides the loading dialog if showing, then
 * passes the playlist URL and the parsed variants, possibly none, to showQualityOptions.
 */
package de.zallarex.castbrowsernexusplayer;

class ShowVariantsRunnable implements Runnable {
    final HlsPlaylistCallback callback;

    ShowVariantsRunnable(HlsPlaylistCallback hlsPlaylistCallback) {
        this.callback = hlsPlaylistCallback;
    }

    public void run() {
        if (this.callback.activity.loadingDialog != null && this.callback.activity.loadingDialog.isShowing()) {
            this.callback.activity.loadingDialog.dismiss();
        }
        this.callback.activity.showQualityOptions(this.callback.url, this.callback.activity.hlsVariants);
    }
}
