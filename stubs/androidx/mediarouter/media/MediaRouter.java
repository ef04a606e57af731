// Stand-in for androidx.mediarouter's MediaRouter: one router per process with the default
// route (this device) and, once discovery is requested for a Cast control category, one
// stand-in Cast receiver route. Route events reach a callback only for routes that match its
// selector (unless it was added with CALLBACK_FLAG_UNFILTERED_EVENTS) and are posted on the
// main looper.
package androidx.mediarouter.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    public static final int CALLBACK_FLAG_UNFILTERED_EVENTS = 2;
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;

    // The stand-in receiver, as discovery reports it.
    private static final String RECEIVER_ID = "stand-in-cast-receiver";
    private static final String RECEIVER_NAME = "Stand-in Receiver";
    private static final String RECEIVER_MODEL = "Stand-in Cast Receiver";
    private static final String RECEIVER_VERSION = "1.0";

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final List<CallbackRecord> records = new ArrayList<CallbackRecord>();
    private final RouteInfo defaultRoute;
    private RouteInfo selectedRoute;
    private RouteInfo receiverRoute;
    private boolean discoveryPending;

    private MediaRouter() {
        defaultRoute = new RouteInfo("DEFAULT_ROUTE", "Phone", true, null);
        routes.add(defaultRoute);
        selectedRoute = defaultRoute;
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /**
     * Registers the callback for route events matching the selector (a second call for the same
     * callback replaces its selector and flags). With CALLBACK_FLAG_REQUEST_DISCOVERY or
     * CALLBACK_FLAG_PERFORM_ACTIVE_SCAN and a Cast control category in the selector, the stand-in
     * receiver is discovered: its route is added and onRouteAdded is posted.
     */
    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null || callback == null) {
            throw new IllegalArgumentException("selector and callback must not be null");
        }
        CallbackRecord record = findRecord(callback);
        if (record == null) {
            records.add(new CallbackRecord(callback, selector, flags));
        } else {
            record.selector = selector;
            record.flags = flags;
        }
        if (receiverRoute == null && !discoveryPending && requestsReceiverDiscovery(selector, flags)) {
            discoveryPending = true;
            postOnMain(new Runnable() {
                @Override
                public void run() {
                    discoverReceiver();
                }
            });
        }
    }

    public synchronized void removeCallback(Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        CallbackRecord record = findRecord(callback);
        if (record != null) {
            records.remove(record);
        }
    }

    /** The default route first, then the discovered ones. */
    public synchronized List<RouteInfo> getRoutes() {
        return new ArrayList<RouteInfo>(routes);
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    public synchronized RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * Selects a known route. Callbacks get onRouteUnselected for the route selected before and
     * onRouteSelected for the new one (posted, each when the route matches their selector).
     * Selecting the default route is how casting stops.
     */
    public synchronized void selectRoute(final RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        if (route == selectedRoute || !routes.contains(route)) {
            return;
        }
        final RouteInfo previous = selectedRoute;
        selectedRoute = route;
        postOnMain(new Runnable() {
            @Override
            public void run() {
                for (CallbackRecord record : snapshotRecords()) {
                    if (record.wants(previous)) {
                        record.callback.onRouteUnselected(MediaRouter.this, previous);
                    }
                }
                for (CallbackRecord record : snapshotRecords()) {
                    if (record.wants(route)) {
                        record.callback.onRouteSelected(MediaRouter.this, route);
                    }
                }
            }
        });
    }

    private void discoverReceiver() {
        final RouteInfo added;
        synchronized (this) {
            discoveryPending = false;
            if (receiverRoute != null || !anyRecordRequestsReceiverDiscovery()) {
                return;
            }
            receiverRoute = new RouteInfo(RECEIVER_ID, RECEIVER_NAME, false, receiverExtras());
            routes.add(receiverRoute);
            added = receiverRoute;
        }
        for (CallbackRecord record : snapshotRecords()) {
            if (record.wants(added)) {
                record.callback.onRouteAdded(this, added);
            }
        }
    }

    /**
     * The route's extras as the Cast route provider fills them: the receiver's CastDevice, made
     * through CastDevice.CREATOR from its four strings (id, friendly name, model name, device
     * version, in the order CastDevice.writeToParcel writes them) and stored with putInBundle.
     */
    private static Bundle receiverExtras() {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeString(RECEIVER_ID);
            parcel.writeString(RECEIVER_NAME);
            parcel.writeString(RECEIVER_MODEL);
            parcel.writeString(RECEIVER_VERSION);
            parcel.setDataPosition(0);
            CastDevice device = CastDevice.CREATOR.createFromParcel(parcel);
            Bundle extras = new Bundle();
            device.putInBundle(extras);
            return extras;
        } finally {
            parcel.recycle();
        }
    }

    private boolean anyRecordRequestsReceiverDiscovery() {
        for (CallbackRecord record : records) {
            if (requestsReceiverDiscovery(record.selector, record.flags)) {
                return true;
            }
        }
        return false;
    }

    private static boolean requestsReceiverDiscovery(MediaRouteSelector selector, int flags) {
        if ((flags & (CALLBACK_FLAG_REQUEST_DISCOVERY | CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)) == 0) {
            return false;
        }
        for (String category : selector.getControlCategories()) {
            if (category.startsWith(CastMediaControlIntent.CATEGORY_CAST)) {
                return true;
            }
        }
        return false;
    }

    private static void postOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private CallbackRecord findRecord(Callback callback) {
        for (CallbackRecord record : records) {
            if (record.callback == callback) {
                return record;
            }
        }
        return null;
    }

    private synchronized List<CallbackRecord> snapshotRecords() {
        return new ArrayList<CallbackRecord>(records);
    }

    private static final class CallbackRecord {
        final Callback callback;
        MediaRouteSelector selector;
        int flags;

        CallbackRecord(Callback callback, MediaRouteSelector selector, int flags) {
            this.callback = callback;
            this.selector = selector;
            this.flags = flags;
        }

        boolean wants(RouteInfo route) {
            return (flags & CALLBACK_FLAG_UNFILTERED_EVENTS) != 0 || route.matchesSelector(selector);
        }
    }

    /** Route events; every method does nothing unless overridden. */
    public abstract static class Callback {

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    /**
     * A route. The default route supports the live audio and live video categories; the
     * stand-in receiver's route supports every Cast category (any application id).
     */
    public static class RouteInfo {

        private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
        private static final String CATEGORY_LIVE_VIDEO = "android.media.intent.category.LIVE_VIDEO";

        private final String id;
        private final String name;
        private final boolean isDefault;
        private final Bundle extras;

        RouteInfo(String id, String name, boolean isDefault, Bundle extras) {
            this.id = id;
            this.name = name;
            this.isDefault = isDefault;
            this.extras = extras;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isDefault() {
            return isDefault;
        }

        /** For the receiver's route, the bundle CastDevice.getFromBundle reads; null for the default route. */
        public Bundle getExtras() {
            return extras;
        }

        public boolean supportsControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (isDefault) {
                return category.equals(CATEGORY_LIVE_AUDIO) || category.equals(CATEGORY_LIVE_VIDEO);
            }
            return category.startsWith(CastMediaControlIntent.CATEGORY_CAST);
        }

        /** True when the route supports at least one of the selector's categories. */
        public boolean matchesSelector(MediaRouteSelector selector) {
            if (selector == null) {
                throw new IllegalArgumentException("selector must not be null");
            }
            for (String category : selector.getControlCategories()) {
                if (supportsControlCategory(category)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "MediaRouter.RouteInfo{ id=" + id + ", name=" + name + " }";
        }
    }
}
