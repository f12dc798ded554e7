/*
 * Model of one tile in a Node tree, holding display data, a link URL and calendar-style activity
 * fields. scaleImages and fillGetParemetersInURL rewrite image and linkTo in place. equals
 * compares id, image URL, linkTo and title, so those rewrites change which tiles a tile is equal
 * to.
 */
package com.zalsatix.model;

import android.util.DisplayMetrics;

import com.zalsatix.datastructure.Model;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;

import java.util.HashMap;
import java.util.Map;

public class Tile implements Model {

    private String _id;

    private String title;
    private String shortDescription;
    private String activityDate;
    private String activityTitle;
    private String image;
    private String linkTo;
    private Boolean showName;
    private boolean newtab;
    private boolean inBrowser;
    private Boolean premium;
    private boolean dontShowTime;

    private Node node;

    public Tile(){

    }

    /**
     * The node is not copied, so the copy's node stays null until setNode is called.
     */
    public Tile(Tile tile){
        this._id = tile._id;
        this.title = tile.title;
        this.image = tile.image;
        this.linkTo = tile.linkTo;
        this.showName = tile.showName();
        this.premium = tile.premium;
        this.inBrowser = tile.inBrowser();
        this.newtab = tile.inNewtab();
        this.activityDate = tile.getActivityDate();
        this.shortDescription = tile.getShortDescription();
        this.activityTitle = tile.getActivityTitle();
        this.dontShowTime = tile.getDontShowTime();
    }

    // CalendarTile fields
    public boolean hasNewCalendarTileDesign() {
        // True only for a non-empty activityDate; both null and "" give false.
        return activityDate != null && !activityDate.isEmpty();
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setActivityDate(String activityDate) {
        this.activityDate = activityDate;
    }

    public void setActivityTitle(String activityTitle) {
        this.activityTitle = activityTitle;
    }

    public String getShortDescription(){
        return this.shortDescription;
    }

    public String getActivityDate(){
        return this.activityDate;
    }

    public boolean getDontShowTime(){
        return this.dontShowTime;
    }

    public String getActivityTitle(){
        return this.activityTitle;
    }

    // Getters and setters

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return image;
    }

    public String getLinkTo() {
        return linkTo;
    }

    /**
     * Returned as stored, so it is null when unset; Square(Tile) passes it on unchanged.
     */
    public Boolean showName() {
        return showName;
    }

    public boolean inBrowser(){
        return inBrowser;
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setLinkTo(String url) {
        this.linkTo = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean inNewtab() {
        return newtab;
    }

    /** Replaces "<key>" placeholders in the tile linkTo-URL with the given values
     */
    public void fillGetParemetersInURL(HashMap<String, String> getParameters) {
        // Replaces every occurrence of each "<key>" with its value, so {"uid":"7"} turns
        // "/p?u=<uid>" into "/p?u=7". linkTo and every key and value must be non-null for
        // String.replace. HashMap iteration order is unspecified, so a value that itself contains
        // another "<key>" may or may not be replaced in turn.
        for (Map.Entry<String, String> entry : getParameters.entrySet()) {
            String key   = entry.getKey();
            String value = entry.getValue();
            this.linkTo = this.linkTo.replace("<" + key + ">", value);
        }
    }

    @Override
    public String toString() {
        return "TILE: " + _id + " || " + title;
    }

    @Override
    public void scaleImages() {
        // Rewrites image in place. Paths under /img/ get only the host prefix. Others get the
        // width before the last dot, so "pic.png" at 720 becomes "pic_720x.png", or at the end
        // when there is no dot ("pic_720x").
        DisplayMetrics displayMetrics  = IliApplication.getInstance().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;

        // A second call adds another suffix, since the rewritten path no longer starts with /img/,
        // so call it once per tile.
        boolean externalURL = false;
        if (image != null && image.startsWith("/img/")) {
            image = "http://www.tilehost.example" + image;
            externalURL = true;
        }

        if (image != null && !image.isEmpty() && !externalURL) {
            int pos = image.lastIndexOf(".");
            if (pos < 0) pos = image.length();
            image = image.substring(0,pos) + "_" + width + "x" + image.substring(pos);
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

    @Override
    public boolean equals(Object o) {
        // Flags and calendar fields take no part, so two tiles that differ only in premium, newtab
        // or activityDate are equal.
        if (o == null) {
            return false;
        }

        if (!(o instanceof Tile)) {
            return false;
        }

        Tile targetTile = (Tile) o;

        if (!this.getId().equals(targetTile.getId())) {
            return false;
        }

        if (!this.getImageUrl().equals(targetTile.getImageUrl())) {
            return false;
        }

        if (!this.getLinkTo().equals(targetTile.getLinkTo())) {
            return false;
        }

        if (!this.getTitle().equals(targetTile.getTitle())) {
            return false;
        }

        return true;
    }
}
