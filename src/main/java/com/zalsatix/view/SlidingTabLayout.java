/*
 * Builds one tab view per page of a ViewPager's adapter inside a horizontally scrolling container
 * and keeps the tabs in step with the pager. The page-change listener added by setViewPager passes
 * scroll progress to the inner TabStrip, which draws the sliding underline. The same listener
 * scrolls the container so the moving tab stays centred, and on a selection it records
 * selectedPosition and restyles the tabs. Tabs are only ever built in populateTabStrip, so a
 * setCustomTabView call affects only tabs built after it. Styling setters store values in fields
 * and reapply them to existing tabs through styleTabs.
 */
package com.zalsatix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsatix.eventbrowser.page.PagesAdapter;

/**
 * Horizontal strip of tabs for a ViewPager: one tab per page with the page title, an underline
 * under the selected tab that follows the swipe, and, for a PagesAdapter, each page's tab icon and
 * a badge when the page has notifications. Tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * NORMAL uses the strip colours; GRAYEDOUT dims the strip (a page without toolbar).
     */
    public enum TabStyle {
        NORMAL,
        GRAYEDOUT
    }

    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int DIVIDER_WIDTH_DP = 1;
    /**
     * Alpha given to the title and icon of every tab other than selectedPosition.
     */
    private static final float UNSELECTED_ALPHA = 0.6f;
    /**
     * Background used instead of backgroundColor while the style is GRAYEDOUT; see
     * applyBackground.
     */
    private static final int GRAYED_OUT_COLOR = 0x99808080;

    private final TabStrip tabStrip;
    private ViewPager viewPager;

    /**
     * A layout id of 0 makes each tab a bare centred TextView, and a badge or icon id of 0 skips
     * that view.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int tabViewNotificationViewId;
    private int tabViewIconViewId;

    private int backgroundColor = Color.TRANSPARENT;
    private int textColor = Color.WHITE;
    private Typeface typeface;
    /**
     * Text size is in sp and padding in dp; padding is converted with dp() only when styleTabs
     * applies it.
     */
    private int textSize = 12;
    private int padding = 10;
    private TabStyle style = TabStyle.NORMAL;

    /**
     * Set by onPageSelected and clamped by populateTabStrip; read by styleTabs and by the deferred
     * scroll.
     */
    private int selectedPosition;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 to 1 as the pager moves from position towards position +
            // 1. The scroll offset is that fraction of the current tab's width, so at 0.5 on a 200
            // px tab the strip scrolls 100 px past the tab's centred place.
            tabStrip.onPositionChanged(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            if (tab != null) {
                scrollToTab(position, (int) (positionOffset * tab.getWidth()));
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only a full selection changes selectedPosition and the text styling; scrolling alone
            // moves just the underline.
            selectedPosition = position;
            tabStrip.onPositionChanged(position, 0f);
            scrollToTab(position, 0);
            styleTabs();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill viewport stretches the strip to the full width when the tabs are narrower than the
        // view, so their weights can share the spare space.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the layout of each tab and the ids of its title TextView, badge view and icon
     * ImageView (0 when the layout has none).
     */
    public void setCustomTabView(int layoutResId, int textViewId, int notificationViewId, int iconViewId) {
        this.tabViewLayoutId = layoutResId;
        this.tabViewTextViewId = textViewId;
        this.tabViewNotificationViewId = notificationViewId;
        this.tabViewIconViewId = iconViewId;
    }

    /**
     * Colours of the underline of the selected tab, used in turn by page position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // An empty array turns the underline off, since onDraw draws it only when at least one
        // colour is set.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Colours of the thin lines between tabs, used in turn by tab position.
     */
    public void setDividerColors(int... colors) {
        // Dividers are off by default (empty array); the gap after tab i uses colour i modulo the
        // array length.
        tabStrip.dividerColors = colors;
        tabStrip.invalidate();
    }

    /**
     * Sets the strip's background colour, the tab text colour, font, size (sp) and horizontal
     * padding (dp), and restyles the tabs.
     */
    public void setParameters(int backgroundOrSelectedColor, int textColor, Typeface typeface, int textSize, int padding) {
        // The first argument is stored only as the background colour, which is shown unless the
        // style is GRAYEDOUT.
        this.backgroundColor = backgroundOrSelectedColor;
        this.textColor = textColor;
        this.typeface = typeface;
        this.textSize = textSize;
        this.padding = padding;
        applyBackground();
        styleTabs();
    }

    /**
     * Switches between the normal and the greyed-out look; color is the tab text colour.
     */
    public void changeStyle(TabStyle style, int color) {
        this.style = style;
        // This replaces the text colour from setParameters, so switching back to NORMAL needs the
        // normal colour passed again.
        this.textColor = color;
        applyBackground();
        styleTabs();
    }

    /**
     * Shows or hides the whole strip.
     */
    public void updateTabsStripVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Attaches the strip to a pager and builds one tab per page.
     */
    public void setViewPager(ViewPager pager) {
        // The listener comes off the old pager first, so a strip moved to another pager follows
        // only the new one; passing null just detaches it.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pageChangeListener);
            populateTabStrip(pager.getCurrentItem());
        }
    }

    /**
     * Called before the pager's pages change; the tabs are rebuilt by updateTabStrip afterwards.
     */
    public void prepareTabStripUpdate() {
        // With no children, onDraw skips both the dividers and the underline until updateTabStrip
        // rebuilds the tabs.
        tabStrip.removeAllViews();
    }

    /**
     * Rebuilds the tabs after the pager's pages changed and selects the given one.
     */
    public void updateTabStrip(int selectedIndex) {
        populateTabStrip(selectedIndex);
    }

    /**
     * Rebuilds the tabs (titles, icons, badges) from the pager's adapter and marks the given tab
     * selected.
     */
    public void populateTabStrip(int index) {
        // Each call rebuilds from scratch; with no pager or adapter the strip is left empty.
        tabStrip.removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = createTabView(adapter, i);
            final int position = i;
            // Tapping only calls setCurrentItem; the strip then updates through the page-change
            // listener.
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // WRAP_CONTENT width with weight 1 keeps each tab at least as wide as its content and
            // shares any spare width equally.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Clamps the index into range: with 4 pages, 7 selects 3 and -2 selects 0. With no pages
        // the result is 0, and no tab is styled as selected because there is no child.
        selectedPosition = Math.max(0, Math.min(index, adapter.getCount() - 1));
        tabStrip.onPositionChanged(selectedPosition, 0f);
        styleTabs();
        // Posted because the new tabs have no left edge or width until they are laid out, so
        // scrolling at once would use zeros.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToTab(selectedPosition, 0);
            }
        });
    }

    private View createTabView(PagerAdapter adapter, int position) {
        View tab;
        TextView title;
        if (tabViewLayoutId != 0) {
            // Inflated with the strip as parent for its layout params but not attached;
            // populateTabStrip adds it with its own params.
            tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            // A custom layout must contain the title view, since setText below is called on it
            // with no null check.
            title = (TextView) tab.findViewById(tabViewTextViewId);
        } else {
            title = new TextView(getContext());
            title.setGravity(Gravity.CENTER);
            tab = title;
        }
        CharSequence pageTitle = adapter.getPageTitle(position);
        title.setText(pageTitle == null ? "" : pageTitle);

        View badge = tabViewNotificationViewId == 0 ? null : tab.findViewById(tabViewNotificationViewId);
        ImageView icon = tabViewIconViewId == 0 ? null : (ImageView) tab.findViewById(tabViewIconViewId);
        boolean notified = false;

        if (adapter instanceof PagesAdapter) {
            PagesAdapter pages = (PagesAdapter) adapter;
            // The badge shows when either PagesAdapter check is true for the page; for any other
            // adapter it stays hidden.
            notified = pages.hasNotifications(position) || pages.shouldBeNotified(position);
            String iconUrl = pages.getTabIconUrl(position);
            if (icon != null && iconUrl != null && !iconUrl.isEmpty()) {
                icon.setVisibility(VISIBLE);
                Integer width = pages.getTabIconWidth(position);
                Integer height = pages.getTabIconHeight(position);
                // The adapter's icon size is in dp and is applied only when both sides are
                // positive; otherwise the layout's own size stays.
                if (width != null && height != null && width > 0 && height > 0) {
                    icon.getLayoutParams().width = dp(width);
                    icon.getLayoutParams().height = dp(height);
                }
                if (pages.getTabIconIsMask(position)) {
                    // The tag makes styleTabs tint this icon with the text colour.
                    icon.setTag(Boolean.TRUE);
                }
                Picasso.with(getContext()).load(iconUrl).into(icon);
                // The title is hidden only when an icon is shown, so this request never leaves a
                // tab with neither.
                if (pages.getTabTitleHidden(position)) {
                    title.setVisibility(GONE);
                }
            } else if (icon != null) {
                // Without an icon URL, or for other adapters, the icon is hidden so it takes no
                // space.
                icon.setVisibility(GONE);
            }
        } else if (icon != null) {
            icon.setVisibility(GONE);
        }
        if (badge != null) {
            badge.setVisibility(notified ? VISIBLE : GONE);
        }
        return tab;
    }

    private void applyBackground() {
        setBackgroundColor(style == TabStyle.GRAYEDOUT ? GRAYED_OUT_COLOR : backgroundColor);
    }

    /**
     * Applies the text colour (dimmed for unselected tabs), font, size and padding to every tab.
     */
    private void styleTabs() {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            boolean selected = i == selectedPosition;
            tab.setSelected(selected);
            // Only left and right padding are replaced; top and bottom keep the layout's values.
            tab.setPadding(dp(padding), tab.getPaddingTop(), dp(padding), tab.getPaddingBottom());
            // A custom tab's title is looked up by id and may be missing; a bare tab is the
            // TextView itself.
            TextView title = tabViewLayoutId != 0 ? (TextView) tab.findViewById(tabViewTextViewId) : (TextView) tab;
            if (title != null) {
                title.setTextColor(textColor);
                title.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                if (typeface != null) {
                    title.setTypeface(typeface);
                }
            }
            if (tabViewIconViewId != 0) {
                ImageView icon = (ImageView) tab.findViewById(tabViewIconViewId);
                if (icon != null) {
                    icon.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
                    // SRC_IN keeps the icon's shape and fills it with textColor, so a mask icon
                    // follows the current text colour.
                    if (Boolean.TRUE.equals(icon.getTag())) {
                        icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
    }

    private void scrollToTab(int position, int offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Centres the tab: its left edge plus offset, minus half the spare width. A 200 px tab at
        // left 600 in a 400 px view with offset 0 gives 600 - 100 = 500; negative results are
        // clamped to 0.
        int target = tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, target), 0);
    }

    private int dp(int value) {
        // The cast truncates: 3 dp at density 2.625 gives 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The row of tabs; draws the dividers and the selected-tab underline.
     */
    private class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        /**
         * The underline defaults to one white colour; dividers default to none.
         */
        private int[] indicatorColors = new int[]{Color.WHITE};
        private int[] dividerColors = new int[0];
        /**
         * Set only through onPositionChanged, which also triggers a redraw; offset is the 0 to 1
         * fraction towards the next page.
         */
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw by default when it has no background; this turns drawing
            // back on so the lines appear.
            setWillNotDraw(false);
        }

        void onPositionChanged(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int childCount = getChildCount();
            int height = getHeight();

            // One divider on the right edge of each tab except the last, over the middle half of
            // the height.
            if (dividerColors.length > 0) {
                for (int i = 0; i < childCount - 1; i++) {
                    View child = getChildAt(i);
                    paint.setColor(dividerColors[i % dividerColors.length]);
                    canvas.drawRect(child.getRight(), height / 4f, child.getRight() + dp(DIVIDER_WIDTH_DP), height * 3 / 4f, paint);
                }
            }

            // The bound check guards against a position left over from before the tabs were
            // rebuilt with fewer pages.
            if (childCount > 0 && position < childCount && indicatorColors.length > 0) {
                View selected = getChildAt(position);
                float left = selected.getLeft();
                float right = selected.getRight();
                // Between pages the underline is interpolated: at offset 0.25 from a tab spanning
                // 0–100 to one spanning 100–250, left is 25 and right is 137.5.
                if (offset > 0f && position < childCount - 1) {
                    View next = getChildAt(position + 1);
                    left = offset * next.getLeft() + (1f - offset) * left;
                    right = offset * next.getRight() + (1f - offset) * right;
                }
                // The colour is picked by position, cycling through the array, and is not blended
                // during a swipe.
                paint.setColor(indicatorColors[position % indicatorColors.length]);
                canvas.drawRect(left, height - dp(INDICATOR_HEIGHT_DP), right, height, paint);
            }
        }
    }
}
