// Stand-in for Google Play services Cast's RemoteMediaPlayer: the media channel to the stand-in
// receiver. The receiver plays nothing: it keeps the loaded MediaInfo, a player state and a
// position that advances with SystemClock.uptimeMillis() while playing (capped at a known
// duration; the state stays PLAYING there). Each request needs a connected client whose
// launched application still runs; its result and the status report that follows are posted on
// the main looper. Status reports reach the listeners only after
// Cast.CastApi.setMessageReceivedCallbacks(client, getNamespace(), player) on that client.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    private static final int STATUS_FAILED = 2100;
    private static final long KEEP_POSITION = Long.MIN_VALUE;

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;

    // The last report delivered to the listeners.
    private MediaStatus mediaStatus;

    // The receiver's media session.
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long anchorPosition;
    private long anchorTime;

    public RemoteMediaPlayer() {
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        metadataListener = listener;
    }

    /** The last status report, or null before the first one that had media. */
    public synchronized MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    /** The last media loaded (kept after stop), or null. */
    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /** In milliseconds; 0 without media. */
    public synchronized long getApproximateStreamPosition() {
        return currentPosition();
    }

    /** The media's stream duration in milliseconds (-1 = unknown, the case unless the MediaInfo says); 0 without media. */
    public synchronized long getStreamDuration() {
        return mediaInfo == null ? 0L : mediaInfo.getStreamDuration();
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        if (!applicationRunning(client)) {
            return result(Cast.STATUS_APPLICATION_NOT_RUNNING);
        }
        report(client, false);
        return result(Cast.STATUS_SUCCESS);
    }

    /** Starts the media at position 0, PLAYING with autoplay, else PAUSED. */
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
        if (mediaInfo == null) {
            throw new IllegalArgumentException("mediaInfo cannot be null");
        }
        if (!applicationRunning(client)) {
            return result(Cast.STATUS_APPLICATION_NOT_RUNNING);
        }
        synchronized (this) {
            this.mediaInfo = mediaInfo;
            moveTo(0L, autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
        }
        report(client, true);
        return result(Cast.STATUS_SUCCESS);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return control(client, MediaStatus.PLAYER_STATE_PLAYING, KEEP_POSITION);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return control(client, MediaStatus.PLAYER_STATE_PAUSED, KEEP_POSITION);
    }

    /** Ends the media session: IDLE at position 0 (getMediaInfo still returns the media). */
    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return control(client, MediaStatus.PLAYER_STATE_IDLE, 0L);
    }

    /** Moves to the position (ms, at least 0, at most a known duration); the state is kept. */
    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return control(client, -1, Math.max(0L, position));
    }

    /** The stand-in receiver sends no messages: its reports reach the listeners directly. */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    private boolean applicationRunning(GoogleApiClient client) {
        Cast.checkConnected(client);
        return Cast.isApplicationRunning(client);
    }

    // state -1 keeps the state, KEEP_POSITION keeps the position. Fails without a media session.
    private PendingResult<MediaChannelResult> control(GoogleApiClient client, int state, long position) {
        if (!applicationRunning(client)) {
            return result(Cast.STATUS_APPLICATION_NOT_RUNNING);
        }
        synchronized (this) {
            if (mediaInfo == null || playerState == MediaStatus.PLAYER_STATE_IDLE) {
                return result(STATUS_FAILED);
            }
            long newPosition = position == KEEP_POSITION ? currentPosition() : capped(position);
            moveTo(newPosition, state == -1 ? playerState : state);
        }
        report(client, false);
        return result(Cast.STATUS_SUCCESS);
    }

    private void moveTo(long position, int state) {
        anchorPosition = position;
        anchorTime = SystemClock.uptimeMillis();
        playerState = state;
    }

    private long currentPosition() {
        if (mediaInfo == null) {
            return 0L;
        }
        long position = anchorPosition;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.uptimeMillis() - anchorTime;
        }
        return capped(position);
    }

    private long capped(long position) {
        long duration = mediaInfo.getStreamDuration();
        return duration >= 0 && position > duration ? duration : position;
    }

    // Posts a status report of the session as it is now (none while nothing was loaded).
    private void report(final GoogleApiClient client, final boolean mediaChanged) {
        if (!Cast.hasMessageReceivedCallbacks(client, NAMESPACE, this)) {
            return;
        }
        final MediaStatus status;
        synchronized (this) {
            status = mediaInfo == null ? null : new MediaStatus(playerState, mediaInfo, currentPosition());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!client.isConnected()) {
                    return;
                }
                synchronized (RemoteMediaPlayer.this) {
                    if (status != null) {
                        mediaStatus = status;
                    }
                }
                OnStatusUpdatedListener onStatus = statusListener;
                if (onStatus != null) {
                    onStatus.onStatusUpdated();
                }
                OnMetadataUpdatedListener onMetadata = metadataListener;
                if (mediaChanged && onMetadata != null) {
                    onMetadata.onMetadataUpdated();
                }
            }
        });
    }

    private static PendingResult<MediaChannelResult> result(int statusCode) {
        final Status status = new Status(statusCode);
        return new PostedResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
    }
}
