package com.zalsatix.recycler;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * This class will represent the view of each item in the list.
 *
 * T is the data pojo that each ViewHolder will work with
 * L is the listener that will deliver the events of the Viewholder.
 */

public abstract class BaseViewHolder<T, L> extends RecyclerView.ViewHolder {
  public BaseViewHolder(View itemView) {
    super(itemView);
  }

  /**
   * Called on every bind. The listener may be null, so implementations must check it before use.
   */
  public abstract void bind(T data, @Nullable L listener);
}
