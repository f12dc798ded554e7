package com.zalsatix.datastructure;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.Page;
import com.zalsatix.model.Settings;
import com.zalsatix.model.jsonobjects.getProfile.Profile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * The app's content tree: a Root node whose children are the page nodes, each page holding one
 * child per square (the linked page, tile list, tile, live stream or chat). It also carries the
 * app Settings and the user's Profile, and is Java-serialised to app-private storage.
 */
public class Tree implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "Tree";
    /**
     * Name of the app-private file the tree is saved to.
     */
    public static final String TREE_FILE = "ili_content_tree";

    private final Node root;
    private Settings settings;
    private Profile profile;

    /**
     * Builds a tree over the given root node and settings.
     */
    public Tree(Node root, Settings settings) {
        this.root = root;
        this.settings = settings;
    }

    public Node getRoot() {
        return root;
    }

    /**
     * Returns every page node, hidden ones included, in server order.
     */
    public List<Node> getPagesNodes() {
        List<Node> pages = new ArrayList<>();
        for (Node child : root.getChildren()) {
            if (child.getType() == NodeType.Page && child.getModel() instanceof Page) {
                pages.add(child);
            }
        }
        return pages;
    }

    /**
     * Returns the pages that are not hidden, in tab order.
     */
    public List<Node> getVisiblePagesNodes() {
        List<Node> pages = new ArrayList<>();
        for (Node node : getPagesNodes()) {
            if (!((Page) node.getModel()).isHidden()) {
                pages.add(node);
            }
        }
        return pages;
    }

    /**
     * Returns the visible page marked as home, else the first visible page, else the first page;
     * null when the tree has no page.
     */
    public Node getHomeNode() {
        List<Node> visible = getVisiblePagesNodes();
        for (Node node : visible) {
            if (((Page) node.getModel()).isHome()) {
                return node;
            }
        }
        if (!visible.isEmpty()) {
            return visible.get(0);
        }
        List<Node> pages = getPagesNodes();
        return pages.isEmpty() ? null : pages.get(0);
    }

    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Stores the user's profile in the tree; call saveTree to persist it.
     */
    public boolean setProfile(Profile profile) {
        this.profile = profile;
        return true;
    }

    /**
     * Returns every node with the given node id (type followed by id, e.g. "tile42") in
     * breadth-first order, so the "super node" nearest the root comes first; null when none.
     */
    @Nullable
    public List<Node> getNodeListBFS(String nodeId) {
        List<Node> found = new ArrayList<>();
        Queue<Node> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            Node node = queue.poll();
            if (node.getId() != null && node.getId().equals(nodeId)) {
                found.add(node);
            }
            queue.addAll(node.getChildren());
        }
        return found.isEmpty() ? null : found;
    }

    /**
     * Returns the first node, breadth-first, with the given raw id and type string ("menu" is
     * read as "page"), or null.
     */
    @Nullable
    public Node getNode(String id, String type) {
        List<Node> nodes = getNodeListBFS(Node.getNodeId(type, id));
        return nodes == null ? null : nodes.get(0);
    }

    /**
     * Writes the tree to app-private storage; a failure is logged.
     */
    public synchronized void saveTree() {
        IliApplication application = IliApplication.getInstance();
        if (application == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(
                application.openFileOutput(TREE_FILE, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        } catch (IOException e) {
            Log.e(TAG, "Could not save the tree", e);
        }
    }

    /**
     * Reads the saved tree, or returns null when there is none or it cannot be read.
     */
    @Nullable
    public static Tree loadTree(Context context) {
        if (!context.getFileStreamPath(TREE_FILE).exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(TREE_FILE))) {
            return (Tree) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.e(TAG, "Could not read the saved tree", e);
            return null;
        }
    }

    /**
     * Deletes the saved tree.
     */
    public static void deleteSavedTree(Context context) {
        context.deleteFile(TREE_FILE);
    }
}
