package com.zalsatix.datastructure;

import java.util.Locale;

/**
 * Kind of a tree node. The content types a square can link to ("menu", "event", "tile", ...)
 * map onto these through {@link #fromString(String)}.
 */
public enum NodeType {
    Root, Page, TileList, Tile, LiveStream, Chat;

    /**
     * Maps a type string, case-insensitively, to a NodeType: "menu", "page" and the side-menu
     * pages ("favorites", "following") are Page; "event", "tilist", "catilist", "tilelist" and
     * "livestream-event" are TileList; "tile", "livestream", "chat" and "root" map to their own
     * constant. Anything else is treated as a Page.
     */
    public static NodeType fromString(String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.US);
        switch (t) {
            case "root":
                return Root;
            case "event":
            case "tilist":
            case "catilist":
            case "tilelist":
            case "livestream-event":
                return TileList;
            case "tile":
                return Tile;
            case "livestream":
                return LiveStream;
            case "chat":
                return Chat;
            default:
                return Page;
        }
    }
}
