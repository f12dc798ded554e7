/* Stand-in for libVLC's media (org.videolan.libvlc.Media), the native video renderer's source. */
package org.videolan.libvlc;

import android.net.Uri;

/**
 * A stream or file to play, by address.
 */
public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** Gives back the caller's reference; the player keeps its own. */
    public void release() {
    }
}
