/*
 * Background thread with its own looper that runs a single ProbeRequestRunnable 500 ms after it
 * starts. That runnable quits the looper when done, which ends run(). handler is assigned only
 * once the thread is running.
 */
package de.zallarex.castbrowsernexusplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

class ProbeThread extends Thread {
    final MainActivity activity;
    public Handler handler;
    final Map<String, String> headers;
    final String url;
    final boolean updateTitle;

    ProbeThread(MainActivity mainActivity, String url, Map<String, String> headers, boolean updateTitle) {
        this.activity = mainActivity;
        this.url = url;
        this.headers = headers;
        this.updateTitle = updateTitle;
    }

    public void run() {
        Looper.prepare();
        this.handler = new Handler();
        this.handler.postDelayed(new ProbeRequestRunnable(this), 500);
        Looper.loop();
    }
}
