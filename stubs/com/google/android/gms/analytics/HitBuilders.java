/* Stand-in for the Play services app's analytics hit builders (analytics.HitBuilders): each builds
   the measurement-protocol parameters of one hit. */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for screen-view and event hits.
 */
public class HitBuilders {

    /**
     * Common part: parameters and ecommerce data.
     */
    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> params = new HashMap<>();
        private int products;

        protected HitBuilder(String hitType) {
            params.put("&t", hitType);
        }

        @SuppressWarnings("unchecked")
        public T set(String key, String value) {
            params.put(key, value);
            return (T) this;
        }

        /** Adds a product ("&prN..." parameters). */
        public T addProduct(Product product) {
            products++;
            for (Map.Entry<String, String> e : product.toParams().entrySet()) {
                set("&pr" + products + e.getKey(), e.getValue());
            }
            return set("&pr" + products, "");
        }

        /** Sets the ecommerce action ("&pa"). */
        public T setProductAction(ProductAction action) {
            return set("&pa", action.getAction());
        }

        /** The hit's parameters. */
        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    /**
     * A screen-view hit; the screen name comes from the tracker.
     */
    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    /**
     * An event hit: category, action, label and value.
     */
    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
