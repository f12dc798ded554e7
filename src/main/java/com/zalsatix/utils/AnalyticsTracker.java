package com.zalsatix.utils;

import android.content.Context;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.authentication.AuthenticationType;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Page;

/**
 * Analytics hooks called by the screens. Every method does nothing here; a flavour registers a
 * subclass with the dispatcher (setAnalyticsTrackerClass) that sends the hits to its analytics
 * service. The dispatcher builds it with newInstance, so it keeps a public no-arg constructor.
 */
public class AnalyticsTracker {

    /**
     * Public no-arg constructor, used by the dispatcher.
     */
    public AnalyticsTracker() {
    }

    /**
     * Called when the page at the given tab position is shown.
     */
    public void trackPageView(Context context, int position, Page page) {
    }

    /**
     * Called when a live stream is opened.
     */
    public void trackLivestreamView(Context context, LiveStream liveStream) {
    }

    /**
     * Called after a login, a sign-up or a guest entry of the given kind.
     */
    public void trackLoginOrRegistration(Context context, AuthenticationType authenticationType) {
    }

    /**
     * Called after a completed purchase of coins.
     */
    public void trackInAppPurchase(Context context, PurchaseMetadata purchaseMetadata) {
    }

    /**
     * Called when a tab (child page) of a live stream is shown.
     */
    public void trackLivestreamChildPageView(Context context, LiveStream liveStream, int id, Node node, String title) {
    }

    /**
     * Called when the gift (emoticon) panel of a live stream is opened.
     */
    public void trackLivestreamGiftOpen(Context context, LiveStream liveStream) {
    }

    /**
     * Called when gifts are sent on a live stream.
     */
    public void trackLivestreamGiftSend(Context context, LiveStream liveStream, Emoticon emoticon, int count) {
    }

    /**
     * Called when a chosen gift is dismissed without being sent.
     */
    public void trackLivestreamGiftDismiss(Context context, LiveStream liveStream, Emoticon emoticon, int count) {
    }

    /**
     * What a tracked purchase tells about itself.
     */
    public interface PurchaseMetadata {

        /**
         * The product (bundle or SKU) id.
         */
        String getId();

        /**
         * The ISO 4217 currency code of the price.
         */
        String getCurrencyCode();

        /**
         * The price paid.
         */
        double getPrice();

        /**
         * The kind of purchase (e.g. "sms", "inapp").
         */
        String getType();
    }
}
