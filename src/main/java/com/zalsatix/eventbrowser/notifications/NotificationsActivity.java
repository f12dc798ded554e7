/*
 * Shows the notifications screen. onCreate sets up the toolbar and adds NotificationsFragment to
 * the content frame. The options menu places a toggle that reads and writes the stored
 * push-notification setting. Back presses go to the fragment first, and the activity handles them
 * only when the fragment does not consume them.
 */
package com.zalsatix.eventbrowser.notifications;

import android.os.Bundle;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;

public class NotificationsActivity extends IliActivity {

    private Toolbar my_toolbar;

    private ToggleButton toggle_notifications;
    private boolean notificationsOn;

    private ActionMenuView actionMenu_toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // The setting is read again when the menu is built, so the toggle reflects the stored
        // value at that moment.
        notificationsOn = IliApplication.getInstance().getPreferencesManager().loadPushNotifications();
        // Set up Toolbar
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        // The toolbar's own ActionMenuView is shown and receives the menu, rather than the menu
        // passed to onCreateOptionsMenu.
        actionMenu_toolbar = (ActionMenuView) my_toolbar.findViewById(R.id.actionMenu_toolbar);
        actionMenu_toolbar.setVisibility(View.VISIBLE);

        String activityTitle = getString(R.string.notifications);

        setSupportActionBar(my_toolbar);

        setToolbar(my_toolbar, activityTitle);

        styleActionBar();

        // The fragment is tagged with its simple class name, and onBackPressed finds it by the
        // same tag. A fragment that the fragment manager restored is kept.
        if (getSupportFragmentManager().findFragmentByTag(NotificationsFragment.class.getSimpleName()) == null)
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_notificationsContent, new NotificationsFragment(), NotificationsFragment.class.getSimpleName()).commit();

        onCreateEnd(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated into the toolbar's action menu, so the Menu argument stays empty.
        getMenuInflater().inflate(R.menu.menu_notifications, actionMenu_toolbar.getMenu());

        notificationsOn = IliApplication.getInstance().getPreferencesManager().loadPushNotifications();
        toggle_notifications = (ToggleButton) actionMenu_toolbar.getMenu().findItem(R.id.toggleNotifications).getActionView().findViewById(R.id.toggle_notifications);
        // The saved state is applied before the listener is attached, so setting it does not save
        // the value again or show a toast.
        toggle_notifications.setChecked(notificationsOn);

        toggle_notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each change only writes the preference and shows a message; no server request is
                // made here.
                if (isChecked) {
                    IliApplication.getInstance().getPreferencesManager().savePushNotifications(true);
                    Toast.makeText(NotificationsActivity.this, R.string.toggleNotificationsOn, Toast.LENGTH_LONG).show();
                } else {
                    IliApplication.getInstance().getPreferencesManager().savePushNotifications(false);
                    Toast.makeText(NotificationsActivity.this, R.string.toggleNotificationsOff, Toast.LENGTH_LONG).show();
                }
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The cast relies on the tag used in onCreate.
        NotificationsFragment fragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag(NotificationsFragment.class.getSimpleName());
        if( fragment != null ) {
            // The fragment returns true when it consumed the back press; otherwise the activity
            // handles it normally.
            if( !fragment.onBackPressed() ) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
