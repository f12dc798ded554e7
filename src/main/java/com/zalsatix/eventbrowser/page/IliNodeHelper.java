package com.zalsatix.eventbrowser.page;

import com.zalsatix.datastructure.Node;

/**
 * Implemented by fragments that show one node of the content tree, so that pager adapters can
 * read the node a fragment shows and rebind it to another one after the tree is reloaded.
 */
public interface IliNodeHelper {

    /**
     * Returns the node this fragment shows, or null when none was set yet.
     */
    Node getNode();

    /**
     * Binds this fragment to another node.
     */
    void setNode(Node node);
}
