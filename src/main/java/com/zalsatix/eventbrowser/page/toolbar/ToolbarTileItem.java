package com.zalsatix.eventbrowser.page.toolbar;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Setting;
import com.zalsatix.model.Tile;

/**
 * Toolbar shortcut for a server setting: an icon that opens the setting's page as a tile.
 */
public class ToolbarTileItem {

    private IliActivity activity;
    private Setting setting;

    public ToolbarTileItem(IliActivity activity, Setting setting) {
        this.activity = activity;
        this.setting = setting;
    }

    /**
     * Returns the id of the tile built for a setting, "Settings" followed by its title, the same
     * id the registration forms use.
     */
    public static String getSettingId(Setting setting) {
        return "Settings" + setting.getTitle();
    }

    /**
     * Builds the tile node that shows the setting's url.
     */
    public static Node createSettingNode(Setting setting) {
        Tile tile = new Tile();
        tile.setLinkTo(setting.getUrl());
        tile.setId(getSettingId(setting));
        tile.setTitle(setting.getTitle());
        Node node = new Node(tile.getId(), "tile", tile);
        node.setDefaultParent();
        return node;
    }

    /**
     * Opens the setting's page in the tile screen.
     */
    public static void openSetting(IliActivity activity, Setting setting) {
        Intent intent = new Intent(activity, IliApplication.getInstance().getDispatcher().getTileActivityClass());
        intent.putExtra(IliActivity.INTENT_NODE, createSettingNode(setting));
        intent.putExtra("tileTitle", setting.getTitle());
        activity.startActivity(intent);
    }

    /**
     * Builds the toolbar icon, tinted with the action bar's text colour.
     */
    public View getView() {
        ImageView icon = new ImageView(activity);
        int size = IliActivity.dpToPixels(24);
        icon.setMinimumWidth(size);
        icon.setMinimumHeight(size);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = IliActivity.dpToPixels(8);
        icon.setPadding(padding, padding, padding, padding);
        icon.setColorFilter(activity.getActionbarTextColor(), PorterDuff.Mode.SRC_ATOP);
        String url = setting.getIcon();
        if (url != null && !url.isEmpty()) {
            Picasso.with(activity).load(url).resize(size, size).centerInside().into(icon);
        } else {
            icon.setImageResource(R.drawable.side_item_settings);
        }
        icon.setContentDescription(setting.getTitle());
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSetting(activity, setting);
            }
        });
        return icon;
    }
}
