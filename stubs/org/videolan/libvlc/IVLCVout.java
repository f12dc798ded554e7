/* Stand-in for libVLC's video output (org.videolan.libvlc.IVLCVout), the native video renderer's
   surface binding. */
package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * Where a MediaPlayer draws its video.
 */
public interface IVLCVout {

    /** Told about the surfaces and the video's size. */
    interface Callback {
        void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);

        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);

        void onHardwareAccelerationError(IVLCVout vlcVout);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
