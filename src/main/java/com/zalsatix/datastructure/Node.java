package com.zalsatix.datastructure;

import com.zalsatix.eventbrowser.IliApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One node of the content tree: a model, its type, its parent and its children. The node id is
 * the lower-case type followed by the raw id ("tile42", "page7", "event3"), with "menu" read as
 * "page". Nodes compare by id, because nodes that come back from Intents are deserialised copies.
 */
public class Node implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final NodeType type;
    private final Model model;
    private Node parent;
    private final List<Node> children = new ArrayList<>();

    /**
     * Builds a node for the given raw id and type string (any case; see NodeType.fromString) and
     * binds the model to it.
     */
    public Node(String id, String type, Model model) {
        this(id, type, model, true);
    }

    /**
     * Builds a node; with bindModel false the model keeps the node it is already bound to, which
     * is how shortcut nodes (a second square linking to the same content) are made.
     */
    Node(String id, String type, Model model, boolean bindModel) {
        this.id = getNodeId(type, id);
        this.type = NodeType.fromString(type);
        this.model = model;
        if (bindModel && model != null) {
            model.setNode(this);
        }
    }

    /**
     * Returns the node id for a type and a raw id, e.g. (Tile, "42") gives "tile42".
     */
    public static String getNodeId(NodeType type, String id) {
        return type.name().toLowerCase(Locale.US) + id;
    }

    /**
     * Returns the node id for a type string and a raw id; "menu" is read as "page".
     */
    static String getNodeId(String type, String id) {
        return normalizeType(type) + (id == null ? "" : id);
    }

    /**
     * Lower-cases a type string and maps the server's "menu" to "page".
     */
    static String normalizeType(String type) {
        String t = type == null ? "" : type.toLowerCase(Locale.US);
        return "menu".equals(t) ? "page" : t;
    }

    public String getId() {
        return id;
    }

    public NodeType getType() {
        return type;
    }

    public Model getModel() {
        return model;
    }

    public Node getParent() {
        return parent;
    }

    /**
     * Returns the live list of children, in insertion order.
     */
    public List<Node> getChildren() {
        return children;
    }

    /**
     * Returns the child with the given raw id and type string ("menu" is read as "page"), or null.
     */
    public Node getChild(String id, String type) {
        return getChild(getNodeId(type, id));
    }

    /**
     * Returns the child with the given node id, or null.
     */
    public Node getChild(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        for (Node child : children) {
            if (nodeId.equals(child.id)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Adds a child. A child without a parent gets this node as its parent; a child that already
     * belongs elsewhere in the tree keeps its parent. A null child is ignored.
     */
    public void addChild(Node child) {
        if (child == null) {
            return;
        }
        if (child.parent == null) {
            child.parent = this;
        }
        children.add(child);
    }

    /**
     * Removes the child with the same id as the given node.
     */
    public void removeChild(Node child) {
        children.remove(child);
    }

    /**
     * Removes the child with the given raw id and type string.
     */
    public void removeChild(String id, String type) {
        Node child = getChild(id, type);
        if (child != null) {
            children.remove(child);
        }
    }

    public void removeChildren() {
        children.clear();
    }

    /**
     * Hangs a free node under the cached tree's home page, so that walks up the parent chain
     * (backgrounds, action bar colours) find page styling.
     */
    public void setDefaultParent() {
        IliApplication application = IliApplication.getInstance();
        Tree tree = application == null ? null : application.getCacheTree();
        if (tree != null && tree.getHomeNode() != this) {
            parent = tree.getHomeNode();
        }
    }

    void setParent(Node parent) {
        this.parent = parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Node)) {
            return false;
        }
        Node other = (Node) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "Node " + id + " (" + type + ")";
    }
}
