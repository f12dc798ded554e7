/* Stand-in for libVLC's player (org.videolan.libvlc.MediaPlayer), the native video renderer: it
   keeps play/pause/stop, time and volume state and sends the listener the events of each change
   on the main thread; fireEvent lets a run send others (e.g. progress with TimeChanged, EndReached,
   EncounteredError) to the player latest() gives. */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one Media at a time into its IVLCVout.
 */
public class MediaPlayer {
    private static final int STATE_IDLE = 0;
    private static final int STATE_OPENING = 1;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_ENDED = 6;
    private static final int STATE_ERROR = 7;

    /**
     * A player event: its type and value.
     */
    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10e;
        public static final int PausableChanged = 0x10f;
        public static final int Vout = 0x114;
        public static final int ESAdded = 0x116;
        public static final int ESDeleted = 0x117;

        public final int type;
        private final long value;
        private final float floatValue;

        public Event(int type, long value, float floatValue) {
            this.type = type;
            this.value = value;
            this.floatValue = floatValue;
        }

        public long getTimeChanged() {
            return value;
        }

        public float getPositionChanged() {
            return floatValue;
        }

        public float getBuffering() {
            return floatValue;
        }

        public boolean getSeekable() {
            return value != 0;
        }

        public boolean getPausable() {
            return value != 0;
        }

        public int getVoutCount() {
            return (int) value;
        }

        public int getEsChangedType() {
            return (int) value;
        }
    }

    /** Receives the player's events on the main thread. */
    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private int state = STATE_IDLE;
    private long time;
    private long length = -1;
    private boolean seekable;
    private int volume = 100;
    private boolean released;

    private static MediaPlayer latest;

    public MediaPlayer(LibVLC libVLC) {
        synchronized (MediaPlayer.class) {
            latest = this;
        }
    }

    /** The player made last, for a run that sends it events (fireEvent). */
    public static synchronized MediaPlayer latest() {
        return latest;
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** Sets the media to play; the state returns to idle. */
    public synchronized void setMedia(Media media) {
        this.media = media;
        state = STATE_IDLE;
        time = 0;
        fireEvent(Event.MediaChanged, 0, 0f);
    }

    public synchronized Media getMedia() {
        return media;
    }

    /**
     * Opens and plays the media (Opening, Playing, then the first TimeChanged); does nothing without
     * media. Later progress comes from the run (fireEvent TimeChanged).
     */
    public synchronized void play() {
        if (media == null || released || state == STATE_PLAYING) {
            return;
        }
        fireEvent(Event.Opening, 0, 0f);
        fireEvent(Event.Playing, 0, 0f);
        fireEvent(Event.TimeChanged, time, 0f);
    }

    /** Pauses a playing media (Paused). */
    public synchronized void pause() {
        if (state == STATE_PLAYING) {
            fireEvent(Event.Paused, 0, 0f);
        }
    }

    /** Stops an opening, playing or paused media (Stopped). */
    public synchronized void stop() {
        if (state == STATE_OPENING || state == STATE_PLAYING || state == STATE_PAUSED) {
            fireEvent(Event.Stopped, 0, 0f);
        }
    }

    /** Frees the player; no more events are sent. */
    public synchronized void release() {
        released = true;
        listener = null;
        media = null;
    }

    public synchronized boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    /** 0 idle, 1 opening, 3 playing, 4 paused, 5 stopped, 6 ended, 7 error. */
    public synchronized int getPlayerState() {
        return state;
    }

    public synchronized boolean isSeekable() {
        return seekable;
    }

    public synchronized long getTime() {
        return time;
    }

    /** The media's length in ms, or -1 when unknown (a live stream). */
    public synchronized long getLength() {
        return length;
    }

    /** Seeks to the time in ms (TimeChanged). */
    public synchronized void setTime(long time) {
        fireEvent(Event.TimeChanged, time, 0f);
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** Sets the volume (0-200); returns 0. */
    public synchronized int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    /**
     * Applies an event to the player's state (state, time, seekability) and sends it to the
     * listener on the main thread. value carries a time, a count or a flag (1/0); floatValue a
     * position or buffering percentage.
     */
    public synchronized void fireEvent(int type, long value, float floatValue) {
        if (released) {
            return;
        }
        switch (type) {
            case Event.Opening:
                state = STATE_OPENING;
                break;
            case Event.Playing:
                state = STATE_PLAYING;
                break;
            case Event.Paused:
                state = STATE_PAUSED;
                break;
            case Event.Stopped:
                state = STATE_STOPPED;
                time = 0;
                break;
            case Event.EndReached:
                state = STATE_ENDED;
                break;
            case Event.EncounteredError:
                state = STATE_ERROR;
                break;
            case Event.TimeChanged:
                time = value;
                break;
            case Event.SeekableChanged:
                seekable = value != 0;
                break;
            default:
                break;
        }
        final Event event = new Event(type, value, floatValue);
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener target;
                synchronized (MediaPlayer.this) {
                    target = listener;
                }
                if (target != null) {
                    target.onEvent(event);
                }
            }
        });
    }

    /**
     * The player's video output: the surface and the callbacks, told on the main thread when the
     * surfaces are attached or detached.
     */
    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView videoView;
        private boolean attached;
        private int windowWidth;
        private int windowHeight;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            videoView = videoSurfaceView;
        }

        @Override
        public synchronized void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public synchronized void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
            if (videoView == null) {
                throw new IllegalStateException("No video view set");
            }
            attached = true;
            notifyCallbacks(true);
        }

        @Override
        public void detachViews() {
            attached = false;
            notifyCallbacks(false);
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void setWindowSize(int width, int height) {
            windowWidth = width;
            windowHeight = height;
        }

        private void notifyCallbacks(final boolean created) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<Callback> targets;
                    synchronized (Vout.this) {
                        targets = new ArrayList<>(callbacks);
                    }
                    for (Callback callback : targets) {
                        if (created) {
                            callback.onSurfacesCreated(Vout.this);
                        } else {
                            callback.onSurfacesDestroyed(Vout.this);
                        }
                    }
                }
            });
        }
    }
}
