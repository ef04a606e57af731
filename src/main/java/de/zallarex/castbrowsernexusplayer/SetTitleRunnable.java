/*
 * Posted to the UI thread when the probe finds an HTML page: it shows the URL in the URL field and
 * loads it.
 */
package de.zallarex.castbrowsernexusplayer;

class SetTitleRunnable implements Runnable {
    final ProbeRequestRunnable request;

    SetTitleRunnable(ProbeRequestRunnable probeRequestRunnable) {
        this.request = probeRequestRunnable;
    }

    public void run() {
        MainActivity.urlField.setText(this.request.thread.url);
        this.request.thread.activity.loadUrlFromInput(false, true, false);
    }
}
