/*
 * Leaves sidebar icons unfiltered: filterSidebarIcons does nothing with the icon it receives.
 */
package com.zalsatix;

import android.widget.ImageView;

import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.utils.IliColorUtil;

public class JarasColorUtil extends IliColorUtil {

    @Override
    public void filterSidebarIcons(PageActivity activity, ImageView icon) {

    }

}
