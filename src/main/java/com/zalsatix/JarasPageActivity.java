/*
 * Returns the burger icon's layout params unchanged, so the toolbar uses them as given.
 */
package com.zalsatix;

import android.support.v7.widget.Toolbar;

import com.zalsatix.eventbrowser.page.PageActivity;

public class JarasPageActivity extends PageActivity {

    @Override
    protected Toolbar.LayoutParams setBurgerIconLayoutParams(Toolbar.LayoutParams params) {
        return params;
    }

}
