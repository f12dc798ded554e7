package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

import java.util.ArrayList;

/**
 * Adapter of the side drawer's list. Each row is the view its SideBarItem builds, and a tap on a
 * row is handed to that item. It also owns the drawer toggle, which turns the toolbar's burger
 * drawable into an arrow while the drawer slides open.
 */
public class SideBarAdapter extends BaseAdapter {

    /**
     * Factory that the dispatcher uses to create the adapter; a client app may replace it.
     */
    public static class SideBarAdapterFactory {
        public SideBarAdapter create(PageActivity activity, ListView drawerList, Toolbar toolbar, DrawerLayout drawerLayout, ArrayList<SideBarItem> dataList, DrawerArrowDrawable toggleArrowDrawable) {
            return new SideBarAdapter(activity, drawerList, toolbar, drawerLayout, dataList, toggleArrowDrawable);
        }
    }

    protected Context context;
    protected PageActivity activity;
    protected ListView drawerList;
    protected Toolbar toolbar;
    protected DrawerLayout mDrawerLayout;
    protected ArrayList<SideBarItem> dataList;
    protected ActionBarDrawerToggle toggle;
    protected int backgroundColor;
    protected int textColor;

    protected SideBarAdapter(PageActivity activity, ListView drawerList, Toolbar toolbar, DrawerLayout drawerLayout, ArrayList<SideBarItem> dataList, DrawerArrowDrawable toggleArrowDrawable) {
        this.context = activity;
        this.activity = activity;
        this.drawerList = drawerList;
        this.toolbar = toolbar;
        this.mDrawerLayout = drawerLayout;
        this.dataList = dataList == null ? new ArrayList<SideBarItem>() : dataList;

        // The toggle only animates the burger drawable that PageActivity put in the toolbar; the
        // action bar shows no home indicator of its own.
        toggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.sidebar_drawer_open, R.string.sidebar_drawer_close);
        if (toggleArrowDrawable != null) {
            toggle.setDrawerArrowDrawable(toggleArrowDrawable);
        }
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SideBarItem item = getItem(position);
                if (item != null) {
                    item.onClick(view);
                }
            }
        });
    }

    /**
     * Replaces the items, keeping the current colours.
     */
    public void updateSettingsAdapter(ArrayList<SideBarItem> dataList) {
        this.dataList = dataList == null ? new ArrayList<SideBarItem>() : dataList;
        notifyDataSetChanged();
    }

    /**
     * Replaces the items and the row background and text colours.
     */
    public void updateSettingsAdapter(int backgroundColor, int textColor, ArrayList<SideBarItem> dataList) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        // Not routed through the one-argument form, which subclasses route back here.
        this.dataList = dataList == null ? new ArrayList<SideBarItem>() : dataList;
        notifyDataSetChanged();
    }

    /**
     * Returns the drawer toggle, to forward configuration changes to it.
     */
    public ActionBarDrawerToggle getToggle() {
        return toggle;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public SideBarItem getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are rebuilt by their item on every call, because items differ in layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView();
    }
}
