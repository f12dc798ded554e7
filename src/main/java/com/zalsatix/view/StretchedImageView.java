/*
 * Measures the view at the full width offered, with a height scaled by the drawable's aspect ratio
 * whenever the drawable has a known size.
 */
package com.zalsatix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that fills its width and takes the height that keeps the image's aspect ratio.
 */
public class StretchedImageView extends AppCompatImageView {

    public StretchedImageView(Context context) {
        super(context);
    }

    public StretchedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StretchedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Otherwise normal measuring is used: with no drawable, a drawable without intrinsic size,
        // or a width spec of zero, so the division below never divides by zero.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || width == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Integer maths truncates: a 400x300 drawable at 1080 px width gives 1080 * 300 / 400 =
        // 810 px. The height spec is not consulted.
        int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
