/* Stand-in for Fresco's image view (com.facebook.drawee.view.SimpleDraweeView): an ImageView that
   hands its controller's image to Picasso (GIFs show their first frame). */
package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.squareup.picasso.Picasso;

/**
 * Shows the image of its controller.
 */
public class SimpleDraweeView extends ImageView {
    private AbstractDraweeController controller;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Sets the controller and loads its image. */
    public void setController(AbstractDraweeController controller) {
        this.controller = controller;
        if (controller == null || controller.getUri() == null) {
            setImageDrawable(null);
            return;
        }
        Picasso.with(getContext()).load(controller.getUri()).into(this);
    }

    public AbstractDraweeController getController() {
        return controller;
    }
}
