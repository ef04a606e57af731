package de.zallarex.castbrowsernexusplayer;

/**
 * The retry handles the intent without checking isInBackground again, so it runs at most once.
 */
class DeferredIntentRetryRunnable implements Runnable {
    final DeferredIntentRunnable deferred;

    DeferredIntentRetryRunnable(DeferredIntentRunnable deferredIntentRunnable) {
        this.deferred = deferredIntentRunnable;
    }

    public void run() {
        this.deferred.activity.handleSelectedFile(this.deferred.intent);
    }
}
