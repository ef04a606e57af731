/*
 * Foreground service tied to cast playback: onStartCommand promotes it to the foreground with an
 * ongoing, low-importance notification and sets MainActivity.castPlaybackActive, and onDestroy
 * clears the flag and removes the notification. buildNotification creates the notification channel
 * where the platform needs one and makes a tap reopen the app's launch activity. The service is
 * only started and stopped, never bound.
 */
package de.zallarex.castbrowsernexusplayer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import de.zallarex.castbrowsernexusplayer.MainActivity;
import de.zallarex.castbrowsernexusplayer.R;

/**
 * Foreground service that runs while a cast plays, so the app keeps serving and controlling the
 * cast in the background. It shows an ongoing notification and sets
 * MainActivity.castPlaybackActive while it runs.
 */
public class KeepAwakeService extends Service {

    private static final String TAG = "KeepAwakeService";
    private static final String CHANNEL_ID = "keep_awake";
    /**
     * A fixed id, so each start replaces the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 4711;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // This must come first: if the promotion throws, the service stops itself and the
            // playback flag is never set.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException e) {
            // e.g. a foreground start that the system does not allow from the background
            Log.e(TAG, "Could not start in the foreground", e);
            stopSelf();
            // START_NOT_STICKY: the system does not recreate the service after killing it; a new
            // start has to come from the app.
            return START_NOT_STICKY;
        }
        MainActivity.castPlaybackActive = true;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared on every destroy, including the one that follows a failed start.
        MainActivity.castPlaybackActive = false;
        // API 24 and later take the flag constant and older levels the boolean form; both remove
        // the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel; creating it again with the same id on a
            // later start does not add a second channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.keep_awake_channel_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getString(R.string.keep_awake_notification_text))
                .setOngoing(true);

        // Tapping the notification brings the app back to the front.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // FLAG_UPDATE_CURRENT refreshes an existing pending intent with request code 0.
            // FLAG_IMMUTABLE, available from API 23, stops other apps from changing the intent.
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launchIntent, pendingFlags));
        }
        return builder.build();
    }
}
