package com.zalsatix.eventbrowser.notifications;

import java.io.Serializable;

/**
 * A notification as the server lists it: the type of the item it points to ("menu", "square",
 * "tile", ...) and that item's id as value.
 */
public class Notification implements Serializable {

    private String type;
    private String value;

    public Notification() {
    }

    public Notification(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * The server type of the item that the notification points to.
     */
    public String getType() {
        return type;
    }

    /**
     * The id of the item that the notification points to.
     */
    public String getValue() {
        return value;
    }
}
