package com.zalsatix.eventbrowser.tiledetail;

/**
 * Receives the local path of an image that the hosting activity picked on behalf of a tile (see
 * IliActivity.selectAndInjectImage).
 */
public interface TileOnActivityResult {

    /**
     * Called with the absolute path of the picked image file.
     */
    void onActivityResult(String imageUrl);
}
