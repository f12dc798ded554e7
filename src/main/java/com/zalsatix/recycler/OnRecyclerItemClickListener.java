package com.zalsatix.recycler;

/**
 * Receives the item of a row that was clicked.
 *
 * @param <T> the data item of the row
 */
public interface OnRecyclerItemClickListener<T> extends BaseRecyclerListener {

    /**
     * Called with the item bound to the row that was clicked.
     */
    void onItemClick(T item);
}
