package com.zalsatix.eventbrowser.tiledetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Tile;

/**
 * Shows one tile (extra "node") full screen under a toolbar with its title (extra "tileTitle").
 * Started for a registration form (extra "settingTile"), it answers with the index of the next
 * form once the form is submitted.
 */
public class TileActivity extends IliActivity {

    public static final String EXTRA_TILE_TITLE = "tileTitle";
    private static final String TILE_FRAGMENT_TAG = "TILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        setToolbar(toolbar, getIntent().getStringExtra(EXTRA_TILE_TITLE));

        initNode(savedInstanceState);
        if (node == null) {
            finish();
            return;
        }
        if (getIntent().getStringExtra(EXTRA_TILE_TITLE) == null) {
            // Registration forms come without a title: the tile's own title is shown.
            setToolbar(toolbar, ((Tile) node.getModel()).getTitle());
        }
        styleActionBar();

        if (getSupportFragmentManager().findFragmentByTag(TILE_FRAGMENT_TAG) == null) {
            Bundle args = new Bundle();
            args.putSerializable(INTENT_NODE, node);
            TileFragment fragment = IliApplication.getInstance().getDispatcher().getTileFragmentInstance();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.tile_container, fragment, TILE_FRAGMENT_TAG)
                    .commit();
        }
        super.onCreateEnd(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(INTENT_NODE, node);
    }

    /**
     * Ends a registration form: returns "form"="submitted" and the index of the next form to the
     * activity that started this one.
     */
    public void onFormSubmitted() {
        if (getIntent().getBooleanExtra(SETTING_TILE, false)) {
            Intent data = new Intent();
            data.putExtra("form", "submitted");
            data.putExtra(SETTING_INDEX, getIntent().getIntExtra(SETTING_INDEX, 0) + 1);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }
}
