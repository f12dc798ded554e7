package com.zalsatix.plugins.livestream;

import com.zalsatix.model.LiveStream;

/**
 * Receives every new state of the live stream shown by a LiveStreamFragment (each poll result and
 * each switch to another stream).
 */
public interface LiveStreamListener {

    /**
     * Called with the stream's latest data.
     */
    void onUpdate(LiveStream liveStream);
}
