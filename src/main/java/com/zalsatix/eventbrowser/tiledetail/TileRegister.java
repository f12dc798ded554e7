package com.zalsatix.eventbrowser.tiledetail;

/**
 * Implemented by activities that pick images for a tile: the tile fragment registers itself while
 * it is shown so that the picked image's path can be handed back to it.
 */
public interface TileRegister {

    /**
     * Makes the given fragment the receiver of picked images.
     */
    void register(TileFragment tileFragment);

    /**
     * Forgets the registered fragment.
     */
    void unregister();
}
