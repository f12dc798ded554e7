/* Stand-in for libVLC (org.videolan.libvlc.LibVLC), the native video renderer: the library
   instance that players and media are made from. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

/**
 * A renderer instance with its options.
 */
public class LibVLC {

    /** Told when the native renderer crashes (never, in the stand-in). */
    public interface OnNativeCrashListener {
        void onNativeCrash();
    }

    private static OnNativeCrashListener nativeCrashListener;

    private final ArrayList<String> options;
    private boolean released;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options == null ? new ArrayList<String>() : new ArrayList<>(options);
    }

    public static synchronized void setOnNativeCrashListener(OnNativeCrashListener listener) {
        nativeCrashListener = listener;
    }

    /** Frees the instance. */
    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public ArrayList<String> getOptions() {
        return options;
    }
}
