/*
 * Binds NotificationHistoryItem rows to a RecyclerView. Each row shows the formatted date and the
 * message, with an icon that is hidden for cleared items, and a click passes the item to the
 * listener. The first time row 0 is bound, its display view slides left and then bounces back;
 * this happens once for each adapter instance.
 */
package com.zalsatix.eventbrowser.notifications;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.recycler.BaseViewHolder;
import com.zalsatix.recycler.GenericRecyclerViewAdapter;
import com.zalsatix.recycler.OnRecyclerItemClickListener;
import com.zalsatix.utils.IliHelperMethods;

import java.util.List;

public class NotificationsAdapter extends GenericRecyclerViewAdapter<NotificationHistoryItem, OnRecyclerItemClickListener<NotificationHistoryItem>, NotificationsAdapter.NotificationsViewHolder> {
    private Context context;

    /**
     * The font name is fetched once per adapter, but each view holder creates its own Typeface
     * from the assets.
     */
    final String fontType = IliHelperMethods.getFontName(false);

    private boolean animatedOnce = false;

    public NotificationsAdapter(List<NotificationHistoryItem> groups, OnRecyclerItemClickListener<NotificationHistoryItem> listener, Context context) {
        super(groups, listener);
        this.context = context;
    }

    @Override
    public NotificationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification_row, parent, false);

        return new NotificationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NotificationsViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The flag belongs to this adapter, so a new adapter instance plays the animation again.
        if (position == 0 && !animatedOnce) {
            animatedOnce = true;
            // The offset is 200 px beyond the clear_notification_dim dimension, which getDimension
            // gives in pixels, truncated: a dimension of 80 px gives a shift of -280.
            int transX = -200 - (int) context.getResources().getDimension(R.dimen.clear_notification_dim);
            final TranslateAnimation mAnimation = new TranslateAnimation(0, transX, 0, 0);
            // fillAfter keeps the row at the shifted spot between the two animations; the slide
            // starts after 500 ms and lasts 400 ms.
            mAnimation.setFillAfter(true);
            mAnimation.setStartOffset(500);
            mAnimation.setDuration(400);
            mAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The return runs from the same offset back to 0 over 600 ms with a bounce,
                    // and fillAfter leaves the view at its resting place.
                    TranslateAnimation mAnimation = new TranslateAnimation(transX, 0, 0, 0);
                    mAnimation.setDuration(600);
                    mAnimation.setFillAfter(true);
                    mAnimation.setInterpolator(new BounceInterpolator());
                    holder.display.startAnimation(mAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            holder.display.startAnimation(mAnimation);
        }
    }

    protected class NotificationsViewHolder extends BaseViewHolder<NotificationHistoryItem, OnRecyclerItemClickListener<NotificationHistoryItem>> {

        TextView textView_notificationDate, textView_notificationDetails;
        ImageView imageView_notification_history;
        View display;

        public NotificationsViewHolder(View itemView) {
            super(itemView);

            textView_notificationDate = (TextView) itemView.findViewById(R.id.textView_notificationDate);
            textView_notificationDetails = (TextView) itemView.findViewById(R.id.textView_notificationDetails);
            imageView_notification_history = (ImageView) itemView.findViewById(R.id.imageView_notification_history);
            display = itemView.findViewById(R.id.display);

            textView_notificationDetails.setTypeface(Typeface.createFromAsset(IliApplication.getInstance().getAssets(),fontType));
        }

        @Override
        public void bind(final NotificationHistoryItem item, @Nullable final OnRecyclerItemClickListener<NotificationHistoryItem> listener) {

            // INVISIBLE keeps the icon's space, so text does not shift between cleared and
            // uncleared rows.
            if (item.isCleared()) {
                imageView_notification_history.setVisibility(View.INVISIBLE);
            } else {
                imageView_notification_history.setVisibility(View.VISIBLE);
            }

            // The date follows the device's 24-hour setting.
            String stringDate = IliHelperMethods.getCleanDateFormat(item.getDatetime(), DateFormat.is24HourFormat(context), false);

            textView_notificationDate.setText(stringDate);

            textView_notificationDetails.setText(item.getMessage());

            // The listener is replaced on every bind, so a recycled row always reports the item it
            // shows now.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(item);
                }
            });
        }
    }
}
