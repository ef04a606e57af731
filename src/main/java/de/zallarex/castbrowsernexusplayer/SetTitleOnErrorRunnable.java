/*
 * Posted to the UI thread after a probe throws: it puts the probed URL in the URL field and loads
 * it as a normal page.
 */
package de.zallarex.castbrowsernexusplayer;

class SetTitleOnErrorRunnable implements Runnable {
    final ProbeRequestRunnable request;

    SetTitleOnErrorRunnable(ProbeRequestRunnable probeRequestRunnable) {
        this.request = probeRequestRunnable;
    }

    public void run() {
        MainActivity.urlField.setText(this.request.thread.url);
        this.request.thread.activity.loadUrlFromInput(false, true, false);
    }
}
