package de.zallarex.castbrowsernexusplayer;

import android.content.Intent;
import android.os.Handler;

/**
 * Handles the intent now, or when the activity is busy, tries again once after 500 ms.
 */
class DeferredIntentRunnable implements Runnable {
    final MainActivity activity;
    final Intent intent;

    DeferredIntentRunnable(MainActivity mainActivity, Intent intent) {
        this.activity = mainActivity;
        this.intent = intent;
    }

    public void run() {
        if (!MainActivity.castSessionActive) {
            this.activity.handleSelectedFile(this.intent);
        } else {
            new Handler().postDelayed(new DeferredIntentRetryRunnable(this), 500);
        }
    }
}
