package com.zalsatix.model.dynamicauthentication;

import android.graphics.Color;
import android.widget.TextView;

import java.io.Serializable;

/**
 * Title and colours of a server-described UI element (a field, a submit button, the
 * forgot-password link). Colours come as strings such as "#RRGGBB" or "#AARRGGBB"; a missing or
 * unreadable colour falls back to a default.
 */
public class Style implements Serializable {
    private String title;
    private String fontColor;
    private String hintFontColor;
    private String backgroundColor;

    public String getTitle() {
        return title;
    }

    public int getFontColor() {
        return parse(fontColor, Color.BLACK);
    }

    public int getHintFontColor() {
        return parse(hintFontColor, Color.GRAY);
    }

    public int getBackgroundColor() {
        return parse(backgroundColor, Color.TRANSPARENT);
    }

    /**
     * Shows the title in the view with the font colour, and paints the background when one is set.
     */
    public void copyStyleIntoView(TextView view) {
        view.setText(getTitle());
        view.setTextColor(getFontColor());
        if (backgroundColor != null) {
            view.setBackgroundColor(getBackgroundColor());
        }
    }

    private static int parse(String color, int fallback) {
        if (color == null || color.isEmpty()) {
            return fallback;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
