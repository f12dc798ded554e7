/*
 * Serializable model of one square, built empty, copied from another square, or derived from a
 * Tile. Its id is the first non-null of _id, linkToId and linkId, and equals compares the
 * displayed values through the getters. Two methods change state after construction:
 * fetchTotalNumberOfViews fills the viewer count asynchronously, and picassoFetch rewrites the
 * image path to a width-specific file name.
 */
package com.zalsatix.model;

import android.content.Context;
import android.text.TextUtils;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.network.NetworkResponseHandler;

import java.io.Serializable;

/**
 * Model for a square.
 */
public class Square implements Serializable {
    private static final String TAG = Square.class.getCanonicalName();
    private String image;
    private String title;
    private String linkTo;
    private String linkToId;
    private String _id;
    private Node parent;
    private String totalNumberOfViewers;

    private Boolean showName;
    private Boolean wideSquare;
    private Boolean orderFirst;
    private String  linkId;
    private String dynamicManifestUrl;
    private boolean markedAsNew;

    public Square() {

    }

    /**
     * Copies the reference fields, parent included, so both squares share one Node.
     * totalNumberOfViewers and markedAsNew are not copied, so they start as null and false.
     */
    public Square(Square square) {
        this._id = square._id;
        this.image = square.image;
        this.title = square.title;
        this.linkTo = square.linkTo;
        this.linkToId = square.linkToId;
        this.showName = square.showName;
        this.wideSquare = square.wideSquare;
        this.orderFirst = square.orderFirst;
        this.linkId = square.linkId;
        this.parent = square.parent;
        this.dynamicManifestUrl = square.dynamicManifestUrl;
    }

    /**
     * linkToId and linkId stay null, so getId and getLinkId both yield the tile id. linkTo is
     * fixed to "tile".
     */
    public Square(Tile tile) {
        this._id = tile.getId();
        this.image = tile.getImageUrl();
        this.title = tile.getTitle();
        this.linkTo = "tile";
        this.showName = tile.showName();
        this.orderFirst = false;
        this.wideSquare = false;
        this.dynamicManifestUrl = null;
    }

    /**
     * Falls back in the order _id, linkToId, linkId, so a square with only linkId "a7" returns
     * "a7". Returns null when all three are unset.
     */
    public String getId() {
        if (this._id != null) {
            return _id;
        } else if (linkToId != null) {
            return linkToId;
        } else if (linkId != null) {
            return linkId;
        }

        return null;
    }

    public Boolean isWideSquare() {
        return wideSquare == null ? false : wideSquare;
    }

    public Boolean isOrderFirst() {
        return orderFirst == null ? false : orderFirst;
    }

    public String getImageUrl() {
        return image;
    }

    public String getTitle() {
        return this.title;
    }

    public String getLinkto() {
        return this.linkTo;
    }

    public String getLinkToId() {
        return this.linkToId;
    }

    public String getTotalNumberOfViewers() {
        return totalNumberOfViewers;
    }

    public boolean isDynamicSquare() {
        return this.dynamicManifestUrl != null;
    }

    public String getDynamicManifestUrl() {
        return this.dynamicManifestUrl;
    }

    /**
     * A null or empty linkId falls back to _id, which differs from getId: with _id null and linkId
     * "", getId returns "" but this returns null.
     */
    public String getLinkId() {
        return linkId == null || linkId.isEmpty() ? this._id : linkId;
    }

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    public Boolean showName() {
        return showName;
    }

    public String toString() {
        return "Square " + linkId;
    }

    /**
     * Values that may be null, such as totalNumberOfViewers before a fetch or the linkToId of a
     * square built from a tile, are equal only to null.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Square)) {
            return false;
        }

        // Any exception thrown while reading the other square's values makes the squares unequal
        // instead of propagating.
        try {
            Square tmpSquare = (Square) o;
            if (!TextUtils.equals(tmpSquare.getId(), this.getId())) {
                return false;
            }
            if (tmpSquare.isWideSquare() != this.isWideSquare()) {
                return false;
            }
            if (tmpSquare.isOrderFirst() != this.isOrderFirst()) {
                return false;
            }
            if (!TextUtils.equals(tmpSquare.getImageUrl(), this.getImageUrl())) {
                return false;
            }
            // showName is a nullable Boolean compared as stored, so unlike isWideSquare a null and
            // a false value are not equal.
            if (tmpSquare.showName() == null ? this.showName() != null : !tmpSquare.showName().equals(this.showName())) {
                return false;
            }
            if (!TextUtils.equals(tmpSquare.getLinkto(), this.getLinkto())) {
                return false;
            }
            if (!TextUtils.equals(tmpSquare.getLinkToId(), this.getLinkToId())) {
                return false;
            }
            if (!TextUtils.equals(tmpSquare.getLinkId(), this.getLinkId())) {
                return false;
            }
            if (!TextUtils.equals(tmpSquare.getTitle(), this.getTitle())) {
                return false;
            }
            // The count is set only by fetchTotalNumberOfViews or setTotalNumberOfViewers, so a
            // fetched square and an unfetched copy of it compare unequal.
            if (!TextUtils.equals(tmpSquare.getTotalNumberOfViewers(), this.getTotalNumberOfViewers())) {
                return false;
            }
            if (!(tmpSquare.isMarkedAsNew() == this.isMarkedAsNew())) {
                return false;
            }

            return tmpSquare.isDynamicSquare() == this.isDynamicSquare();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Requests the count for the raw linkId field, not getLinkId, and returns at once; the value
     * arrives later through onSuccess. The queue and error callbacks do nothing, so on failure the
     * previous count stays.
     */
    public void fetchTotalNumberOfViews(){
        IliApplication.getInstance().getIliRequester().getLivestreamTotalViews(linkId,
          new NetworkResponseHandler<Long>() {
              @Override
              public void onSuccess(Long response) {
                  handleFetchTotalNumberOfViews(response);
              }

              @Override
              public void onRequestAddedToQueue(int id) {

              }

              @Override
              public void handleCommonErrorBehaviour() {

              }
          });
    }

    /**
     * String.valueOf stores a response of 1500 as "1500" and turns a null response into the text
     * "null".
     */
    private void handleFetchTotalNumberOfViews(Long response){
        totalNumberOfViewers =  String.valueOf(response);
    }

    /**
     * Rewrites image in place using the application's screen width. "/img/a.png" gets only the
     * host prefix, "a.png" at 1080 becomes "a_1080x.png", and a path without a dot is left as it
     * is. Each later call inserts another width suffix, because the rewritten path no longer
     * starts with /img/.
     */
    public void picassoFetch(Context context){
        int width = context.getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        boolean externalURL = false;
        if (image != null && image.startsWith("/img/")) {
            image = "http://www.tilehost.example" + image;
            externalURL = true;
        }

        if (image != null && !image.isEmpty() && !externalURL) {
            int pos = image.lastIndexOf(".");
            if (pos >= 0) {
                image = image.substring(0, pos) + "_" + width + "x" + image.substring(pos);
            }
        }
    }

    /**
     * Stores the decimal text, so 42 becomes "42", the same form as a fetched count.
     */
    public void setTotalNumberOfViewers(long totalNumberOfViewers) {
        this.totalNumberOfViewers = "" + totalNumberOfViewers;
    }

    public void setMarkedAsNew(boolean markedAsNew){
        this.markedAsNew = markedAsNew;
    }

    public boolean isMarkedAsNew(){
        return this.markedAsNew;
    }

}
