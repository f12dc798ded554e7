package com.zalsatix.eventbrowser.livestream.VideoUtils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.LiveStream;
import com.zalsatix.view.IliVideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the players of one IliVideoView. It creates them through the dispatcher (ids 0 and 1),
 * plays the stream on the active one and watches it: when a live stream makes no progress for
 * START_TIMEOUT ms the active player gets a timeout error (-3125), and on an error the manager
 * moves to the stream's fallback URL and then to the other player.
 */
public class MultiVideoManager {

    private static final String TAG = "MultiVideoManager";
    /**
     * The player ids created, in order of preference.
     */
    private static final int NUMBER_OF_PLAYERS = 2;
    /**
     * Time a playing live stream may go without progress before it counts as timed out.
     */
    private static final int START_TIMEOUT = 15000;
    public static final int ERROR_TIMEOUT = -3125;

    private final WeakReference<IliVideoView> mVideoViewWeakReference;
    private final List<BaseVideoPlayer> players = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewGroup parent;
    private int activeIndex = 0;
    private boolean shouldBePlaying;
    private boolean usingFallback;
    private LiveStream liveStream;
    private long lastProgress;
    private long lastTime = -1;

    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            BaseVideoPlayer player = getActivePlayer();
            if (!shouldBePlaying || player == null) {
                return;
            }
            if (SystemClock.elapsedRealtime() - lastProgress >= START_TIMEOUT) {
                Log.d(TAG, "No progress on player " + player.getId() + ", timing out");
                lastProgress = SystemClock.elapsedRealtime();
                player.putOnError(ERROR_TIMEOUT);
            }
            handler.postDelayed(this, START_TIMEOUT);
        }
    };

    public MultiVideoManager(IliVideoView iliVideoView) {
        mVideoViewWeakReference = new WeakReference<>(iliVideoView);
    }

    /**
     * Creates the players and adds their views to the parent (the video view), showing only the
     * active one.
     */
    public void createViews(ViewGroup parent) {
        this.parent = parent;
        IliVideoView videoView = mVideoViewWeakReference.get();
        for (int id = 0; id < NUMBER_OF_PLAYERS; id++) {
            BaseVideoPlayer player = IliApplication.getInstance().getDispatcher()
                    .getVideoPlayerInstance(this, videoView, id, false);
            if (player == null) {
                continue;
            }
            View child = player.createChildView(parent.getContext());
            if (child != null && child.getLayoutParams() == null) {
                child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            }
            player.addViewToParent(this, parent, true);
            players.add(player);
        }
        for (int i = 0; i < players.size(); i++) {
            players.get(i).showViewPanel(i == activeIndex);
        }
    }

    private BaseVideoPlayer getActivePlayer() {
        if (activeIndex < 0 || activeIndex >= players.size()) {
            return null;
        }
        return players.get(activeIndex);
    }

    private LiveStream.StreamingUrls currentUrls() {
        if (liveStream == null) {
            return null;
        }
        return usingFallback ? liveStream.getFallbackStreamingUrls() : liveStream.getStreamingUrls();
    }

    private static boolean isEmpty(LiveStream.StreamingUrls urls) {
        return urls == null || ((urls.getHls() == null || urls.getHls().isEmpty())
                && (urls.getRtsp() == null || urls.getRtsp().isEmpty()));
    }

    /**
     * Takes the stream's URLs (its fallback when it has no main URL) into the active player, and
     * shows the countdown for a scheduled live stream that is not on air.
     */
    public void setVideosUrls(LiveStream liveStream) {
        boolean sameStream = this.liveStream != null && this.liveStream.getId() != null
                && this.liveStream.getId().equals(liveStream.getId());
        this.liveStream = liveStream;
        if (!sameStream) {
            usingFallback = false;
        }
        if (isEmpty(liveStream.getStreamingUrls())) {
            usingFallback = true;
        }
        BaseVideoPlayer player = getActivePlayer();
        if (player != null) {
            boolean hadUrl = player.hasUrl();
            LiveStream.StreamingUrls urls = currentUrls();
            boolean changed = player.streamingUrls == null || !sameUrls(player.streamingUrls, urls);
            player.setUrl(urls, false);
            if (shouldBePlaying && (changed || !hadUrl) && player.hasUrl()) {
                player.play();
                startWatchdog();
            }
        }

        final boolean showCounter = !liveStream.isLive() && !liveStream.isStaticVideo();
        // Posted so it runs after the view has checked the scheduled start time of this update.
        handler.post(new Runnable() {
            @Override
            public void run() {
                IliVideoView view = mVideoViewWeakReference.get();
                if (view != null) {
                    view.showCountDownTimer(showCounter);
                }
            }
        });
    }

    private static boolean sameUrls(LiveStream.StreamingUrls a, LiveStream.StreamingUrls b) {
        if (b == null) {
            return false;
        }
        return equal(a.getHls(), b.getHls()) && equal(a.getRtsp(), b.getRtsp());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean getShouldBePlaying() {
        return shouldBePlaying;
    }

    public boolean isPlaying() {
        BaseVideoPlayer player = getActivePlayer();
        return player != null && player.isPlayerPlaying();
    }

    /**
     * Starts the active player (when it has a URL) and the stall watchdog.
     */
    public void putOnPlay() {
        shouldBePlaying = true;
        BaseVideoPlayer player = getActivePlayer();
        if (player == null) {
            return;
        }
        if (!player.hasUrl()) {
            player.setUrl(currentUrls(), false);
        }
        player.play();
        IliVideoView view = mVideoViewWeakReference.get();
        if (view != null && player.hasUrl()) {
            view.showProgressBar(true);
        }
        startWatchdog();
    }

    public void putOnPause() {
        shouldBePlaying = false;
        stopWatchdog();
        BaseVideoPlayer player = getActivePlayer();
        if (player != null) {
            player.pause();
        }
        IliVideoView view = mVideoViewWeakReference.get();
        if (view != null) {
            view.showProgressBar(false);
        }
    }

    /**
     * Releases every player and removes its view.
     */
    public void destroyVideos() {
        shouldBePlaying = false;
        stopWatchdog();
        handler.removeCallbacksAndMessages(null);
        for (BaseVideoPlayer player : players) {
            player.destoryPlayer();
            if (parent != null) {
                player.removeViewFromParent(parent);
            }
        }
        players.clear();
    }

    private void startWatchdog() {
        stopWatchdog();
        lastProgress = SystemClock.elapsedRealtime();
        // Static videos may stop at their end without that being a failure.
        if (liveStream != null && liveStream.isStaticVideo()) {
            return;
        }
        handler.postDelayed(watchdog, START_TIMEOUT);
    }

    private void stopWatchdog() {
        handler.removeCallbacks(watchdog);
    }

    /**
     * Progress from a player: the active one hides the loading wheel and updates the seek bar.
     */
    void onTimeUpdated(int playerId, long time) {
        BaseVideoPlayer player = getActivePlayer();
        if (player == null || player.getId() != playerId) {
            return;
        }
        if (time != lastTime) {
            lastTime = time;
            lastProgress = SystemClock.elapsedRealtime();
            IliVideoView view = mVideoViewWeakReference.get();
            if (view != null) {
                view.showProgressBar(false);
                view.updateSeekbarTiming();
            }
        }
    }

    /**
     * A player reports that it failed (timeout). Unless fatal, the manager moves on: first from the
     * main URL to the fallback URL, then to the next player.
     */
    public void onError(int playerId, boolean fatal) {
        BaseVideoPlayer failed = getActivePlayer();
        if (failed == null || failed.getId() != playerId || !shouldBePlaying) {
            return;
        }
        if (fatal) {
            putOnPause();
            return;
        }
        if (!usingFallback && liveStream != null && !isEmpty(liveStream.getFallbackStreamingUrls())) {
            Log.d(TAG, "Switching player " + playerId + " to the fallback URL");
            usingFallback = true;
            failed.setUrl(currentUrls(), true);
            startWatchdog();
            return;
        }
        if (players.size() > 1) {
            Log.d(TAG, "Switching from player " + playerId + " to the next player");
            failed.stop();
            failed.showViewPanel(false);
            activeIndex = (activeIndex + 1) % players.size();
            usingFallback = liveStream != null && isEmpty(liveStream.getStreamingUrls());
            BaseVideoPlayer next = getActivePlayer();
            next.showViewPanel(true);
            next.setUrl(currentUrls(), true);
            next.play();
            startWatchdog();
        }
    }

    public long getVideoLength() {
        BaseVideoPlayer player = getActivePlayer();
        return player == null ? 0 : player.getLength();
    }

    public long getTime() {
        BaseVideoPlayer player = getActivePlayer();
        return player == null ? 0 : player.getTime();
    }

    public void setTime(long time) {
        BaseVideoPlayer player = getActivePlayer();
        if (player != null) {
            player.setTime(time);
        }
    }

    public boolean isSeekable() {
        BaseVideoPlayer player = getActivePlayer();
        return player != null && player.isSeekable();
    }

    public void onSeekStart() {
        BaseVideoPlayer player = getActivePlayer();
        if (player != null) {
            player.onSeekStart();
        }
    }

    public void onSeekEnd() {
        BaseVideoPlayer player = getActivePlayer();
        if (player != null) {
            player.onSeekEnd();
        }
        lastProgress = SystemClock.elapsedRealtime();
    }

    public boolean isPortraitFullScreen() {
        BaseVideoPlayer player = getActivePlayer();
        return player != null && player.isPortraitFullScreen();
    }

    /**
     * Passes the video view's layout on to every player.
     */
    public void setLayoutParams(FrameLayout.LayoutParams params, boolean changed, int left, int top,
                                int right, int bottom) {
        if (parent == null) {
            return;
        }
        for (BaseVideoPlayer player : players) {
            player.setLayoutParams(parent, params, changed, left, top, right, bottom);
        }
    }

    public void onActivityPause() {
        stopWatchdog();
        for (BaseVideoPlayer player : players) {
            player.onActivityPause();
        }
    }

    public void onActivityResume() {
        for (BaseVideoPlayer player : players) {
            player.onActivityResume();
        }
        if (shouldBePlaying) {
            startWatchdog();
        }
    }
}
