/*
 * Builds a synthetic listing page from squares already held by the cached pages, picking those
 * whose key is in a set the subclass supplies, and borrows nearly all of its look from the cached
 * home page. The constructor creates its own Node, looks up the home page, asks getSquareIds for
 * the wanted keys and then runs fillSquareItems. fillSquareItems copies each matching square,
 * parents the copy to this page's node and attaches the matching child node of its source page.
 * Styling getters delegate to homePage, while identity getters return fixed values such as an
 * empty id and true for isHome.
 */
package com.zalsatix.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.jsonobjects.PageLayout;
import com.zalsatix.model.jsonobjects.SquareDetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class BaseSquareListingPage extends Page {

    /**
     * Supplies this page's node id and the first half of toString.
     */
    private SideMenuNodeId sideMenuNodeId;
    private ArrayList<Square> squareItems;
    /**
     * Entries are removed as they are matched, so after construction it holds only keys that no
     * cached page provided.
     */
    private Set<String> squareIds; // entries of the form "<linkTo>_<linkId>"
    private Page homePage;
    private String title;

    public BaseSquareListingPage(@NonNull SideMenuNodeId sideMenuNodeId, @Nullable Set<String> squareIds, String title) {
        this.sideMenuNodeId = sideMenuNodeId;
        this.node = new Node("", sideMenuNodeId.getId(), this);
        IliApplication application = IliApplication.getInstance();
        this.title = title;
        // The home node must already be in the cache tree, since every styling getter reads from
        // this page.
        homePage = (Page) application.getCacheTree().getHomeNode().getModel();
        // getSquareIds is called from inside this constructor, so an override runs before any
        // field initializer of the subclass.
        this.squareIds = getSquareIds(squareIds);
        // Must come after squareIds is set, because matching reads it.
        fillSquareItems();
    }

    public abstract Set<String> getSquareIds(Set<String> squareNodeIds);

    private void fillSquareItems() {
        IliApplication application = IliApplication.getInstance();
        squareItems = new ArrayList<>();
        // Results follow page order and then square order within each page, not the order of the
        // key set.
        for (Node pageNode : application.getCacheTree().getPagesNodes()) {
            Page pageItem = (Page) pageNode.getModel();
            List<Square> pageSquares = pageItem.getAllSquares();
            Iterator<Square> itemsIterator = pageSquares.iterator();
            while (itemsIterator.hasNext()) {
                Square square = itemsIterator.next();
                String linkTo;
                // A "menu" link counts as "page" for matching, so a square with link "menu" and
                // link id "42" matches the key "page_42"; the copy itself keeps "menu".
                if ("menu".equals(square.getLinkto()))
                    linkTo = "page";
                else
                    linkTo = square.getLinkto();
                String squareId = linkTo + "_" + square.getLinkId();
                if (squareIds.contains(squareId)) {
                    // The copy is parented to this page, so the source page's own square keeps its
                    // parent.
                    Square squareCopy = new Square(square);
                    squareCopy.setParent(this.getNode());
                    this.squareItems.add(squareCopy);
                    // Removing the key means a square linked from several pages is taken only
                    // once, from the first page visited; this mutates the set that getSquareIds
                    // returned.
                    squareIds.remove(squareId);
                    // The child is looked up with the copy's own link type, not the normalized
                    // one.
                    this.node.addChild(pageNode.getChild(squareCopy.getLinkId(), squareCopy.getLinkto()));
                }
            }
        }
    }

    @Override
    public PageLayout getPageLayout() {
        return homePage.getPageLayout();
    }

    @Override
    public SquareDetails getSingleSquareDetails() {
        return homePage.getSingleSquareDetails();
    }

    @Override
    public SquareDetails getDoubleSquareDetails() {
        return homePage.getDoubleSquareDetails();
    }

    @Override
    public boolean getScrollSquaresOverBanner() {
        return homePage.getScrollSquaresOverBanner();
    }

    @Override
    public List<Square> getAllSquares() {
        //Returning a copy of the list
        return new ArrayList<>(this.squareItems);
    }

    /**
     * Has no id of its own; it is told apart by sideMenuNodeId, as toString shows.
     */
    @Override
    public String getId() {
        return "";
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isHome() {
        return true;
    }


    @Override
    public boolean isSingleItemPage() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public String getBackgroundColor() {
        return homePage.getBackgroundColor();
    }

    @Override
    public String getFontColor() {
        return homePage.getFontColor();
    }

    @Override
    public String getActionBarBackgroundColor() {
        return homePage.getActionBarBackgroundColor();
    }

    @Override
    public String getActionBarFontColor() {
        return homePage.getActionBarFontColor();
    }

    @Override
    public String toString() {
        return sideMenuNodeId.getId() + " " + homePage.toString();
    }

    @Override
    public Boolean hideToolbar() {
        return false;
    }

    @Override
    public Boolean hideNavBar() {
        return false;
    }

    @Override
    public void scaleImages() {

    }

    @Override
    public String getBackground() {
        return homePage.getBackground();
    }

    @Override
    public String getBackgroundPortrait() {
        return homePage.getBackgroundPortrait();
    }

    @Override
    public String getBackgroundLandscape() {
        return homePage.getBackgroundLandscape();
    }

    @Override
    public String getTopBanner() {
        return "";
    }

    @Override
    public void setSquareParent() {
        // squareItems is null until fillSquareItems has run, so a call before that does nothing.
        if (this.squareItems != null) {
            Iterator<Square> squareItemsIterator = this.squareItems.iterator();
            while (squareItemsIterator.hasNext()) {
                Square square = squareItemsIterator.next();
                square.setParent(this.node);
            }
        }
    }

}
