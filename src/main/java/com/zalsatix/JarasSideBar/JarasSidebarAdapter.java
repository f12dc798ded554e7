/*
 * Sidebar adapter that locks the drawer to fixed colors, soft white and black. Both
 * updateSettingsAdapter overloads end up passing those colors to the base class and set the same
 * background on the drawer layout. The nested factory lets shared sidebar code create this
 * subclass.
 */
package com.zalsatix.JarasSideBar;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsatix.AlJarasTV.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.sidebar.SideBarAdapter;
import com.zalsatix.eventbrowser.page.sidebar.SideBarItem;

import java.util.ArrayList;

public class JarasSidebarAdapter extends SideBarAdapter {

    public static class JarasSidebarAdapterFactory extends SideBarAdapterFactory {

        @Override
        public SideBarAdapter create(PageActivity activity, ListView drawerList, Toolbar toolbar, DrawerLayout drawerLayout, ArrayList<SideBarItem> dataList, DrawerArrowDrawable toggleArrowDrawable) {
            return new JarasSidebarAdapter(activity, drawerList, toolbar,drawerLayout, dataList, toggleArrowDrawable);
        }
    }

    /**
     * These initializers run after the superclass constructor returns, so they read the context
     * set up by the base class.
     */
    private int bColor = context.getResources().getColor(R.color.soft_white);
    private int tColor = context.getResources().getColor(R.color.black);

    protected JarasSidebarAdapter(PageActivity activity, ListView drawerList, Toolbar toolbar, DrawerLayout drawerLayout, ArrayList<SideBarItem> dataList, DrawerArrowDrawable toggleArrowDrawable) {
        super(activity, drawerList, toolbar, drawerLayout,dataList, toggleArrowDrawable);

    }

    @Override
    public void updateSettingsAdapter(ArrayList<SideBarItem> dataList) {
        // Routes to the three-argument overload, so both entry points share one color path.
        updateSettingsAdapter(bColor, tColor, dataList);
    }

    @Override
    public void updateSettingsAdapter(int backgroundColor, int actionBarColor, ArrayList<SideBarItem> dataList) {
        super.updateSettingsAdapter(bColor, tColor, dataList);
        mDrawerLayout.setBackgroundColor(bColor);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
}
