/*
 * Model of a tile list in a Node tree together with its styling: backgrounds, font colours and
 * sizes, alignment, offsets and borders. Most of these are nullable, with defaults applied in the
 * getters. Deactivated tile ids filter the list lazily: getTilesList drops matching tiles from the
 * stored list and creates both lists when they are missing, which addTile needs before it can run.
 * clone makes a styled copy with a fresh deactivated list, scaleImages rewrites the background
 * paths for the screen size, and getServerTime parses the server clock.
 */
package com.zalsatix.model;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.zalsatix.datastructure.Model;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class Tiles implements Model {

    private String _id;

    private String title;
    private ArrayList<Tile> tilesList;
    private ArrayList<String> deactivatedTiles;
    private String serverUTCtime;
    private String background;
    private String background_portrait;
    private String background_landscape;
    private String timelineBackgroundColor;
    private String timelineFontColor;
    private String titleFontColor;
    private String descFontColor;
    private Boolean titleUnderline;
    private Float titleFontSize;
    private Float descFontSize;

    private Float fontBackgroundAlpha;
    private String fontBackgroundColor;
    private String verticalAlignment;
    private String horizontalAlignment;

    private Integer verticalOffset;
    private Integer horizontalOffset;
    private Boolean border;
    private Boolean fontBold;

    private Node node;

    public Tiles(){

    }

    public String getId() {
        return _id;
    }

    /**
     * Builds a filtered copy, then stores it as tilesList, so deactivated tiles are dropped for
     * good rather than hidden per call. With tiles A, B, C and deactivated [B], both the result
     * and the stored list become A, C, and a later setDeactivatedTiles cannot bring B back.
     */
    public ArrayList<Tile> getTilesList() {
        if (tilesList == null) {
            tilesList = new ArrayList<>();
        }
        ArrayList<Tile> tList = new ArrayList<>(tilesList);
        if (deactivatedTiles != null) {
            for (String id : deactivatedTiles) {
                for (int i = 0; i < tilesList.size(); i++) {
                    Tile tile = tilesList.get(i);
                    if (tile.getId().equals(id)) {
                        // remove matches by Tile.equals on id, image, linkTo and title, so each
                        // tile found here is taken out of the copy.
                        tList.remove(tile);
                    }
                }
            }
        } else {
            // Creating the empty list here is what lets addTile call contains on it.
            deactivatedTiles = new ArrayList<>();
        }

        tilesList = tList;

        return tList;
    }

    /**
     * Returns a new empty list when unset without storing it, so additions to that result are
     * lost.
     */
    public ArrayList<String> getDeactivatedList() {
        return deactivatedTiles == null ? new ArrayList<String>() : deactivatedTiles;
    }

    /**
     * Requires non-null tilesList and deactivatedTiles, as after getTilesList or both setters. The
     * tile goes to index 0, and its id leaves the deactivated list so the next getTilesList keeps
     * it. remove takes out only the first occurrence, so an id listed twice still filters the
     * tile.
     */
    public void addTile(Tile tile) {
        tilesList.add(0, tile);

        // if the tile was previously deactivated
        if (deactivatedTiles.contains(tile.getId())) {
            deactivatedTiles.remove(tile.getId());
        }
    }

    public String getTimelineBackgroundColor() {
        return timelineBackgroundColor;
    }

    public String getTimelineFontColor() {
        return timelineFontColor;
    }

    public String getTitleFontColor() {
        return titleFontColor;
    }

    public String getDescFontColor() {
        return descFontColor;
    }

    public Boolean getTitleUnderline() {
        return titleUnderline == null ? false : titleUnderline;
    }

    public Float getTitleFontSize() {
        return titleFontSize;
    }

    public Float getDescFontSize() {
        return descFontSize;
    }

    public Float getFontBackgroundAlpha() {
        return fontBackgroundAlpha;
    }

    public String getFontBackgroundColor() {
        return fontBackgroundColor;
    }

    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    public String getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * Offsets default to 0 and the Boolean styles to false, while colours, sizes, alpha and
     * alignments return null when unset.
     */
    public int getVerticalOffset() {
        return verticalOffset == null ? 0 : verticalOffset;
    }

    public int getHorizontalOffset() {
        return horizontalOffset == null ? 0 : horizontalOffset;
    }

    public Boolean getBorder() {
        return border == null ? false : border;
    }

    public Boolean getFontBold() {
        return fontBold == null ? false : fontBold;
    }

    public String getBackground() {
        return background;
    }

    public String getBackgroundLandscape() {
        return background_landscape;
    }

    public String getBackgroundPortrait() {
        return background_portrait;
    }
    /** Returns the server UTC time, or the current time if it is missing or cannot be parsed
     * @return UTC server time
     */
    public Date getServerTime() {
        if (serverUTCtime != null) {
            try {

                // Expects RFC 1123-style text with weekday, day, month name, year, time and zone.
                // Locale.US keeps the English day and month names parseable whatever the device
                // language is.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                Date d = sdf.parse(serverUTCtime);

                // Remove milisecs
                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.setTime(d);
                cal.set(Calendar.MILLISECOND, 0);
                d = cal.getTime();

                return d;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return new Date();
    }

    /**
     * Removes every tile with the given id, not only the first, using the iterator so the list can
     * change during the walk. tilesList must be non-null, and the id is not added to
     * deactivatedTiles.
     */
    public void removeTile(String hiddenTileId) {
        Iterator<Tile> iterator = tilesList.iterator();

        while(iterator.hasNext()) {
            Tile nextTile = iterator.next();
            if (nextTile.getId().equals(hiddenTileId)) {
                try {
                    iterator.remove();
                } catch (Exception e) {
                    //Couldn't remove tile
                }
            }
        }
    }

    @Override
    public String toString() {
        return "TILE LIST: " + _id + " || " + title;
    }

    public void setTilesList(ArrayList<Tile> tilesList) {
        this.tilesList = tilesList;
    }

    public void setDeactivatedTiles(ArrayList<String> deactivatedTiles) {
        this.deactivatedTiles = deactivatedTiles;
    }

    /**
     * Copies styling and backgrounds field by field, and copies the list into a new ArrayList that
     * holds the same Tile objects, so edits to a tile show in both. deactivatedTiles starts empty,
     * and title and node are left unset in the copy.
     */
    @Override
    public Tiles clone() {
        Tiles newTiles = new Tiles();
        newTiles._id = this._id;
        newTiles.background = this.background;
        newTiles.background_landscape = this.background_landscape;
        newTiles.background_portrait = this.background_portrait;
        newTiles.serverUTCtime = this.serverUTCtime;
        newTiles.deactivatedTiles = new ArrayList<String>();
        newTiles.tilesList = new ArrayList<Tile>(this.tilesList);
        newTiles.timelineBackgroundColor = this.timelineBackgroundColor;
        newTiles.timelineFontColor = this.timelineFontColor;
        newTiles.titleFontColor = this.titleFontColor;
        newTiles.descFontColor = this.descFontColor;
        newTiles.titleUnderline = this.titleUnderline;
        newTiles.titleFontSize = this.titleFontSize;
        newTiles.descFontSize = this.descFontSize;

        newTiles.fontBackgroundAlpha = this.fontBackgroundAlpha;
        newTiles.fontBackgroundColor = this.fontBackgroundColor;
        newTiles.verticalAlignment = this.verticalAlignment;
        newTiles.horizontalAlignment = this.horizontalAlignment;

        newTiles.verticalOffset = this.verticalOffset;
        newTiles.horizontalOffset = this.horizontalOffset;
        newTiles.border = this.border;
        newTiles.fontBold = this.fontBold;

        return newTiles;
    }

    /**
     * Inserts the screen size before the last dot. On a 1080 by 1920 screen "bg.jpg" becomes
     * "bg_1920x1080.jpg" as the landscape background and "bg_1080x1920.jpg" as the portrait one.
     * The plain background field is not rewritten, and each call adds another size suffix.
     */
    @Override
    public void scaleImages() {
        Resources resources  = IliApplication.getInstance().getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int pos;

        // Landscape backgrounds use height x width
        if (background_landscape != null && !background_landscape.isEmpty()) {
            pos = background_landscape.lastIndexOf(".");
            background_landscape = background_landscape.substring(0, pos) + "_" + height + "x" + width + background_landscape.substring(pos);
        }

        if (background_portrait != null && !background_portrait.isEmpty()) {
            pos = background_portrait.lastIndexOf(".");
            background_portrait = background_portrait.substring(0, pos) + "_" + width + "x" + height + background_portrait.substring(pos);
        }
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
    }

    @Override
    public Node getNode() {
        return node;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
