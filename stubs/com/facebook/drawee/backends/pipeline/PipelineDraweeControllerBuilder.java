/* Stand-in for Fresco's controller builder (com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder). */
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.AbstractDraweeController;

/**
 * Builds the controller of a SimpleDraweeView: image address and options.
 */
public class PipelineDraweeControllerBuilder {
    private Uri uri;
    private boolean tapToRetryEnabled;
    private boolean autoPlayAnimations;

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public PipelineDraweeControllerBuilder setUri(String uriString) {
        // An empty string becomes an empty Uri here, where Fresco treats it as no image.
        return setUri(uriString == null ? null : Uri.parse(uriString));
    }

    public PipelineDraweeControllerBuilder setTapToRetryEnabled(boolean enabled) {
        this.tapToRetryEnabled = enabled;
        return this;
    }

    public PipelineDraweeControllerBuilder setAutoPlayAnimations(boolean enabled) {
        this.autoPlayAnimations = enabled;
        return this;
    }

    public AbstractDraweeController build() {
        return new AbstractDraweeController(uri, tapToRetryEnabled, autoPlayAnimations);
    }
}
