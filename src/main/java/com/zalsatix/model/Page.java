/*
 * Wraps one page's settings, held in a PageData object set through setPage, and exposes them
 * through getters that supply defaults for optional Boolean values and localize a "home" title.
 * The squares live in PageData.squares; setNode stores the tree node and reparents every square to
 * it, and getAllSquares repeats that reparenting before returning a new list. scaleImages warms
 * each square's images and rewrites the background names for the screen size, while equals
 * compares two pages field by field through the same getters. The getters read page directly, so
 * setPage must run before any of them.
 */
package com.zalsatix.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zalsatix.datastructure.Model;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.SquaresComparator;
import com.zalsatix.model.jsonobjects.PageLayout;
import com.zalsatix.model.jsonobjects.SquareDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Page implements Model {

    private PageData page;
    /**
     * Protected so subclasses can hold their own node; BaseSquareListingPage assigns it directly
     * in its constructor.
     */
    protected Node node;
    /**
     * Null means no override, so getHasNewSquareDesign falls back to the app resource flag.
     */
    private Boolean hasNewSquareDesign = null;

    public void setPage(PageData page) {
        this.page = page;
    }

    public SquareDetails getSingleSquareDetails() {
        return page.singleWidthSquareDetails;
    }

    public SquareDetails getDoubleSquareDetails() {
        return page.doubleWidthSquareDetails;
    }

    public PageLayout getPageLayout() {
        return page.pageLayout;
    }

    public boolean showFollow() {
        // An absent follow flag means the follow option is hidden.
        return page.follow == null ? false : page.follow;
    }

    public String getBannerColor() {
        return page.bannerColor;
    }

    public String getId() {
        return page._id;
    }

    public String getTitle() {
        // A title such as " Home " or "HOME" matches after trimming and ignoring case and is
        // replaced by the localized home string; other titles, and null, come back as stored.
        if (page.title != null && page.title.trim().equalsIgnoreCase("home")) {
            return IliApplication.getInstance().getResources().getString(R.string.home);
        }
        return page.title;
    }

    public String getBackground() {
        return page.background;
    }

    public List<Square> getAllSquares() {

        // Reparenting runs on every call, so squares added after setNode also get the current node
        // as parent.
        setSquareParent();

        // The list is new, but the Square objects are shared with PageData.
        return new ArrayList<>(page.squares);
    }

    public boolean getScrollSquaresOverBanner() {
        // An absent flag means squares scroll over the banner.
        if (page.scrollIconsOver == null)
            return true;
        return page.scrollIconsOver;
    }

    public boolean isSingleItemPage() {
        // Primitive flags such as this one read false when never set.
        return page.pageInDetail;
    }

    public String getBackgroundPortrait() {
        return page.background_portrait;
    }

    public String getBackgroundLandscape() {
        return page.background_landscape;
    }

    public String getTopBanner() {
        return page.top_banner;
    }

    public String getTopBannerUrl() {
        return page.topBannerUrl;
    }

    @Override
    public String toString() {
        return "PAGE: " + page._id + " || " + page.title;
    }

    public boolean isHome() {
        return page.isHome;
    }

    public boolean isHidden() {
        return page.hidden;
    }

    public String getTabIcon() {
        return page.tabIcon;
    }

    public Integer getTabIconWidth() {
        return page.tabIconWidth;
    }

    public Integer getTabIconHeight() {
        return page.tabIconHeight;
    }

    public boolean getTabIconIsMask() {
        return page.tabIconIsMask;
    }

    public boolean getTabTitleHidden() {
        return page.tabTitleHidden;
    }

    public String getBackgroundColor() {
        return page.backgroundColor;
    }

    public String getFontColor() {
        return page.fontColor;
    }

    public String getActionBarBackgroundColor() {
        // Same value as getBannerColor.
        return page.bannerColor;
    }

    public String getActionBarFontColor() {
        return page.bannerFontColor;
    }

    public Boolean hideNavBar() {
        // Absent flags mean nothing is hidden; hideToolbar follows the same rule.
        return page.hideNavBar == null ? false : page.hideNavBar;
    }

    public Boolean hideToolbar() {
        return page.hideToolbar == null ? false : page.hideToolbar;
    }

    public boolean getHasNewSquareDesign(Context context) {
        // Once set, the override wins for good; the setter takes a primitive, so the field cannot
        // be put back to null.
        if (hasNewSquareDesign != null) return hasNewSquareDesign;

        return context.getResources().getBoolean(R.bool.hasNewSquareDesign);
    }

    public void setHasNewSquareDesign(boolean value) {
        hasNewSquareDesign = value;
    }

    public void removeSquare(String linkId, String linkTo) {
        // Only the first square matching both linkId and linkTo is removed; with no match the list
        // is left unchanged.
        for (int i = 0; i < page.squares.size(); i++) {
            Square sq = page.squares.get(i);
            if (sq.getLinkId().equals(linkId) && sq.getLinkto().equals(linkTo)) {
                Log.e("DEVTAG", "REMOVE");
                // The break ends the loop right after the removal, so the shifted indexes are
                // never used.
                page.squares.remove(i);
                break;
            }
        }
    }

    /**
     * Also fetches each square's images, and, as it goes through getAllSquares, reparents them.
     * Each call appends another size suffix, so call it once. Example: with 1080x1920 metrics,
     * "bg.jpg" becomes "bg_1920x1080.jpg" for landscape and "bg_1080x1920.jpg" for portrait; a name
     * without a dot gets the size at its end.
     */
    @Override
    public void scaleImages() {
        IliApplication iliApplication = IliApplication.getInstance();
        List<Square> squares = this.getAllSquares();
        Iterator<Square> itr = squares.iterator();
        while (itr.hasNext()) {
            Square sq = itr.next();
            // Null entries in the square list are skipped.
            if (sq != null)
                sq.picassoFetch(iliApplication);
        }
        Resources resources = iliApplication.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (page.background_landscape != null && !page.background_landscape.isEmpty()) {
            String extensionStartPoint = ".";
            int extensionStartPointIndex = page.background_landscape.lastIndexOf(extensionStartPoint);
            if (extensionStartPointIndex < 0) extensionStartPointIndex = page.background_landscape.length();
            String scaledBackgroundLandscape = page.background_landscape.substring(0, extensionStartPointIndex) + "_" + height + "x" + width + page.background_landscape.substring(extensionStartPointIndex);
            page.background_landscape = scaledBackgroundLandscape;
        }
        if (page.background_portrait != null && !page.background_portrait.isEmpty()) {
            String extensionStartPoint = ".";
            int extensionStartPointIndex = page.background_portrait.lastIndexOf(extensionStartPoint);
            if (extensionStartPointIndex < 0) extensionStartPointIndex = page.background_portrait.length();
            String scaledBackgroundPortrait = page.background_portrait.substring(0, extensionStartPointIndex) + "_" + width + "x" + height + page.background_portrait.substring(extensionStartPointIndex);
            page.background_portrait = scaledBackgroundPortrait;
        }
        if (page.top_banner != null && !page.top_banner.isEmpty()) {

        }
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
        // Every square is reparented to the new node as soon as it is set.
        setSquareParent();
    }

    @Override
    public Node getNode() {
        return node;
    }

    public void setSquareParent() {
        // Works on PageData's own list in place; null squares are skipped.
        Iterator<Square> squareItemsIterator = page.squares.iterator();
        while (squareItemsIterator.hasNext()) {
            Square square = squareItemsIterator.next();
            if (square != null)
                square.setParent(this.node);
        }
    }

    /**
     * Compares through the getters, so title localization and Boolean defaults apply. Optional
     * values that the JSON leaves null are equal only to null.
     * getAllSquares reparents the squares of both pages as a side effect.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Page) {
            Page pageObj = (Page) obj;

            if (!pageObj.getId().equals(getId())) {
                return false;
            }
            if (!TextUtils.equals(pageObj.getTitle(), getTitle())) {
                return false;
            }
            if (!TextUtils.equals(pageObj.getFontColor(), getFontColor())) {
                return false;
            }
            if (!TextUtils.equals(pageObj.getActionBarBackgroundColor(), getActionBarBackgroundColor())) {
                return false;
            }
            if (!TextUtils.equals(pageObj.getBackground(), getBackground())) {
                return false;
            }
            if (!TextUtils.equals(pageObj.getBackgroundColor(), getBackgroundColor())) {
                return false;
            }
            if (!TextUtils.equals(pageObj.getActionBarFontColor(), getActionBarFontColor())) {
                return false;
            }
            if (!TextUtils.equals(pageObj.getBackgroundLandscape(), getBackgroundLandscape())) {
                return false;
            }
            if (!TextUtils.equals(pageObj.getBackgroundPortrait(), getBackgroundPortrait())) {
                return false;
            }
            if (!TextUtils.equals(pageObj.getTopBanner(), getTopBanner())) {
                return false;
            }
            // List.equals is order-sensitive and compares each pair with Square.equals, so the
            // same squares in another order make the pages unequal.
            if (!pageObj.getAllSquares().equals(getAllSquares())) {
                return false;
            }
            if (pageObj.isHidden() != isHidden()) {
                return false;
            }
            if (pageObj.isSingleItemPage() != isSingleItemPage()) {
                return false;
            }
            if (pageObj.isHome() != isHome()) {
                return false;
            }
            if (!TextUtils.equals(pageObj.getTabIcon(), getTabIcon())) {
                return false;
            }
            // Null-safe Integer check: two nulls are equal, while null against a number is not.
            if (pageObj.getTabIconWidth() == null ? getTabIconWidth() != null : !pageObj.getTabIconWidth().equals(getTabIconWidth())) {
                return false;
            }
            if (pageObj.getTabIconHeight() == null ? getTabIconHeight() != null : !pageObj.getTabIconHeight().equals(getTabIconHeight())) {
                return false;
            }
            if (pageObj.getTabIconIsMask() != getTabIconIsMask()) {
                return false;
            }
            if (pageObj.getTabTitleHidden() != getTabTitleHidden()) {
                return false;
            }
            if (pageObj.getScrollSquaresOverBanner() != getScrollSquaresOverBanner()) {
                return false;
            }
            if (pageObj.hideNavBar() != hideNavBar()) {
                return false;
            }
            if (pageObj.hideToolbar() != hideToolbar()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The base page supplies no comparator and returns null; subclasses may override it.
     */
    public SquaresComparator getSquaresComparatorOverride() {
        return null;
    }

    /**
     * Holds the page's raw settings; being nested, its private fields are read directly by Page.
     * Boxed Boolean and Integer fields can be null and get defaults in the getters, while the
     * primitive flags default to false.
     */
    public static class PageData implements Serializable {

        private String _id;
        private String title;
        private String background;
        private String backgroundColor;
        private String bannerColor;
        private String bannerFontColor;
        private String fontColor;
        private String background_portrait;
        private String background_landscape;
        private String top_banner;
        private String topBannerUrl;
        private Boolean scrollIconsOver;
        private Boolean hideNavBar;
        private Boolean hideToolbar;
        /**
         * Starts as an empty list; removeSquare and setSquareParent work on it in place.
         */
        private List<Square> squares = new ArrayList<>();
        private boolean pageInDetail;
        private boolean isHome;
        private boolean hidden;

        //Tabs page props
        private String tabIcon;
        private boolean tabTitleHidden;
        private boolean tabIconIsMask;
        private Integer tabIconWidth;
        private Integer tabIconHeight;

        private SquareDetails singleWidthSquareDetails;
        private SquareDetails doubleWidthSquareDetails;
        private PageLayout pageLayout;
        private Boolean follow;
    }
}
