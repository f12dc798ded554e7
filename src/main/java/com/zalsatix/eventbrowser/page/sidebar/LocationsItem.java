/*
 * Provides the sidebar row for choosing one of the stored geofence locations. getView builds the
 * shared drawer row. onClick reads the locations from preferences and sorts them by the device
 * position when the page activity has one. It then shows a dialog listing their names. Picking a
 * name saves that location's id, deletes the cached tree and restarts at the splash activity in a
 * cleared task.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.geo.LocationSorter;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.Location;
import com.zalsatix.model.Locations;

import java.util.List;

public class LocationsItem extends SideBarItem {
    private static final String TAG = SideBarItem.class.getName();


    /**
     * getLocationsItem creates this item only when more than one location is stored, and onClick
     * relies on those locations still being available.
     */
    protected LocationsItem(PageActivity pageActivity, int backgroundColor, int fontColor){
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        LayoutInflater inflater = (LayoutInflater) pageActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.drawer_list_item, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        TextView title = (TextView) view.findViewById(R.id.title);
        applyColorFilter(icon);
        icon.setImageResource(R.drawable.side_item_locations);
        view.setBackgroundColor(backgroundColor);
        title.setTextColor(fontColor);
        title.setText(R.string.locations);

        if (typeface != null)
            title.setTypeface(typeface);

        return view;
    }

    @Override
    public void onClick(View v) {
        Locations locations = IliApplication.getInstance().getPreferencesManager().getGeoFencesLocations();
        List<Location> locationList = locations.getLocations();

        android.location.Location currentLocation = pageActivity.getCurrentLocation();
        // Without a current position, the list keeps its stored order.
        if (currentLocation != null) {
            LocationSorter sorter = new LocationSorter(currentLocation, locationList);
            locationList = sorter.getSortedLocations();
        }
        // Names are copied in list order, so the dialog index maps to the same index in the list.
        // Example: with a sorted list [B, A], choosing item 0 saves the id of B.
        String[] locationNames = new String[locationList.size()];

        for (int i = 0; i <locationNames.length; i++) {
            locationNames[i] = locationList.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(pageActivity, R.style.AppSpecializedDialogs);
        builder.setTitle("Pick a location");

        // Final copy so the dialog callback can capture the possibly sorted list.
        final List<Location> f_locationList = locationList;
        builder.setItems(locationNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                IliApplication.getInstance().getPreferencesManager().saveLocationId(f_locationList.get(which).get_id());
                // The old location's tree must not be reused by the splash.
                IliApplication.getInstance().deleteCacheTree();

                Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getSplashActivityClass());
                // These flags clear the whole existing task, so the splash starts alone; finish
                // also ends this page.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                pageActivity.startActivity(intent);
                pageActivity.finish();
            }
        });
        builder.show();
    }
}
