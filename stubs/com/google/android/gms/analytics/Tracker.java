/* Stand-in for the Play services app's analytics tracker (analytics.Tracker): it keeps every hit it
   was sent (getSentHits), each merged with the tracker's own parameters as the service would send it. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits; parameters set on the tracker go with every later hit.
 */
public class Tracker {
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    /** Sets a parameter (e.g. "&cu", the currency code) for this and later hits. */
    public synchronized void set(String key, String value) {
        params.put(key, value);
    }

    /** Sets the screen name ("&cd") for later hits. */
    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Sends a hit built by HitBuilders; the tracker's parameters are added to it. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(params);
        sent.putAll(hit);
        sentHits.add(sent);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }
}
