/*
 * Holds display settings for an image with overlaid text. Text, image and size getters return null
 * when unset, while the other getters fill defaults instead: centred alignment, white text, a
 * translucent black shadow, size 16, and empty strings for crop, weight and style.
 */
package com.zalsatix.eventbrowser.page.dynamicsquare;

import android.support.annotation.Nullable;

public class ImageWithTextContent {

  private String text, image, horizontalAlignment,
      verticalAlignment, textColor, shadowColor, crop, fontWeight, fontStyle;
  private Integer width, height, fontSize;

  @Nullable
  public String getText() {
    return text;
  }

  @Nullable
  public String getImage() {
    return image;
  }

  public String getCrop() {
    return crop == null ? "" : crop;
  }

  @Nullable
  public Integer getWidth() {
    return width;
  }

  @Nullable
  public Integer getHeight() {
    return height;
  }

  public String getVerticalAlignment() {
    return verticalAlignment != null ? verticalAlignment : "center";
  }

  public String getHorizontalAlignment() {
    return horizontalAlignment != null ? horizontalAlignment : "center";
  }

  public String getTextColor() {
    return textColor == null ? "#ffffff" : textColor;
  }

  public String getShadowColor() {
    // The default is an ARGB hex string whose alpha byte 0x55 gives about one third opacity.
    return shadowColor == null ? "#55000000" : shadowColor;
  }

  public int getFontSize() {
    return fontSize == null ? 16 : fontSize;
  }

  public String getFontWeight() {
    return fontWeight == null ? "" : fontWeight;
  }

  public String getFontStyle() {
    return fontStyle == null ? "" : fontStyle;
  }

}
