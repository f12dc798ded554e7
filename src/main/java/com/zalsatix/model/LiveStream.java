/*
 * Models one live or static video stream with its settings: ids, art and backgrounds, chat and
 * voting switches, emoticons, viewer counters and stream URLs. Optional Boolean settings resolve
 * to a default in their getters when absent, and several values are derived rather than stored,
 * such as the id, the zero-based default tab and the stream type. scaleImages rewrites the
 * background names with the screen size, and the like state is kept in the shared favorites
 * preferences under getId, only while a node is attached. StreamingUrls pairs the primary or
 * fallback URLs and compares them loosely.
 */
package com.zalsatix.model;

import android.content.Context;
import android.util.DisplayMetrics;

import com.zalsatix.datastructure.Model;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LiveStream implements Model {

    public static final String TYPE_LIVESTREAM = "livestream";
    /**
     * getStreamType derives this value when only vimeoId is set, and isStaticVideo tests against
     * it.
     */
    public static final String TYPE_STATIC = "static";
    private String navBgColor;
    private String navFontColor;
    private String navLineColor;
    private String _id;
    private String vimeoId;
    private String talentId;
    private String categoryId;
    private String categoryName;
    private String art;
    private String name;
    private Emoticon[] emoticons;
    private String streamUrl;
    private String streamUrl_Android;
    private String fallbackUrl;
    private Square[] streamSquare = {};

    private String serverUTCtime;
    private boolean chat;
    private String shareMessage;
    private boolean privateChat;
    private String background_portrait;
    private String background_landscape;
    private String background;
    private String lifeStreamId;
    private boolean onlive;
    private boolean isStatic;
    private String numberOfViews;
    private Boolean chattersCount;
    private Boolean showCurrentViewers;
    private Boolean showViewersCount;
    private ArrayList<String> deActivatedEventIds = new ArrayList<>();
    private Node node;
    private int likes;
    private Boolean isVote;
    private Boolean showFreeVote;
    private Boolean isName;
    private String scheduledStartTime;
    /**
     * One-based tab number; getDefaultTabIndex converts it to an index.
     */
    public Integer defaultTab;

    private String crownName;
    private String crownImage;
    private boolean isCrown;
    private String streamType;

    public Boolean getShowCurrentViewers() {
        // An absent flag means the current viewers are hidden.
        return showCurrentViewers == null ? false : showCurrentViewers;
    }

    public String getNavBgColor() {
        return navBgColor;
    }

    public void setNavBgColor(String navBgColor) {
        this.navBgColor = navBgColor;
    }

    public String getNavFontColor() {
        return navFontColor;
    }

    public void setNavFontColor(String navFontColor) {
        this.navFontColor = navFontColor;
    }

    public String getNavLineColor() {
        return navLineColor;
    }

    public void setNavLineColor(String navLineColor) {
        this.navLineColor = navLineColor;
    }

    public String getVimeoId() {
        return vimeoId;
    }

    public void setChat(boolean hasChat) {
        this.chat = hasChat;
    }


    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    /**
     * The pattern expects day name, day, month name, year, 24-hour time and zone, parsed in
     * Locale.US. A null value or any parse failure yields the device's current time instead.
     */
    public Date getServerTime() {
        if (this.serverUTCtime != null) {
            try {
                SimpleDateFormat inputDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);

                Date outputDate = inputDateFormat.parse(this.serverUTCtime);
                Calendar cal = Calendar.getInstance();
                // Clearing the calendar first and zeroing milliseconds yields the parsed instant
                // at whole-second precision.
                cal.clear();
                cal.setTime(outputDate);
                cal.set(Calendar.MILLISECOND, 0);
                return cal.getTime();
            } catch (Throwable e) {
                // Any failure, in parsing or otherwise, is printed and the method falls through to
                // the device time.
                e.printStackTrace();
            }
        }
        return new Date();
    }

    public ArrayList<String> getDeActivatedEventIds() {
        // The live list is returned, so changes made by callers stay in this stream.
        return deActivatedEventIds;
    }

    public String getId() {
        // Falls back to vimeoId when no _id is set, so getId and toString can differ, since
        // toString returns _id alone.
        return _id == null ? vimeoId : _id;
    }


    public String getName() {
        // Empty rather than null when names are hidden; showName treats an unset flag as true.
        return showName() ? name : "";
    }

    public boolean showName() {
        return isName == null ? true : isName;
    }

    public String getTalentId() {
        return talentId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getArt() {
        return art;
    }

    public Emoticon[] getEmoticons() {
        return emoticons;
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public Square[] getStreamSquares() {
        return streamSquare;
    }

    public void setStreamSquare(Square[] square) {
        streamSquare = square;
    }

    public boolean hasChat() {
        return chat;
    }

    public boolean hasPrivateChat() {
        return privateChat;
    }

    @Override
    public String toString() {
        return _id;
    }

    @Override
    public void scaleImages() {
        // Emoticon.scaleImages has an empty body, so only the background renaming below changes
        // state.
        for (Emoticon e : emoticons) {
            e.scaleImages();
        }
        IliApplication iliApplication = IliApplication.getInstance();
        Context ctx = iliApplication.getApplicationContext();
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (background_landscape != null && !background_landscape.isEmpty()) {
            String extensionStartPoint = ".";
            int extensionStartPointIndex = background_landscape.lastIndexOf(extensionStartPoint);
            // With a width of 1080 and a height of 1920, "bg.jpg" becomes "bg_1920x1080.jpg" here
            // and the portrait name becomes "bg_1080x1920.jpg" below; each call appends another
            // suffix.
            String scaledBackgroundLandscape = background_landscape.substring(0, extensionStartPointIndex) + "_" + height + "x" + width + background_landscape.substring(extensionStartPointIndex);
            background_landscape = scaledBackgroundLandscape;
        }
        if (background_portrait != null && !background_portrait.isEmpty()) {
            String extensionStartPoint = ".";
            int extensionStartPointIndex = background_portrait.lastIndexOf(extensionStartPoint);
            String scaledBackgroundPortrait = background_portrait.substring(0, extensionStartPointIndex) + "_" + width + "x" + height + background_portrait.substring(extensionStartPointIndex);
            background_portrait = scaledBackgroundPortrait;
        }
    }

    @Override
    public void setNode(Node node) {
        this.node = node;

    }

    public String getBackgroundPortrait() {
        return background_portrait;
    }

    public String getBackgroundLandscape() {
        return background_landscape;
    }

    public String getBackground() {
        return background;
    }

    public String getLifeStreamId() {
        return this.lifeStreamId;
    }

    public boolean isLive() {
        return this.onlive;
    }

    @Override
    public Node getNode() {
        return node;
    }

    public int getLikes() {
        return likes;
    }

    public String getNumberOfViewers() {
        return numberOfViews;
    }

    public boolean hasBeenLiked() {
        // The like state is only read while the stream sits in the tree; detached streams always
        // report false.
        if (getNode() == null) {
            return false;
        }
        IliPreferencesManager preffs = IliApplication.getInstance().getPreferencesManager();
        // Liked means the id is held by the preferences manager that FavoritesPage also reads when
        // given no keys.
        return preffs.isInFavorites(getId());
    }

    public void setBeenLiked(boolean beenLiked) {
        // Without a node the change is dropped silently.
        if (getNode() == null) {
            return;
        }
        IliPreferencesManager preffs = IliApplication.getInstance().getPreferencesManager();
        if (beenLiked) {
            preffs.addToFavorites(getId());
        } else {
            preffs.removeFromFavorites(getId());
        }
    }

    /**
     * An absent flag means voting is off; the free vote counter and the viewers counter default to
     * off the same way.
     */
    public Boolean hasVotingEnabled() {
        return isVote == null ? false : isVote;
    }

    public boolean hasFreeVoteCounter() {
        return showFreeVote == null ? false : showFreeVote;
    }

    public void set_id(String id) {
        this._id = id;
    }

    public boolean getPrivateChat() {
        return privateChat;
    }

    public String getShareMessage() {
        return shareMessage;
    }

    public Boolean getShowChattersCount() {
        // An absent flag means the chatter count is shown.
        return chattersCount == null ? true : chattersCount;
    }

    public String getScheduledStartTime() {
        return scheduledStartTime;
    }

    public Integer getDefaultTabIndex() {
        // Converts the one-based setting to an index: 3 gives 2, 1 gives 0, and null, 0 or a
        // negative value give 0.
        return (defaultTab == null || defaultTab <= 0) ? 0 : defaultTab - 1;
    }

    public String getProfileImageUrl() {
        return crownImage;
    }

    public String getProfileName() {
        return crownName;
    }

    public boolean hasCrownedUser() {
        return this.isCrown;
    }

    public String getStreamType() {
        // An explicit type wins; otherwise a vimeoId marks a static video, and with neither the
        // type is unknown (null).
        if (streamType != null) return streamType;

        if (getVimeoId() != null) return TYPE_STATIC;
        return null;
    }

    public StreamingUrls getStreamingUrls() {
        // streamUrl is carried as the hls value and streamUrl_Android as the rtsp value; a new
        // object is made on each call.
        return new StreamingUrls(streamUrl, streamUrl_Android);
    }

    public StreamingUrls getFallbackStreamingUrls() {
        // The fallback has only an hls value; rtsp is always null.
        return new StreamingUrls(fallbackUrl, null);
    }

    public boolean isStaticVideo() {
        String type = getStreamType();
        // Only the static type counts; livestream, any other value and null give false.
        if (type == null) return false;

        if (type.equals(TYPE_STATIC)) {
            return true;
        }
        return false;
    }

    public boolean shouldShowViewersCounter() {
        return showViewersCount == null ? false : showViewersCount;
    }

    /**
     * An inner class, so each instance keeps a reference to the LiveStream that made it.
     */
    public class StreamingUrls {
        private String hls;
        private String rtsp;

        public StreamingUrls(String hls, String rtsp) {
            this.hls = hls;
            this.rtsp = rtsp;
        }

        public String getHls() {
            return hls;
        }

        public String getRtsp() {
            return rtsp;
        }

        @Override
        public boolean equals(Object object) {
            boolean isEqual = false;
            if (object == null)
                return isEqual;
            try {
                // A non-StreamingUrls argument throws ClassCastException here, which is caught
                // below so the result is false.
                StreamingUrls streamingUrls = (StreamingUrls) object;
                // a null url on this side matches any url on the other side
                if ((hls == streamingUrls.hls || hls == null || hls.equals(streamingUrls.hls)) && (rtsp == streamingUrls.rtsp || rtsp == null || rtsp.equals(streamingUrls.rtsp))) {
                    // For example, this side holding (null, "r") equals ("h", "r") but not ("h",
                    // "s").
                    isEqual = true;
                }
            } catch (Exception ex) {
                // not a StreamingUrls instance
            }
            return isEqual;
        }
    }
}
