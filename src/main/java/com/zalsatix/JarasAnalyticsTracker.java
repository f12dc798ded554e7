/*
 * Sends Google Analytics hits for page and live stream screen views, login or sign-up choices,
 * in-app purchases and live stream tab and gift events. Each method logs at info level, then gets
 * the one shared tracker from JarasApplication.getDefaultTracker, builds a single hit and sends
 * it. Anything thrown inside the try, including a failed cast of the application, is logged and
 * dropped, so the caller goes on. Values set on the tracker itself, such as the screen name and
 * currency, stay on that shared tracker for later hits. JarasApplication.fillDispatcher registers
 * this class with the dispatcher.
 */
package com.zalsatix;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.authentication.AuthenticationType;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Page;
import com.zalsatix.utils.AnalyticsTracker;

public class JarasAnalyticsTracker extends AnalyticsTracker {
    public static final String TAG = JarasAnalyticsTracker.class.getSimpleName();

    @Override
    public void trackPageView(Context context, int position, Page page) {
        Log.i(TAG, "trackPageView: " + page.getTitle());
        try {
            // The tracker comes from the application object, not from the context argument, so the
            // context goes unused here.
            Tracker tracker = ((JarasApplication) IliApplication.getInstance()).getDefaultTracker();
            // The screen name is set on the tracker rather than on the hit, so every later hit
            // from this tracker carries it until another screen view replaces it.
            tracker.setScreenName(page.getTitle());
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .build());
        } catch (Exception e) {
            Log.e(TAG, "Error while sending tracker hit for Google Analytics", e);
        }
    }

    @Override
    public void trackLivestreamView(Context context, LiveStream liveStream) {
        Log.i(TAG, "trackLivestreamView: " + liveStream.getName());
        try {
            Tracker tracker = ((JarasApplication) IliApplication.getInstance()).getDefaultTracker();
            tracker.setScreenName(liveStream.getName());
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .build());
        } catch (Exception e) {
            Log.e(TAG, "Error while sending tracker hit for Google Analytics", e);
        }
    }

    @Override
    public void trackLoginOrRegistration(Context context, AuthenticationType authenticationType) {
        String action;
        // All three social sign-up types become the single action "Social Login". Any type not
        // listed returns at once, so no hit is sent and nothing is logged.
        switch (authenticationType) {
            case socialMediaSignUpFacebook:
            case socialMediaSignUpTwitter:
            case socialMediaSignUpGooglePlus:
                action = "Social Login";
                break;
            case signUp:
                action = "Sign Up";
                break;
            case customLogin:
                action = "Login";
                break;
            case guest:
                action = "Skip Auth";
                break;
            default:
                return;
        }
        Log.i(TAG, "trackLoginOrRegistration: " + authenticationType.toString());
        try {
            Tracker tracker = ((JarasApplication) IliApplication.getInstance()).getDefaultTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Application")
                    .setAction(action)
                    .build());
        } catch (Exception e) {
            Log.e(TAG, "Error while sending tracker hit for Google Analytics", e);
        }
    }

    @Override
    public void trackInAppPurchase(Context context, PurchaseMetadata purchaseMetadata) {
        Log.i(TAG, "trackInAppPurchase: " + purchaseMetadata.getId());
        try {
            Tracker tracker = ((JarasApplication) IliApplication.getInstance()).getDefaultTracker();
            // The "&cu" field sets the currency on the shared tracker, so it also goes with any
            // later hit until another purchase sets it again.
            tracker.set("&cu", purchaseMetadata.getCurrencyCode());

            // The product is named by the purchase id and categorised by purchase type, and its
            // price comes from the metadata.
            Product product = new Product()
                    .setName(purchaseMetadata.getId())
                    .setPrice(purchaseMetadata.getPrice())
                    .setCategory(purchaseMetadata.getType());
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("In App Purchase")
                    .setAction("Purchase")
                    .addProduct(product)
                    .setProductAction(productAction)
                    .build());
        } catch (Exception e) {
            Log.e(TAG, "Error while sending tracker hit for Google Analytics", e);
        }
    }

    @Override
    public void trackLivestreamChildPageView(Context context, LiveStream liveStream, int id, Node node, String title) {
        Log.i(TAG, "trackLivestreamChildPageView: "
                + "liveStream=" + liveStream.getName()
                + " position=" + id
                + " node=" + node.toString()
                + " title=" + title);
        try {
            Tracker tracker = ((JarasApplication) IliApplication.getInstance()).getDefaultTracker();
            // Only the stream name and title go into the label, for example "News - Chat". The id
            // and node are only logged.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Live Stream")
                    .setAction("Tab View")
                    .setLabel(liveStream.getName() + " - " + title)
                    .build());
        } catch (Exception e) {
            Log.e(TAG, "Error while sending tracker hit for Google Analytics", e);
        }
    }

    @Override
    public void trackLivestreamGiftOpen(Context context, LiveStream liveStream) {
        Log.i(TAG, "trackLivestreamGiftOpen: " + "liveStream=" + liveStream.getName());
        try {
            Tracker tracker = ((JarasApplication) IliApplication.getInstance()).getDefaultTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Live Stream")
                    .setAction("Gift Open")
                    .setLabel(liveStream.getName())
                    .build());
        } catch (Exception e) {
            Log.e(TAG, "Error while sending tracker hit for Google Analytics", e);
        }
    }

    @Override
    public void trackLivestreamGiftSend(Context context, LiveStream liveStream, Emoticon emoticon, int count) {
        Log.i(TAG, "trackLivestreamGiftSend: "
                + "liveStream=" + liveStream.getName()
                + " emoticon=" + emoticon.getUrl()
                + " count=" + count);
        try {
            Tracker tracker = ((JarasApplication) IliApplication.getInstance()).getDefaultTracker();
            // The value is count times the emoticon price: 3 gifts priced 50 send 150.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Live Stream")
                    .setAction("Gift Send")
                    .setLabel(liveStream.getName() + " - " + emoticon.getName())
                    .setValue(count * emoticon.getPrice())
                    .build());
        } catch (Exception e) {
            Log.e(TAG, "Error while sending tracker hit for Google Analytics", e);
        }
    }

    @Override
    public void trackLivestreamGiftDismiss(Context context, LiveStream liveStream, Emoticon emoticon, int count) {
        Log.i(TAG, "trackLivestreamGiftDismiss: "
                + "liveStream=" + liveStream.getName()
                + " emoticon=" + emoticon.getUrl()
                + " count=" + count);
        try {
            Tracker tracker = ((JarasApplication) IliApplication.getInstance()).getDefaultTracker();
            // Same label and value rule as a sent gift, under the action "Gift Dismiss".
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Live Stream")
                    .setAction("Gift Dismiss")
                    .setLabel(liveStream.getName() + " - " + emoticon.getName())
                    .setValue(count * emoticon.getPrice())
                    .build());
        } catch (Exception e) {
            Log.e(TAG, "Error while sending tracker hit for Google Analytics", e);
        }
    }
}
