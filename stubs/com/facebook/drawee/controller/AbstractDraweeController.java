/* Stand-in for Fresco's controller (com.facebook.drawee.controller.AbstractDraweeController): it
   carries what a SimpleDraweeView should show. */
package com.facebook.drawee.controller;

import android.net.Uri;

/**
 * The image address and display options of a SimpleDraweeView.
 */
public class AbstractDraweeController {
    private final Uri uri;
    private final boolean tapToRetryEnabled;
    private final boolean autoPlayAnimations;

    public AbstractDraweeController(Uri uri, boolean tapToRetryEnabled, boolean autoPlayAnimations) {
        this.uri = uri;
        this.tapToRetryEnabled = tapToRetryEnabled;
        this.autoPlayAnimations = autoPlayAnimations;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isTapToRetryEnabled() {
        return tapToRetryEnabled;
    }

    public boolean isAutoPlayAnimations() {
        return autoPlayAnimations;
    }
}
