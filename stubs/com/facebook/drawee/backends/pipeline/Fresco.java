/* Stand-in for Fresco (com.facebook.drawee.backends.pipeline.Fresco), a native image pipeline:
   its controllers only carry the image address, which SimpleDraweeView hands to Picasso. */
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

/**
 * Entry point of the image pipeline.
 */
public class Fresco {

    /** Would start the native pipeline; the stand-in needs nothing. */
    public static void initialize(Context context) {
    }

    /** A builder for a view's controller. */
    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
