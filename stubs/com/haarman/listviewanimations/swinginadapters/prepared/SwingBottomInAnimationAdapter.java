/* Working replacement for ListViewAnimations' SwingBottomInAnimationAdapter
   (com.haarman.listviewanimations.swinginadapters.prepared), which is not served: it wraps the
   list's adapter, delegates to it, and slides each row in from the bottom of the list the first
   time it is shown. */
package com.haarman.listviewanimations.swinginadapters.prepared;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Shows the wrapped adapter's rows; each new row swings in from the bottom, one after the other.
 */
public class SwingBottomInAnimationAdapter extends BaseAdapter {
    private static final long ANIMATION_DURATION_MILLIS = 300;
    private static final long ANIMATION_DELAY_MILLIS = 100;

    private final BaseAdapter decoratedBaseAdapter;
    private AbsListView absListView;
    private long initialDelayMillis = 150;
    private long animationStartMillis = -1;
    private int lastAnimatedPosition = -1;

    public SwingBottomInAnimationAdapter(BaseAdapter baseAdapter) {
        decoratedBaseAdapter = baseAdapter;
        decoratedBaseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** The delay before the first row starts to move. */
    public void setInitialDelayMillis(long initialDelayMillis) {
        this.initialDelayMillis = initialDelayMillis;
    }

    /** The list whose height the rows start below. */
    public void setAbsListView(AbsListView listView) {
        absListView = listView;
    }

    @Override
    public int getCount() {
        return decoratedBaseAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return decoratedBaseAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return decoratedBaseAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return decoratedBaseAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return decoratedBaseAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return decoratedBaseAdapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return decoratedBaseAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return decoratedBaseAdapter.isEnabled(position);
    }

    /** The wrapped adapter's row; animated if it has not been shown before. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = decoratedBaseAdapter.getView(position, convertView, parent);
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            animateView(view, parent);
        }
        return view;
    }

    private void animateView(View view, ViewGroup parent) {
        long now = System.currentTimeMillis();
        if (animationStartMillis == -1) {
            animationStartMillis = now;
        }
        // Rows coming in together are staggered; a row shown later starts at once.
        long delay = Math.max(0, animationStartMillis + initialDelayMillis
                + (lastAnimatedPosition + 1) * ANIMATION_DELAY_MILLIS - now);
        ViewGroup list = absListView != null ? absListView : parent;
        view.animate().cancel();
        view.setTranslationY(list.getHeight());
        view.animate().translationY(0).setStartDelay(delay).setDuration(ANIMATION_DURATION_MILLIS).start();
    }
}
