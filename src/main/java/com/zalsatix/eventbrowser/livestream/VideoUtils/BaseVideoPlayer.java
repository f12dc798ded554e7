package com.zalsatix.eventbrowser.livestream.VideoUtils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalsatix.model.LiveStream;
import com.zalsatix.view.IliVideoView;

import java.lang.ref.WeakReference;

/**
 * One video player of an IliVideoView, driven by its MultiVideoManager. Subclasses wrap a concrete
 * playback engine and its view; this class keeps the stream URLs and the "should be playing"
 * intent, and passes progress back to the manager.
 */
public abstract class BaseVideoPlayer {

    private static final String TAG = "BaseVideoPlayer";

    /**
     * The player's index in its manager.
     */
    protected int id;
    /**
     * Whether playback is wanted; error recovery restarts the player only while this is true.
     */
    protected boolean shouldBePlaying;
    /**
     * The URLs last given to setUrl.
     */
    protected LiveStream.StreamingUrls streamingUrls;
    protected WeakReference<MultiVideoManager> mMultiVideoManagerWeakReference;
    protected WeakReference<IliVideoView> mIliVideoViewWeakReference;
    private String currentUrl;

    protected BaseVideoPlayer(MultiVideoManager multiVideoManager, IliVideoView iliVideoView, int id,
                              boolean shouldBePlaying) {
        this.mMultiVideoManagerWeakReference = new WeakReference<>(multiVideoManager);
        this.mIliVideoViewWeakReference = new WeakReference<>(iliVideoView);
        this.id = id;
        this.shouldBePlaying = shouldBePlaying;
    }

    public int getId() {
        return id;
    }

    /**
     * Remembers the URLs and loads the one this player picks (extractUrl) when it differs from the
     * loaded one, or always when forceReload is set. Nothing is loaded when no URL is picked.
     */
    public void setUrl(LiveStream.StreamingUrls urls, boolean forceReload) {
        streamingUrls = urls;
        if (urls == null) {
            return;
        }
        String url = extractUrl(urls);
        if (url == null || url.isEmpty()) {
            return;
        }
        if (forceReload || !url.equals(currentUrl)) {
            currentUrl = url;
            setPlayerVideoUrl(url);
        }
    }

    /**
     * Whether a URL has been loaded.
     */
    public boolean hasUrl() {
        return currentUrl != null;
    }

    /**
     * Marks playback as wanted and starts the player when it has a URL.
     */
    public void play() {
        shouldBePlaying = true;
        if (hasUrl()) {
            startPlayer();
        }
    }

    public void pause() {
        shouldBePlaying = false;
        pausePlayer();
    }

    public void stop() {
        shouldBePlaying = false;
        stopPlayer();
    }

    public boolean getShouldBePlaying() {
        return shouldBePlaying;
    }

    /**
     * Called by the subclass with the playback position (ms); the manager updates the controls.
     */
    public void timeUpdated(long time) {
        MultiVideoManager manager = mMultiVideoManagerWeakReference.get();
        if (manager != null) {
            manager.onTimeUpdated(id, time);
        }
    }

    /**
     * Error recovery may restart playback only while the hosting activity is not paused.
     */
    public boolean recoveryPlayAllowed() {
        IliVideoView view = mIliVideoViewWeakReference.get();
        return view != null && !view.isCallingActivityStateOnPause();
    }

    /**
     * Shows or hides the player's view.
     */
    public void showViewPanel(boolean show) {
        View child = getChildView();
        if (child != null) {
            child.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Enables the seek bar when the stream is seekable.
     */
    public void updateSeekView(boolean enable) {
        IliVideoView view = mIliVideoViewWeakReference.get();
        if (view != null) {
            view.updateSeekViews(enable);
        }
    }

    /**
     * Stops playback for good; subclasses release their engine after calling this.
     */
    public void destoryPlayer() {
        shouldBePlaying = false;
        try {
            stopPlayer();
        } catch (RuntimeException ignored) {
            // the engine may already be gone
        }
    }

    public void onSeekStart() {
    }

    public void onSeekEnd() {
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    /**
     * Called on every layout of the parent video view with its bounds.
     */
    public void setLayoutParams(ViewGroup parent, ViewGroup.LayoutParams params, boolean changed,
                                int left, int top, int right, int bottom) {
    }

    public abstract View createChildView(Context context);

    public abstract View getChildView();

    public abstract boolean isPlayerPlaying();

    public abstract void startPlayer();

    public abstract void pausePlayer();

    public abstract void stopPlayer();

    public abstract void setPlayerVideoUrl(String url);

    public abstract long getCurrentPosition();

    /**
     * Reports an error (e.g. -3125, the manager's start timeout) to the player.
     */
    public abstract void putOnError(int errorCode);

    /**
     * Picks the URL this player can play from the stream's URLs.
     */
    public abstract String extractUrl(LiveStream.StreamingUrls streamingUrls);

    public abstract void addViewToParent(MultiVideoManager multiVideoManager, ViewGroup parent, boolean addToEnd);

    public abstract void removeViewFromParent(ViewGroup parent);

    public abstract boolean isContained(ViewGroup parent);

    public abstract boolean isSeekable();

    public abstract long getTime();

    public abstract long getLength();

    public abstract void setTime(long time);

    public abstract boolean isPortraitFullScreen();

    /**
     * Makes the players of an app; the dispatcher holds its class and builds it with newInstance.
     */
    public static abstract class VideoPlayerFactory {

        public VideoPlayerFactory() {
        }

        public abstract BaseVideoPlayer create(MultiVideoManager multiVideoManager, IliVideoView iliVideoView,
                                               int id, boolean shouldBePlaying);
    }
}
