/*
 * Draws a colored strip, a clear icon and an optional text label behind a list item while the user
 * swipes it. Subclasses decide what a swipe does in onSwiped. The icon and margin load once on the
 * first draw, because that is where init runs. Dragging items to reorder them is turned off, since
 * onMove always returns false. The strip color and label come from setters; the color stays 0,
 * fully transparent, until one is set.
 */
package com.zalsatix.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.zalsatix.eventbrowser.R;

/**
 * This class makes the SimpleCallback class abstract to aid in the process of subclassing it and use the onChildDraw()
 * with the aim to customize the background and icon for the a certain recyclerview item. onChildDraw() allows us to do this.
 */

public abstract class RecyclerSwipeHelper extends ItemTouchHelper.SimpleCallback {
  private Drawable background;
  private Drawable deleteIcon;
  private int xMarkMargin;
  private boolean initiated;
  private Context context;
  private String leftSwipeLabel;
  private int leftColorCode;


  public RecyclerSwipeHelper(int dragDirs, int swipeDirs, Context context) {
    super(dragDirs, swipeDirs);
    this.context = context;
  }

  private void init() {
    background = new ColorDrawable();
    // The margin keeps the icon this far from the item's right edge.
    xMarkMargin = (int) context.getResources().getDimension(R.dimen.clear_notification_dim);
    deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear_white);
    deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    initiated = true;
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
    return false;
  }


  @Override
  public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir);

  @Override
  public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    return super.getSwipeDirs(recyclerView, viewHolder);
  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

    View itemView = viewHolder.itemView;

    // Resources load lazily on the first draw rather than in the constructor.
    if (!initiated) init();

    int itemHeight = itemView.getBottom() - itemView.getTop();

    ((ColorDrawable) background).setColor(getLeftColorCode());
    // dX is negative on a left swipe, so the strip grows with it: with a right edge of 1080 and a
    // dX of -300, it spans 780 to 1080.
    background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
    background.draw(c);

    int intrinsicWidth = deleteIcon.getIntrinsicWidth();
    int intrinsicHeight = deleteIcon.getIntrinsicHeight();

    int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
    int xMarkRight = itemView.getRight() - xMarkMargin;
    // The icon sits centered vertically: a 200 px item with a 48 px icon puts the icon's top 76 px
    // below the item's top.
    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
    int xMarkBottom = xMarkTop + intrinsicHeight;
    deleteIcon.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

    deleteIcon.draw(c);

    if (getLeftSwipeLabel() != null) {
      Paint paint = new Paint();
      paint.setColor(Color.WHITE);
      paint.setTextSize(48);
      paint.setTextAlign(Paint.Align.CENTER);
      // The label is centered at 40 px right of the icon's left edge, with its baseline 10 px
      // below the icon's top.
      c.drawText(getLeftSwipeLabel(), xMarkLeft + 40, xMarkTop + 10, paint);
    }
    // Called last so the default behavior moves the item by dX, leaving the strip and icon visible
    // only where the item has slid away.
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }

  public String getLeftSwipeLabel() {
    return leftSwipeLabel;
  }

  public void setLeftSwipeLabel(String leftSwipeLabel) {
    this.leftSwipeLabel = leftSwipeLabel;
  }

  public int getLeftColorCode() {
    return leftColorCode;
  }

  public void setLeftColorCode(int leftColorCode) {
    this.leftColorCode = leftColorCode;
  }


}
