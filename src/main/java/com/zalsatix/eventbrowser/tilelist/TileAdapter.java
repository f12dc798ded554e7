/*
 * Binds a list of tiles to list rows and picks one of two row layouts per tile: a calendar design
 * with a date and a short description, or a normal design. The constructor reads the text colors
 * from the hosting IliActivity and all styling settings from the Tiles model once. getView
 * inflates a new row unless the recycled one is tagged with the same tile. It then loads the image
 * through Picasso, fills in and styles the title and any calendar texts, and colors and places the
 * text panel using the stored alignment and offsets. setTiles swaps the list that getCount,
 * getItem, getView and getItemViewType read.
 */
package com.zalsatix.eventbrowser.tilelist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.utils.IliHelperMethods;
import com.zalsatix.view.StretchedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/** Adapter used to fill in the tile list */
public class TileAdapter extends ArrayAdapter<Tile> {

    // Constants for tiles view type
    public static final int TILE_NORMAL_DESIGN = 1;
    /**
     * View types must stay between 0 and TILE_VIEW_TYPE_COUNT minus 1, because the list view uses
     * them as indexes when it recycles rows; getItemViewType only ever returns these two values.
     */
    public static final int TILE_CALENDAR_DESIGN = 0;
    public static final int TILE_VIEW_TYPE_COUNT = 2;


    /**
     * The list that every override here reads. After setTiles it can differ from the list handed
     * to the superclass constructor.
     */
    private List<Tile> tiles;
    /**
     * Title background and text colors taken from the activity; they are applied first, and a
     * non-empty titleFontColor later overrides the text color.
     */
    private int textBackground;
    private int textColor;
    private Tiles mTiles;
    private String timelineBackgroundColor;
    private String timelineFontColor;
    private String titleFontColor;
    private String descFontColor;
    /**
     * Unboxed whenever a title is styled, so it must be non-null by then; fontBold is unboxed the
     * same way for dates, descriptions and titles.
     */
    private Boolean titleUnderline;
    private Float titleFontSize;
    private Float descFontSize;
    private Float fontBackgroundAlpha;
    private String fontBackgroundColor;
    /**
     * Alignment strings are matched by a switch, which needs them non-null; any value other than
     * the listed ones falls back to centering.
     */
    private String verticalAlignment;
    private String horizontalAlignment;
    /**
     * Offsets are given in dp. Their sign picks which margin receives the distance.
     */
    private int verticalOffset;
    private int horizontalOffset;
    private Boolean border;
    private Boolean fontBold;


    public TileAdapter(Context context, int resId, int textViewResId, Tiles list) {
        super(context, resId, textViewResId, list.getTilesList());
        this.tiles = list.getTilesList();
        this.mTiles = list;
        // The context must be an IliActivity, or this cast throws ClassCastException.
        IliActivity iliActivity = (IliActivity) getContext();
        this.textBackground = iliActivity.getTextBackgroundColor();
        this.textColor = iliActivity.getTextColor();
        timelineBackgroundColor = mTiles.getTimelineBackgroundColor();
        timelineFontColor = mTiles.getTimelineFontColor();
        titleFontColor = mTiles.getTitleFontColor();
        descFontColor = mTiles.getDescFontColor();
        titleUnderline = mTiles.getTitleUnderline();
        titleFontSize = mTiles.getTitleFontSize();
        descFontSize = mTiles.getDescFontSize();
        fontBackgroundAlpha = mTiles.getFontBackgroundAlpha();
        fontBackgroundColor = mTiles.getFontBackgroundColor();
        verticalAlignment = mTiles.getVerticalAlignment();
        horizontalAlignment = mTiles.getHorizontalAlignment();
        verticalOffset = mTiles.getVerticalOffset();
        horizontalOffset = mTiles.getHorizontalOffset();
        border = mTiles.getBorder();
        fontBold = mTiles.getFontBold();


    }

    /** Sets tiles List */
    public void setTiles(List<Tile> tiles) {
        // Only the field is replaced. The caller still has to make the list view refresh before
        // the new list is shown.
        this.tiles = tiles;
    }

    /** Returns the number of tiles in the list */
    @Override
    public int getCount() {
        return tiles.size();
    }

    /** Returns the list of tiles */
    public List<Tile> getTiles() {
        return tiles;
    }

    /** Returns specific tile */
    @Override
    public Tile getItem(int i) {
        return tiles.get(i);
    }

    /** Create and return tile view */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int tileViewType = getItemViewType(position);
        final Tile tile = tiles.get(position);
        // A recycled view is reused only when its tag holds this same tile. Every other view is
        // inflated fresh, which is why nothing below resets earlier state.
        if( convertView != null && convertView.getTag() == tile ) return convertView;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View item;

        // The view type decides the layout. Only the calendar layout is searched for the
        // calendar_date and calendar_description views.
        if (tileViewType == TILE_CALENDAR_DESIGN) {
            item = inflater.inflate(R.layout.tile_item_calendar, parent, false);
        } else {
            item = inflater.inflate(R.layout.tile_item, parent, false);
        }

        // The tile object itself is the tag, and the reuse check compares it by identity, so an
        // equal but separate Tile instance still gets a new row.
        item.setTag(tile);

        final StretchedImageView imageView = (StretchedImageView) item.findViewById(R.id.image);

        imageView.setBackgroundColor(Color.TRANSPARENT);

        ImageView notificationImageView = (ImageView) item.findViewById(R.id.tile_item_notification_imageView);

        final IliApplication iliApplication = IliApplication.getInstance();
        Node node = tile.getNode();
        boolean shouldBeNotified = iliApplication.getNotificationTracker().shouldBeNotified(null, node);
        if (shouldBeNotified) {
            // The badge is only ever switched on here. Whether it starts hidden depends on the
            // layout.
            notificationImageView.setVisibility(View.VISIBLE);
        }


        // Loads the image with the default placeholder. On failure, onError retries the same URL
        // once with the failure placeholder; that retry has no callback, so it is never retried
        // again.
        Picasso.with(iliApplication).load(tile.getImageUrl()).placeholder(R.drawable.default_image).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                Picasso.with(iliApplication).load(tile.getImageUrl()).placeholder(R.drawable.default_image_failed).into(imageView);
            }
        });

        TextView titleTextView = (TextView) item.findViewById(R.id.title);



        // text holds the calendar short description and stays null for normal tiles.
        // longDescription holds whatever ends up as the title.
        String text, longDescription;
        if (tile.getTitle() != null && !tile.getTitle().isEmpty()) {
            longDescription = tile.getTitle();
            titleTextView.setText(longDescription);
            titleTextView.setBackgroundColor(textBackground);
            titleTextView.setTextColor(textColor);

            // A null showName counts as shown, so only an explicit false hides the title.
            if (tile.showName() == null || tile.showName() == true) {
                titleTextView.setVisibility(View.VISIBLE);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
        } else {
            titleTextView.setVisibility(View.GONE);
            longDescription = null;
        }

        if (tileViewType == TILE_CALENDAR_DESIGN) {
            // For calendar tiles the activity title replaces the tile title even when the tile has
            // one. A null or empty activity title ends with the title view hidden.
            longDescription = tile.getActivityTitle();
            TextView calendarDescription = (TextView) item.findViewById(R.id.calendar_description);
            TextView calendarDate = (TextView) item.findViewById(R.id.calendar_date);

            boolean is24Hour = DateFormat.is24HourFormat(getContext());

            // A null result leaves the date view as the layout defines it, with none of the
            // timeline colors applied.
            String activityDate = IliHelperMethods.getCleanDateFormat(tile.getActivityDate(), is24Hour, tile.getDontShowTime());
            if (activityDate != null) {
                calendarDate.setText(activityDate);
                if (timelineFontColor != null && !timelineFontColor.isEmpty()) {
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException on anything it cannot parse.
                    calendarDate.setTextColor(Color.parseColor(timelineFontColor));
                }
                if (timelineBackgroundColor != null && !timelineBackgroundColor.isEmpty()) {
                    calendarDate.setBackgroundColor(Color.parseColor(timelineBackgroundColor));
                }
                if (fontBold) {
                    calendarDate.setTypeface(null, Typeface.BOLD);
                }
            }

            text = tile.getShortDescription();
            if (text != null && !text.isEmpty()) {
                calendarDescription.setText(text);
                if (descFontSize != null) {
                    calendarDescription.setTextSize(descFontSize);
                }
                if (descFontColor != null && !descFontColor.isEmpty()) {
                    calendarDescription.setTextColor(Color.parseColor(descFontColor));
                }
                if (fontBold) {
                    calendarDescription.setTypeface(null, Typeface.BOLD);
                }
            } else {
                // The description view is hidden only when there is no short description; its
                // styling is skipped in that case.
                calendarDescription.setVisibility(View.GONE);
            }
        } else {
            text = null;
        }

        // Styling runs after the calendar override so that it applies to whichever title was
        // finally chosen. The underline span covers the whole string. A calendar tile without a
        // title of its own shows its activity title as the name.
        if (longDescription != null && !longDescription.isEmpty()){
            // Visibility is only turned on here, never off. A title hidden by showName being false
            // stays hidden.
            if (tile.showName() == null || tile.showName() == true) {
                titleTextView.setVisibility(View.VISIBLE);
            }
            if (titleUnderline) {
                SpannableString content = new SpannableString(longDescription);
                // The span runs from 0 to the string's length, so the whole title is underlined.
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                titleTextView.setText(content);
            } else {
                titleTextView.setText(longDescription);
            }
            if (titleFontSize != null) {
                // TextView.setTextSize(float) treats the value as scaled pixels (sp).
                titleTextView.setTextSize(titleFontSize);
            }
            if (titleFontColor != null && !titleFontColor.isEmpty()) {
                titleTextView.setTextColor(Color.parseColor(titleFontColor));
            }
            if (fontBold) {
                titleTextView.setTypeface(null, Typeface.BOLD);
            }
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        // The text panel is colored and positioned only when there is a title or a description to
        // show.
        if ((text != null && !text.isEmpty()) || (longDescription != null && !longDescription.isEmpty())) {

            LinearLayout linearLayout = (LinearLayout) item.findViewById(R.id.linearLayout_textBackground);
            if (fontBackgroundColor != null && !fontBackgroundColor.isEmpty()) {
                int color = Color.parseColor(fontBackgroundColor);
                if (fontBackgroundAlpha != null) {
                    // The alpha is folded into the parsed color, and the result is used as the
                    // panel background.
                    color = IliHelperMethods.adjustAlphaInColor(color, fontBackgroundAlpha);
                }
                linearLayout.setBackgroundColor(color);
            }


            // The cast requires the panel's parent to be a RelativeLayout in both row layouts. The
            // rules can be added without clearing old ones because each row here is newly
            // inflated.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();

            switch (verticalAlignment) {
                case "top":
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;
                case "center":
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
                case "bottom":
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                default:
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    break;
            }

            // Gravity aligns the texts inside the panel. The panel itself is placed by the
            // vertical rule above.
            switch (horizontalAlignment) {
                case "leading":
                    linearLayout.setHorizontalGravity(Gravity.START);
                    break;
                case "center":
                    linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                    break;
                case "trailing":
                    linearLayout.setHorizontalGravity(Gravity.END);
                    break;
                default:
                    linearLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
                    break;
            }



            int hOffset = IliActivity.dpToPixels(horizontalOffset);
            int vOffset = IliActivity.dpToPixels(verticalOffset);

            // The signs come from the dp values, and Math.abs then makes both pixel values
            // non-negative for the margins.
            boolean negativeHorizontal = false;
            boolean positiveVertical = false;

            if (horizontalOffset < 0) {
                negativeHorizontal = true;
            }
            if (verticalOffset > 0) {
                positiveVertical = true;
            }

            hOffset = Math.abs(hOffset);
            vOffset = Math.abs(vOffset);

            // For example, offsets of -10 dp horizontal and 8 dp vertical give left 0, top the 8
            // dp in pixels, right the 10 dp in pixels and bottom 0. With both offsets at zero,
            // every margin is 0.
            layoutParams.setMargins(negativeHorizontal ? 0 : hOffset,
                                    positiveVertical ? vOffset: 0,
                                    negativeHorizontal ? hOffset: 0,
                                    positiveVertical ? 0 : vOffset);

            linearLayout.setLayoutParams(layoutParams);
            linearLayout.requestLayout();



        }


        return item;
    }


    @Override
    public int getItemViewType(int position) {
        // Tiles flagged with the new calendar design get view type 0, and all others get 1.
        return (tiles.get(position).hasNewCalendarTileDesign()) ? TILE_CALENDAR_DESIGN : TILE_NORMAL_DESIGN;
    }

    @Override
    public int getViewTypeCount() {
        return TILE_VIEW_TYPE_COUNT;
    }
}
