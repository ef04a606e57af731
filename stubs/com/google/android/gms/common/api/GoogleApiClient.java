// Stand-in for Google Play services' GoogleApiClient: a connection that always succeeds.
// connect() posts onConnected(null) to the connection callbacks on the main looper (unless
// disconnect() comes first); it never fails and is never suspended, so the failure listener is
// never called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only in-memory flags and never binds to the Play services process as the library's client
 * does; an attempt counter, bumped by disconnect(), lets a posted connect that was cancelled
 * deliver nothing, and reconnecting after disconnect() posts a fresh onConnected.
 */
public class GoogleApiClient {

    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connected;
    private boolean connecting;
    private int attempt;

    private GoogleApiClient(List<ConnectionCallbacks> connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        final int thisAttempt;
        synchronized (this) {
            if (connected || connecting) {
                return;
            }
            connecting = true;
            thisAttempt = ++attempt;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting || attempt != thisAttempt) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                }
                for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect() {
        connected = false;
        connecting = false;
        attempt++;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final List<Api<?>> apis = new ArrayList<Api<?>>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

        /**
         * The context is checked but not kept, unlike the library's builder, which holds on to it.
         */
        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("Context must not be null");
            }
        }

        public <O> Builder addApi(Api<O> api, O options) {
            if (api == null || options == null) {
                throw new NullPointerException("Api and its options must not be null");
            }
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            if (listener == null) {
                throw new NullPointerException("Listener must not be null");
            }
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            if (listener == null) {
                throw new NullPointerException("Listener must not be null");
            }
            // Kept by nothing: the stand-in connection never fails.
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalArgumentException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(new ArrayList<ConnectionCallbacks>(connectionCallbacks));
        }
    }
}
