/*
 * Lists the currency kinds. Each has a display name returned by toString, an optional icon
 * resource (null for COMBINED) and a settable TextView slot for its amount.
 */
package com.zalsatix.eventbrowser.balance;

import android.support.annotation.Nullable;
import android.widget.TextView;

import com.zalsatix.eventbrowser.R;

public enum CurrencyType {
    COINS ("COINS", R.drawable.coin),
    CREDITS("CREDITS", R.drawable.credits),
    COMBINED("COMBINED", null);

    private String name;
    /**
     * Each enum constant is a single instance, so this view is shared by every user of that
     * constant.
     */
    private TextView amountView;
    private Integer iconRes;

    CurrencyType(String name, Integer iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }

    @Override
    public String toString() {
        return name;
    }

    public TextView getAmountView(){
        return this.amountView;
    }

    public void setAmountView(TextView amountView){
        this.amountView = amountView;
    }

    @Nullable
    public Integer getIconRes() {
        return iconRes;
    }
}
