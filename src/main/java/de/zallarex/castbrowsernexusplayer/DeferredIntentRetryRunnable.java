package de.zallarex.castbrowsernexusplayer;

/**
 * The retry handles the intent without checking isBusy again, so it runs at most once.
 */
class DeferredIntentRetryRunnable implements Runnable {
    final DeferredIntentRunnable deferred;

    DeferredIntentRetryRunnable(DeferredIntentRunnable deferredIntentRunnable) {
        this.deferred = deferredIntentRunnable;
    }

    public void run() {
        DeferredIntentRunnable deferredIntentRunnable = this.deferred;
        deferredIntentRunnable.activity.handleSelectedFile(deferredIntentRunnable.intent);
    }
}
