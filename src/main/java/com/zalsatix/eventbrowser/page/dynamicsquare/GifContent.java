/*
 * Holds a GIF's optional size and URL, plus a loop count that defaults to -1 and padding that
 * defaults to 0.
 */
package com.zalsatix.eventbrowser.page.dynamicsquare;

import android.support.annotation.Nullable;

public class GifContent {

  private Integer width, height, loop, padding;
  private String url;

  @Nullable
  public Integer getWidth() {
    return width;
  }

  @Nullable
  public Integer getHeight() {
    return height;
  }

  @Nullable
  public String getUrl() {
    return url;
  }

  public int getLoop() {
    // When no loop count is set, -1 is returned in place of null.
    return loop == null ? -1 : loop;
  }

  public int getPadding() {
    return padding == null ? 0 : padding;
  }

}
