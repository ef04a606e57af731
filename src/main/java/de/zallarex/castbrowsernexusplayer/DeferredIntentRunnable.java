package de.zallarex.castbrowsernexusplayer;

import android.content.Intent;
import android.os.Handler;

/**
 * Handles the intent now, or while the app is in the background, tries again once after 500 ms.
 */
class DeferredIntentRunnable implements Runnable {
    final MainActivity activity;
    final Intent intent;

    DeferredIntentRunnable(MainActivity mainActivity, Intent intent) {
        this.activity = mainActivity;
        this.intent = intent;
    }

    public void run() {
        if (!MainActivity.isInBackground) {
            this.activity.handleSelectedFile(this.intent);
        } else {
            new Handler().postDelayed(new DeferredIntentRetryRunnable(this), 500);
        }
    }
}
