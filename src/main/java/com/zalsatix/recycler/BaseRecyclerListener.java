package com.zalsatix.recycler;

/**
 * Marker type for every listener that a {@link GenericRecyclerViewAdapter} hands to its view
 * holders.
 */
public interface BaseRecyclerListener {
}
