// Stand-in for androidx.mediarouter's MediaRouteSelector: an immutable list of control
// categories, built with MediaRouteSelector.Builder.
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike androidx's selector, it does not override equals or hashCode, so two selectors with the
 * same categories compare unequal; compare getControlCategories() instead.
 */
public final class MediaRouteSelector {

    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(new ArrayList<String>(controlCategories));
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{ controlCategories=" + controlCategories + " }";
    }

    public static final class Builder {

        private final List<String> categories = new ArrayList<String>();

        public Builder() {
        }

        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(categories);
        }
    }
}
