package com.zalsatix.eventbrowser.notifications;

import java.io.Serializable;

/**
 * A pending notification as NotificationTracker follows it: the type the server uses, the node
 * type it maps to in the cached tree ("menu" becomes "page") and the item id.
 */
public class NotificationEntry implements Serializable {

    private String serverType;
    private String androidType;
    private String id;
    private int flag;

    public NotificationEntry() {
    }

    public NotificationEntry(String serverType, String androidType, String id) {
        this.serverType = serverType;
        this.androidType = androidType;
        this.id = id;
    }

    public String getServerType() {
        return serverType;
    }

    /**
     * The node type in the cached tree. When none was given it is derived from the server type,
     * with "menu" mapped to "page".
     */
    public String getAndroidType() {
        if (androidType == null && serverType != null) {
            return "menu".equals(serverType) ? "page" : serverType;
        }
        return androidType;
    }

    public String getId() {
        return id;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
