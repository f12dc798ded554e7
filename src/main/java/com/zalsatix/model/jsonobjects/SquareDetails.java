/*
 * Optional display settings for a square tile, where every field may be missing. Each getter
 * replaces a missing value with a default, so callers always get a usable value, while
 * isInitialized tells whether the key string settings were supplied at all.
 */
package com.zalsatix.model.jsonobjects;

import java.io.Serializable;

public class SquareDetails  implements Serializable{
    private String verticalAlignment; // Nullable
    private String horizontalAlignment; //Nullable

    private String fontColor; //Nullable
    private String textBackgroundColor; //Nullable

    private Boolean border;
    private Boolean fontBold;
    private Double textBackgroundAlpha;
    private Float fontSize;

    private Double verticalOffset;
    private Double horizontalOffset;

    /**
     * Only both alignments and the text background color count; font color, size, border and
     * offsets may be missing and the object still counts as initialized.
     */
    public boolean isInitialized() {
        if (verticalAlignment == null || verticalAlignment.isEmpty()
                || horizontalAlignment == null || horizontalAlignment.isEmpty()
                || textBackgroundColor == null || textBackgroundColor.isEmpty())
            return false;
        return true;
    }

    public String getVerticalAlignment() {
        if (verticalAlignment == null || verticalAlignment.isEmpty())
            return "center";
        return verticalAlignment;
    }

    public String getHorizontalAlignment() {
        if (horizontalAlignment == null || horizontalAlignment.isEmpty())
            return "center";
        return horizontalAlignment;
    }

    public int getVerticalOffset() {
        // Math.floor rounds toward negative infinity before the cast, so 2.7 gives 2 but -1.5
        // gives -2.
        return verticalOffset == null ? 0 : (int) Math.floor(verticalOffset);
    }

    public int getHorizontalOffset() {
        return horizontalOffset == null ? 0 : (int) Math.floor(horizontalOffset);
    }

    public boolean isBorder() {
        // A missing flag means no border.
        return border == null ? false : border;
    }

    public float getFontSize() {
        // A missing size gives 18.
        return fontSize == null ? 18 : fontSize;
    }

    public String getTextBackgroundColor() {
        // The default has zero alpha, so a missing color draws no text background.
        return textBackgroundColor == null || textBackgroundColor.isEmpty() ? "#00FFFFFF" : textBackgroundColor;
    }

    public String getFontColor() {
        return fontColor == null || fontColor.isEmpty() ? "#000000" : fontColor;
    }

    public boolean isFontBold() {
        return fontBold == null ? false : fontBold;
    }

    public double getTextBackgroundAlpha() {
        // A missing alpha gives 1, the full value.
        return textBackgroundAlpha == null ? 1 : textBackgroundAlpha;
    }

}
