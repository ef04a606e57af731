// Stand-in for androidx.mediarouter's MediaRouteActionProvider: the cast menu item's provider.
// The item is visible only while a route other than the default one matches the selector, and
// its action view is a MediaRouteButton.
package androidx.mediarouter.app;

import android.content.Context;
import android.view.View;

import androidx.core.view.ActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.lang.ref.WeakReference;

public class MediaRouteActionProvider extends ActionProvider {

    private final MediaRouter router;
    private final RouterCallback callback;
    private MediaRouteSelector selector = new MediaRouteSelector.Builder().build();
    private MediaRouteButton button;

    public MediaRouteActionProvider(Context context) {
        super(context);
        router = MediaRouter.getInstance(context);
        callback = new RouterCallback(this);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        if (this.selector.getControlCategories().equals(selector.getControlCategories())) {
            return;
        }
        this.selector = selector;
        router.removeCallback(callback);
        if (!selector.getControlCategories().isEmpty()) {
            router.addCallback(selector, callback, 0);
        }
        if (button != null) {
            button.setRouteSelector(selector);
        }
        refreshVisibility();
    }

    /** The button made by onCreateActionView, or null while no action view was made. */
    public MediaRouteButton getMediaRouteButton() {
        return button;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateActionView() {
        if (button == null) {
            button = new MediaRouteButton(getContext());
            button.setRouteSelector(selector);
        }
        return button;
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (!route.isDefault() && route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    // Holds the provider weakly: menus are inflated again and again, and a provider that is gone
    // unregisters its callback at the next route event.
    private static final class RouterCallback extends MediaRouter.Callback {

        private final WeakReference<MediaRouteActionProvider> provider;

        RouterCallback(MediaRouteActionProvider provider) {
            this.provider = new WeakReference<MediaRouteActionProvider>(provider);
        }

        private void refresh(MediaRouter router) {
            MediaRouteActionProvider current = provider.get();
            if (current == null) {
                router.removeCallback(this);
            } else {
                current.refreshVisibility();
            }
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refresh(router);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refresh(router);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refresh(router);
        }
    }
}
