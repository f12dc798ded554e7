/*
 * Language sidebar item whose accordion is painted with the app's primary color. The color is read
 * once in the constructor, and the adapter returned by getLanguagesAdapter applies it again each
 * time a layout is set.
 */
package com.zalsatix.JarasSideBar;

import android.widget.LinearLayout;

import com.zalsatix.AlJarasTV.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.sidebar.LanguageItem;
import com.zalsatix.model.Settings;

public class JarasLanguagesItem extends LanguageItem {

    private int sideBarColor;

    public JarasLanguagesItem(PageActivity activity, Settings settings, int firstTextColor, int secondTextColor) {
        super(activity, settings, firstTextColor, secondTextColor);
        this.sideBarColor = activity.getResources().getColor(R.color.primary_app_color);
    }

    @Override
    protected LanguagesAdapter getLanguagesAdapter() {
        return new ArabnowLanguagesAdapter();
    }

    protected class ArabnowLanguagesAdapter extends LanguagesAdapter{

        protected ArabnowLanguagesAdapter(){
            super();
        }

        @Override
        protected void setLinearLayout(LinearLayout linearLayout) {
            // Colors the accordion only after the base method has run; when accordion is null the
            // layout is left uncolored.
            super.setLinearLayout(linearLayout);
            if (accordion != null){
                accordion.setBackgroundColor(sideBarColor);
            }
        }
    }

}
