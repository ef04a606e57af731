// Stand-in for androidx.mediarouter's MediaRouteButton: a Button labelled "Cast" instead of the
// cast icon, and no route chooser dialog. A click selects the first discovered route that
// matches the selector (after discovering one when none is known yet); while such a route is
// selected, a click selects the default route, which stops casting.
package androidx.mediarouter.app;

import android.content.Context;
import android.widget.Button;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public class MediaRouteButton extends Button {

    private MediaRouteSelector selector = new MediaRouteSelector.Builder().build();

    public MediaRouteButton(Context context) {
        super(context);
        setText("Cast");
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        this.selector = selector;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        return chooseRoute() || handled;
    }

    private boolean chooseRoute() {
        if (selector.getControlCategories().isEmpty()) {
            return false;
        }
        final MediaRouter router = MediaRouter.getInstance(getContext());
        MediaRouter.RouteInfo selected = router.getSelectedRoute();
        if (!selected.isDefault() && selected.matchesSelector(selector)) {
            router.selectRoute(router.getDefaultRoute());
            return true;
        }
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (!route.isDefault() && route.matchesSelector(selector)) {
                router.selectRoute(route);
                return true;
            }
        }
        final MediaRouteSelector wanted = selector;
        router.addCallback(wanted, new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo route) {
                if (route.matchesSelector(wanted)) {
                    r.removeCallback(this);
                    r.selectRoute(route);
                }
            }
        }, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        return true;
    }
}
