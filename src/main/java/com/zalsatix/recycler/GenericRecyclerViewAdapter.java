/*
 * Binds a list of items to view holders that share one listener. Subclasses only create the
 * holders; binding, counting and removal work on the list passed in. The adapter keeps that list
 * by reference, so clearAllData and both remove methods also change the caller's list.
 */
package com.zalsatix.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * @param <T>  the data that the viewholder will know how to work with
 * @param <L>  the listener that will be used by the viewholder
 * @param <VH> the viewholder.
 */
public abstract class GenericRecyclerViewAdapter<T, L extends BaseRecyclerListener, VH extends BaseViewHolder<T, L>> extends RecyclerView.Adapter<VH> {
  private List<T> dataList;
  private L onRecyclerItemClickListener;

  public GenericRecyclerViewAdapter(List<T> dataList, L onRecyclerItemClickListener) {
    this.dataList = dataList;
    this.onRecyclerItemClickListener = onRecyclerItemClickListener;
  }

  public void setDataList(List<T> dataList) {
    this.dataList = dataList;
    notifyDataSetChanged();
  }


  @Override
  public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

  @Override
  public void onBindViewHolder(VH holder, int position) {
    T data = dataList.get(position);
    // Every holder gets the same listener instance given to the constructor.
    holder.bind(data, onRecyclerItemClickListener);
  }

  public void clearAllData() {
    dataList.clear();
    notifyDataSetChanged();
  }

  public T remove(int position) {
    T removed = dataList.remove(position);
    notifyItemRemoved(position);
    return removed;
  }

  /**
   * Finds the item with indexOf, which compares by equals and removes only the first match; an
   * item not in the list changes nothing.
   */
  public void remove(T feedItem) {
    int position = dataList.indexOf(feedItem);
    if (position > -1) {
      dataList.remove(position);
      notifyItemRemoved(position);
    }
  }

  @Override
  public int getItemViewType(int position) {
    return super.getItemViewType(position);
  }

  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public int getItemCount() {
    return dataList.size();
  }
}
