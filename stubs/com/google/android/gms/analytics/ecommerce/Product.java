/* Stand-in for the Play services app's analytics ecommerce product (analytics.ecommerce.Product). */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * A product in an ecommerce hit: name, price, category.
 */
public class Product {
    private final Map<String, String> params = new HashMap<>();

    public Product setName(String name) {
        params.put("nm", name);
        return this;
    }

    public Product setPrice(double price) {
        params.put("pr", Double.toString(price));
        return this;
    }

    public Product setCategory(String category) {
        params.put("ca", category);
        return this;
    }

    /** The product's parameters, keyed by their suffix after "&prN". */
    public Map<String, String> toParams() {
        return new HashMap<>(params);
    }
}
