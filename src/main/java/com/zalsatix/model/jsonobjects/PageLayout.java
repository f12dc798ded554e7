package com.zalsatix.model.jsonobjects;

import android.content.Context;

import com.zalsatix.eventbrowser.R;

import java.io.Serializable;

public class PageLayout  implements Serializable{
    int standardNumberOfColumns;
    int minSquareIconSize;
    int maxSquareIconSize;
    int spacingBetweenIcons;

    Boolean navigationTabOnBottom;

    public int getStandardNumberOfColumns() {
        // An unset int reads as 0, which is treated as the default of 2 columns.
        return standardNumberOfColumns==0?2:standardNumberOfColumns;
    }


    public int getMinSquareIconSize() {
        return minSquareIconSize;
    }



    public int getMaxSquareIconSize() {
        return maxSquareIconSize;
    }



    public int getSpacingBetweenIcons() {
        return spacingBetweenIcons;
    }

    public boolean getNavigationTabOnBottom(Context context) {
        // Boxed so an absent value stays null and falls back to the boolean resource: tabs on
        // top means not on the bottom.
        if (navigationTabOnBottom == null) {
            return !context.getResources().getBoolean(R.bool.tabsPositionTop);
        }
        return navigationTabOnBottom;
    }

}
