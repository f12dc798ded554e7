package com.zalsatix.datastructure;

import android.util.Log;

import com.zalsatix.model.Chat;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Page;
import com.zalsatix.model.Settings;
import com.zalsatix.model.Square;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The content the backend sends for a tree (Gson model): the pages (each with its squares), the
 * tile lists, single tiles, live streams and chats the squares link to, and the app settings:
 * {"pages":[...], "tileLists":[...], "tiles":[...], "liveStreams":[...], "chats":[...],
 * "settings":{...}}. A square links to content by its linkTo type and linkId; content that is not
 * sent gives no child node.
 */
public class TreeContent {

    private static final String TAG = "TreeContent";

    private List<Page.PageData> pages;
    private List<Tiles> tileLists;
    private List<Tile> tiles;
    private List<LiveStream> liveStreams;
    private List<Chat> chats;
    private Settings settings;

    private transient Map<String, Page> pageIndex;
    private transient Map<String, Tiles> tileListIndex;
    private transient Map<String, Tile> tileIndex;
    private transient Map<String, LiveStream> liveStreamIndex;
    private transient Map<String, Chat> chatIndex;

    /**
     * Builds the whole tree: Root, then one node per page, then under each page one child per
     * square. Every model's images are scaled once.
     */
    public Tree buildTree() {
        index();
        Node root = new Node("", NodeType.Root.name(), null);
        List<Node> pageNodes = new ArrayList<>();
        for (Page page : pageIndex.values()) {
            Node pageNode = new Node(page.getId(), "page", page);
            root.addChild(pageNode);
            pageNodes.add(pageNode);
        }
        for (Node pageNode : pageNodes) {
            for (Square square : ((Page) pageNode.getModel()).getAllSquares()) {
                if (square == null || pageNode.getChild(square.getLinkId(), square.getLinkto()) != null) {
                    continue;
                }
                pageNode.addChild(buildLinkNode(square.getLinkId(), square.getLinkto(), new HashSet<String>()));
            }
        }
        return new Tree(root, settings);
    }

    /**
     * Builds the node of one live stream with its children (chat, tile lists, tiles...), or null
     * when the live stream is not in this content.
     */
    public Node buildLiveStreamNode(String liveStreamId) {
        index();
        return buildLinkNode(liveStreamId, "livestream", new HashSet<String>());
    }

    /**
     * Builds the node for content of the given type and raw id. Pages become shortcut nodes (the
     * page model stays bound to its own page node); a live stream already on the path is not
     * entered again.
     */
    private Node buildLinkNode(String id, String type, Set<String> liveStreamPath) {
        if (id == null || type == null) {
            return null;
        }
        String normalized = Node.normalizeType(type);
        switch (NodeType.fromString(normalized)) {
            case Page: {
                Page page = pageIndex.get(id);
                return page == null || !"page".equals(normalized) ? null : new Node(id, normalized, page, false);
            }
            case TileList: {
                Tiles list = tileListIndex.get(id);
                if (list == null) {
                    return null;
                }
                Node node = node(id, normalized, list);
                for (Tile tile : list.getTilesList()) {
                    node.addChild(node(tile.getId(), "tile", tile));
                }
                return node;
            }
            case Tile: {
                Tile tile = tileIndex.get(id);
                return tile == null ? null : node(id, normalized, tile);
            }
            case LiveStream: {
                LiveStream stream = liveStreamIndex.get(id);
                if (stream == null || liveStreamPath.contains(id)) {
                    return null;
                }
                Node node = node(id, normalized, stream);
                liveStreamPath.add(id);
                Square[] squares = stream.getStreamSquares();
                if (squares != null) {
                    for (Square square : squares) {
                        String squareId = square == null ? null : square.getId();
                        if (squareId == null) {
                            continue;
                        }
                        if (squareId.indexOf('_') != -1) {
                            squareId = squareId.substring(0, squareId.indexOf('_'));
                        }
                        if (node.getChild(squareId, square.getLinkto()) == null) {
                            node.addChild(buildLinkNode(squareId, square.getLinkto(), liveStreamPath));
                        }
                    }
                }
                liveStreamPath.remove(id);
                return node;
            }
            case Chat: {
                Chat chat = chatIndex.get(id);
                return node(id, normalized, chat != null ? chat : new Chat(id, false));
            }
            default:
                return null;
        }
    }

    /**
     * Makes a node; the model is bound to it only if it is not bound yet, so the first node made
     * for a model stays its own node.
     */
    private static Node node(String id, String type, Model model) {
        return new Node(id, type, model, model.getNode() == null);
    }

    /**
     * Indexes the content by id (once) and scales every model's images once.
     */
    private void index() {
        if (pageIndex != null) {
            return;
        }
        pageIndex = new LinkedHashMap<>();
        tileListIndex = new HashMap<>();
        tileIndex = new HashMap<>();
        liveStreamIndex = new HashMap<>();
        chatIndex = new HashMap<>();
        if (pages != null) {
            for (Page.PageData data : pages) {
                if (data == null) continue;
                Page page = new Page();
                page.setPage(data);
                if (page.getId() != null && !pageIndex.containsKey(page.getId())) {
                    pageIndex.put(page.getId(), page);
                    scale(page);
                }
            }
        }
        if (tileLists != null) {
            for (Tiles list : tileLists) {
                if (list == null || list.getId() == null) continue;
                tileListIndex.put(list.getId(), list);
                scale(list);
                for (Tile tile : list.getTilesList()) {
                    if (tile != null && tile.getId() != null && !tileIndex.containsKey(tile.getId())) {
                        tileIndex.put(tile.getId(), tile);
                        scale(tile);
                    }
                }
            }
        }
        if (tiles != null) {
            for (Tile tile : tiles) {
                if (tile != null && tile.getId() != null && !tileIndex.containsKey(tile.getId())) {
                    tileIndex.put(tile.getId(), tile);
                    scale(tile);
                }
            }
        }
        if (liveStreams != null) {
            for (LiveStream stream : liveStreams) {
                if (stream == null || stream.getId() == null) continue;
                liveStreamIndex.put(stream.getId(), stream);
                scale(stream);
            }
        }
        if (chats != null) {
            for (Chat chat : chats) {
                if (chat != null && chat.get_id() != null) {
                    chatIndex.put(chat.get_id(), chat);
                }
            }
        }
    }

    /**
     * Scales one model's images; a model with broken image data is logged and kept unscaled.
     */
    private static void scale(Model model) {
        try {
            model.scaleImages();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not scale images of " + model, e);
        }
    }
}
