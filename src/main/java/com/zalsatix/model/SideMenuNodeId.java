package com.zalsatix.model;

/**
 * The drawer entries that open a page built on the device (not sent by the server); the id is
 * used as the type of that page's node.
 */
public enum SideMenuNodeId {
    FAVORITES("favorites"),
    FOLLOWING("following");

    private final String id;

    SideMenuNodeId(String id) {
        this.id = id;
    }

    /**
     * The id of the entry, e.g. "favorites".
     */
    public String getId() {
        return id;
    }
}
