package com.zalsatix.datastructure;

import java.io.Serializable;

/**
 * Content held by a tree Node (a page, a tile list, a tile, a live stream or a chat). Models are
 * Serializable because nodes, and so their models, travel in Intents and Bundles.
 */
public interface Model extends Serializable {

    /**
     * Binds the model to the node that holds it.
     */
    void setNode(Node node);

    /**
     * Returns the node that holds this model, or null before it is bound.
     */
    Node getNode();

    /**
     * Rewrites the model's image URLs to the sized variants for this screen. Not idempotent:
     * call it once per model.
     */
    void scaleImages();
}
