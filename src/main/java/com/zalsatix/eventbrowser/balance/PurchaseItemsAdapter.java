package com.zalsatix.eventbrowser.balance;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.utils.AnalyticsTracker;

import java.util.ArrayList;

/**
 * List of purchasable items, one row each with value, description and price. A click while the
 * list is unlocked goes to the callbacks; while locked (a request is running) clicks are ignored.
 * Subclasses say how to read each field from an item.
 */
public abstract class PurchaseItemsAdapter<T> extends BaseAdapter {

    private final BalanceCallbacks<T> callbacks;
    private ArrayList<T> items = new ArrayList<>();
    private boolean locked;

    public PurchaseItemsAdapter(BalanceCallbacks<T> callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Returns the text naming what the item gives (e.g. the number of coins).
     */
    public abstract String getValue(T item);

    public abstract String getDescription(T item);

    public abstract String getPrice(T item);

    /**
     * Returns the product id that a purchase of this item uses.
     */
    public abstract String getId(T item);

    public abstract AnalyticsTracker.PurchaseMetadata getPurchaseMetadata(T item);

    /**
     * Replaces the items and redraws the list.
     */
    public void updateData(ArrayList<T> data) {
        this.items = data;
        notifyDataSetChanged();
    }

    /**
     * While locked, item clicks are ignored.
     */
    public void setLock(boolean lock) {
        this.locked = lock;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.balance_purchase_item, parent, false);
        }
        final T item = getItem(position);
        ((TextView) row.findViewById(R.id.purchase_item_value)).setText(getValue(item));
        ((TextView) row.findViewById(R.id.purchase_item_description)).setText(getDescription(item));
        ((TextView) row.findViewById(R.id.purchase_item_price)).setText(getPrice(item));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!locked) {
                    callbacks.onItemClicked(getId(item), getValue(item), getPurchaseMetadata(item));
                }
            }
        });
        return row;
    }
}
