// Stand-in for Google Play services Cast's Cast: Cast.API for GoogleApiClient.Builder.addApi,
// Cast.CastApi (launch and stop the receiver application, register a message channel), and the
// nested types the sender uses. There is one stand-in receiver, which runs at most one
// application session at a time; it needs no network and never disconnects by itself (so
// Cast.Listener is kept but never called).
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Cast {

    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

    public static final CastApi CastApi = new StandInCastApi();

    // Status codes of the Cast API used by the stand-in.
    static final int STATUS_SUCCESS = 0;
    static final int STATUS_APPLICATION_NOT_RUNNING = 2005;

    // The receiver's state; guarded by Cast.class.
    private static String runningAppId;
    private static String runningSessionId;
    private static int sessionCount;
    private static final Map<GoogleApiClient, String> joinedSessions = new WeakHashMap<GoogleApiClient, String>();
    private static final Map<GoogleApiClient, Map<String, MessageReceivedCallback>> channels =
            new WeakHashMap<GoogleApiClient, Map<String, MessageReceivedCallback>>();

    private Cast() {
    }

    public interface CastApi {

        /**
         * Launches the application on the receiver, or joins it when it already runs and
         * relaunchIfRunning is false. Throws IllegalStateException when the client is not
         * connected.
         */
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning);

        /** Stops the running application when sessionId is its session (or null). */
        PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId);

        /** Registers (or with null, removes) the callback for a namespace on this connection. */
        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException;
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {

        ApplicationMetadata getApplicationMetadata();

        String getApplicationStatus();

        String getSessionId();

        boolean getWasLaunched();
    }

    public abstract static class Listener {

        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public static final class CastOptions {

        final CastDevice castDevice;
        final Listener castListener;

        private CastOptions(CastDevice castDevice, Listener castListener) {
            this.castDevice = castDevice;
            this.castListener = castListener;
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            if (castDevice == null) {
                throw new NullPointerException("CastDevice parameter cannot be null");
            }
            if (castListener == null) {
                throw new NullPointerException("CastListener parameter cannot be null");
            }
            return new Builder(castDevice, castListener);
        }

        public static final class Builder {

            private final CastDevice castDevice;
            private final Listener castListener;

            private Builder(CastDevice castDevice, Listener castListener) {
                this.castDevice = castDevice;
                this.castListener = castListener;
            }

            public CastOptions build() {
                return new CastOptions(castDevice, castListener);
            }
        }
    }

    static void checkConnected(GoogleApiClient client) {
        if (client == null) {
            throw new NullPointerException("GoogleApiClient cannot be null");
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /** True when this connection launched or joined the application session that runs now. */
    static synchronized boolean isApplicationRunning(GoogleApiClient client) {
        return runningSessionId != null && runningSessionId.equals(joinedSessions.get(client));
    }

    static synchronized boolean hasMessageReceivedCallbacks(GoogleApiClient client, String namespace,
            MessageReceivedCallback callbacks) {
        Map<String, MessageReceivedCallback> byNamespace = channels.get(client);
        return byNamespace != null && byNamespace.get(namespace) == callbacks;
    }

    private static final class StandInCastApi implements CastApi {

        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning) {
            checkConnected(client);
            if (applicationId == null) {
                throw new IllegalArgumentException("applicationId cannot be null");
            }
            ApplicationConnectionResult result;
            synchronized (Cast.class) {
                boolean launched = runningSessionId == null || !applicationId.equals(runningAppId)
                        || relaunchIfRunning;
                if (launched) {
                    runningAppId = applicationId;
                    sessionCount++;
                    runningSessionId = "stand-in-session-" + sessionCount;
                }
                joinedSessions.put(client, runningSessionId);
                // The name and application status are fixed text, and the status always succeeds;
                // the real library reports what the receiver sends and can fail, for example for
                // an unknown application id.
                result = new LaunchResult(new Status(STATUS_SUCCESS),
                        new ApplicationMetadata(applicationId, "Stand-in receiver application"),
                        runningSessionId, "Ready to cast", launched);
            }
            return new PostedResult<ApplicationConnectionResult>(result);
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            checkConnected(client);
            Status status;
            synchronized (Cast.class) {
                if (runningSessionId == null || (sessionId != null && !sessionId.equals(runningSessionId))) {
                    status = new Status(STATUS_APPLICATION_NOT_RUNNING);
                } else {
                    runningAppId = null;
                    runningSessionId = null;
                    status = new Status(STATUS_SUCCESS);
                }
            }
            return new PostedResult<Status>(status);
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            checkConnected(client);
            if (namespace == null || namespace.isEmpty()) {
                throw new IllegalArgumentException("Channel namespace cannot be null or empty");
            }
            synchronized (Cast.class) {
                // Registering only records the callback: nothing reaches a receiver, and no
                // IOException is ever thrown here, while the real call can fail with one.
                Map<String, MessageReceivedCallback> byNamespace = channels.get(client);
                if (byNamespace == null) {
                    byNamespace = new HashMap<String, MessageReceivedCallback>();
                    channels.put(client, byNamespace);
                }
                if (callbacks == null) {
                    byNamespace.remove(namespace);
                } else {
                    byNamespace.put(namespace, callbacks);
                }
            }
        }
    }

    private static final class LaunchResult implements ApplicationConnectionResult {

        private final Status status;
        private final ApplicationMetadata metadata;
        private final String sessionId;
        private final String applicationStatus;
        private final boolean wasLaunched;

        LaunchResult(Status status, ApplicationMetadata metadata, String sessionId,
                String applicationStatus, boolean wasLaunched) {
            this.status = status;
            this.metadata = metadata;
            this.sessionId = sessionId;
            this.applicationStatus = applicationStatus;
            this.wasLaunched = wasLaunched;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ApplicationMetadata getApplicationMetadata() {
            return metadata;
        }

        @Override
        public String getApplicationStatus() {
            return applicationStatus;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public boolean getWasLaunched() {
            return wasLaunched;
        }
    }
}
