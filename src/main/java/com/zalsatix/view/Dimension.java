package com.zalsatix.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * An immutable width and height pair, in dp or in pixels, with the sums and fits the chat needs to
 * size emoticons.
 */
public class Dimension {

    private final int width;
    private final int height;

    /**
     * Builds a dimension of the given width and height.
     */
    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The screen size in dp.
     */
    public static Dimension getScreenDpDimensions(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Dimension(Math.round(metrics.widthPixels / metrics.density),
                Math.round(metrics.heightPixels / metrics.density));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * This dimension less the other one, each side on its own.
     */
    public Dimension minus(Dimension other) {
        return new Dimension(width - other.width, height - other.height);
    }

    /**
     * True when both sides are strictly smaller than the other's.
     */
    public boolean smallerThan(Dimension other) {
        return width < other.width && height < other.height;
    }

    /**
     * The largest dimension with this one's aspect ratio that fits inside the other one.
     */
    public Dimension fitIn(Dimension bounds) {
        if (width <= 0 || height <= 0) {
            return new Dimension(Math.max(0, Math.min(width, bounds.width)), Math.max(0, Math.min(height, bounds.height)));
        }
        double scale = Math.min((double) bounds.width / width, (double) bounds.height / height);
        return new Dimension((int) Math.floor(width * scale), (int) Math.floor(height * scale));
    }

    /**
     * This dimension, taken as dp, converted to pixels for the device's screen density.
     */
    public Dimension toRealSize() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return new Dimension(Math.round(width * density), Math.round(height * density));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dimension)) {
            return false;
        }
        Dimension other = (Dimension) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
