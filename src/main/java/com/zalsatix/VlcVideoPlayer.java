/*
 * Plays one stream through LibVLC as a slot under a shared MultiVideoManager, drawing into a
 * SurfaceView that sits in a FrameLayout with an overlay label. All players share one LibVLC
 * instance, counted by reference: each player takes a reference when its media player is created
 * and gives it back when released. Player events reach a weakly held listener that keeps a
 * stillTryingToPlay flag and the last reported time, which isPlayerPlaying and putOnError read to
 * decide whether a failure is real and whether to restart. Parent layout changes and VLC
 * video-layout callbacks both end in updateVideoSurfaces. createChildView must run before the
 * other methods, because it builds the views and the media player they use.
 */
package com.zalsatix;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.livestream.VideoUtils.BaseVideoPlayer;
import com.zalsatix.eventbrowser.livestream.VideoUtils.MultiVideoManager;
import com.zalsatix.model.LiveStream;
import com.zalsatix.view.IliVideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Acts as a BaseVideoPlayer and also as the IVLCVout callback that receives video-layout changes
 * from VLC.
 */
@SuppressWarnings("unused")
public class VlcVideoPlayer extends BaseVideoPlayer implements IVLCVout.Callback {
    private static final String TAG = "VlcVideoPlayer";

    /**
     * Options given to the single shared LibVLC instance: OpenSL ES audio output, audio time
     * stretching and verbose logging.
     */
    private static final ArrayList<String> VLCLIB_OPTIONS;

    static {
        VLCLIB_OPTIONS = new ArrayList<String>();
        VLCLIB_OPTIONS.add("--aout=opensles");
        VLCLIB_OPTIONS.add("--audio-time-stretch");
        // verbosity
        VLCLIB_OPTIONS.add("-vvv");
    }

    private FrameLayout mVideoFrame;
    private TextView mTextView;

    /**
     * Set by addViewToParent and cleared by removeViewFromParent; in the off-grid layout it picks
     * between centred and shifted-out placement, and isContained also checks it.
     */
    private boolean mViewIsAdded = false;

    private SurfaceView mVideoSurface;

    private boolean wasPlayingOnPause;

    // Media player
    private MediaPlayer mMediaPlayer;
    /**
     * Created by the first initializeVlcLib call and released once libvlcReferences drops to zero;
     * both fields are static, so every player shares them.
     */
    private static LibVLC libvlc = null;
    private static int libvlcReferences = 0;

    /**
     * The listener holds only a weak reference, so its registration with the native player does
     * not by itself keep this player reachable.
     */
    private MediaPlayer.EventListener mPlayerListener = new MyPlayerListener(this);

    // True while playback has been requested but hasn't settled yet
    private boolean stillTryingToPlay = false;

    /**
     * Static nested class, so it carries no implicit reference to the outer player.
     */
    private static class MyPlayerListener implements MediaPlayer.EventListener {
        private WeakReference<VlcVideoPlayer> mOwner;

        public MyPlayerListener(VlcVideoPlayer owner) {
            mOwner = new WeakReference<VlcVideoPlayer>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            VlcVideoPlayer player = mOwner.get();

            // When the player has already been collected, the event is logged and dropped.
            if (player == null) {
                Log.w(TAG, "Null VlcVideoPlayer in event");
                return;
            }

            // Opening, Buffering, ESAdded and ESDeleted mark playback as not yet settled; Paused,
            // Stopped, EndReached and EncounteredError clear that mark; TimeChanged clears it once
            // time moves forward.
            switch(event.type) {
                case MediaPlayer.Event.Opening:
                    Log.d(TAG, "Opening " + player.id);
                    player.stillTryingToPlay = true;
                    break;

                case MediaPlayer.Event.Buffering:
                    Log.d(TAG, "Buffering " + player.id + ' ' + event.getBuffering());
                    player.stillTryingToPlay = true;
                    break;
                case MediaPlayer.Event.Playing:
                    Log.d(TAG, "Playing " + player.id);
                    break;

                case MediaPlayer.Event.Paused:
                    Log.d(TAG, "Paused " + player.id);
                    player.stillTryingToPlay = false;
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.d(TAG, "Stopped " + player.id);
                    player.stillTryingToPlay = false;
                    break;

                case MediaPlayer.Event.EndReached:
                    Log.d(TAG, "EndReached " + player.id);
                    // onComplete runs while the flag still holds its old value, so putOnError
                    // decides from the player state; the ended state clears the flag there as
                    // well.
                    player.onComplete();
                    player.stillTryingToPlay = false;
                    break;

                case MediaPlayer.Event.EncounteredError:
                    Log.d(TAG, "EncounteredError " + player.id);
                    player.stillTryingToPlay = false;
                    // The flag is cleared before putOnError so that its stillTryingToPlay check
                    // does not swallow this error.
                    player.putOnError(VLC_ENCOUNTERED_ERROR);
                    break;

                case MediaPlayer.Event.TimeChanged:
                    long newTime = event.getTimeChanged();

                    Log.d(TAG, "TimeChanged " + player.id + " +" + (newTime - player.time) + " / " + newTime);
                    // The base class gets the new time before player.time is overwritten, so both
                    // old and new values are available during this event.
                    player.timeUpdated(newTime);

                    // Example: with time 5000 stored and a Buffering event having set the flag, an
                    // update to 4800 keeps it set, while 5200 clears it; after onComplete sets
                    // time to 0, the first update clears it.
                    if (player.stillTryingToPlay) {
                        // Without a previous time, any time update means playback has started
                        if (player.time <= 0) {
                            player.stillTryingToPlay = false;
                        } else {
                            // If we know where we were, we stay trying to play until the
                            // time moves past it
                            if (newTime > player.time) {
                                player.stillTryingToPlay = false;
                            }
                        }
                    }

                    // Stored only after the comparison, so the next TimeChanged is measured
                    // against this one.
                    player.time = event.getTimeChanged();

                    break;

                case MediaPlayer.Event.MediaChanged:
                    Log.d(TAG, "MediaChanged " + player.id);
                    break;

                case MediaPlayer.Event.PositionChanged:
                    float newPosition = event.getPositionChanged();
                    // position belongs to the listener, not the player; the difference to the
                    // previous event is logged only.
                    Log.d(TAG, "PositionChanged " + player.id + " " + (newPosition - position) + " / " + newPosition);
                    position = newPosition;
                    break;

                case MediaPlayer.Event.SeekableChanged:
                    // The seek view is refreshed from the player's own isSeekable rather than from
                    // the event's value.
                    player.updateSeekView(player.isSeekable());
                    Log.d(TAG, "SeekableChanged " + player.id + " " + event.getSeekable());
                    break;

                case MediaPlayer.Event.PausableChanged:
                    Log.d(TAG, "PausableChanged " + player.id + " " + event.getPausable());
                    break;

                case MediaPlayer.Event.Vout:
                    Log.d(TAG, "Vout " + player.id + " " + event.getVoutCount());
                    player.handleVoutEvent(event.getVoutCount());
                    break;

                case MediaPlayer.Event.ESAdded:
                    Log.d(TAG, "ESAdded " + player.id + ' ' + event.getEsChangedType());
                    player.stillTryingToPlay = true;
                    break;

                case MediaPlayer.Event.ESDeleted:
                    Log.d(TAG, "ESDeleted " + player.id + ' ' + event.getEsChangedType());
                    player.stillTryingToPlay = true;
                    break;

                default:
                    Log.wtf(TAG, "OTHER event " + player.id);
                    break;
            }
        }

        private float position;
    }

    public VlcVideoPlayer(
            @NonNull MultiVideoManager multiVideoManager,
            @NonNull IliVideoView parentVideoView,
            int id,
            boolean shouldVideoBePlaying) {
        super(multiVideoManager, parentVideoView, id, shouldVideoBePlaying);

        stillTryingToPlay = false;
    }

    /**
     * Increments the count on every call, even when the instance already exists. Only the first
     * call builds LibVLC, using the application context rather than a view context so the library
     * does not hold an activity. Class-level synchronization keeps two players from creating
     * separate instances at the same time.
     */
    private static synchronized void initializeVlcLib() {
        libvlcReferences ++;

        if (libvlc != null) {
            return;
        }

        Context context = IliApplication.getInstance().getApplicationContext();

        libvlc = new LibVLC(context, VLCLIB_OPTIONS);

        LibVLC.setOnNativeCrashListener(new LibVLC.OnNativeCrashListener() {
            @Override
            public void onNativeCrash() {
                Log.e(TAG, "onNativeCrash");
            }
        });
    }

    /**
     * Does nothing when no instance exists, so the count is not lowered then. Example: two players
     * raise the count to 2; the first release leaves 1 and returns; the second reaches 0, releases
     * the library and nulls it, so the next initializeVlcLib builds a fresh one.
     */
    private static synchronized void releaseVlcLib() {
        if (libvlc == null) {
            return;
        }

        libvlcReferences--;

        if (libvlcReferences > 0) {
            return;
        }

        if (libvlcReferences < 0) {
            Log.w(TAG, "Negative references to libvlc!");
        }

        libvlc.release();
        libvlc = null;
    }

    @Override
    public View createChildView(Context context) {
        Log.d(TAG, "createChildView " + id);

        // The frame stacks the video surface and a label; the label is added later and brought to
        // front, then hidden until needed.
        mVideoFrame = new FrameLayout(context);

        mVideoSurface = new SurfaceView(context);

        FrameLayout.LayoutParams lp;

        mTextView = new TextView(context);
        mTextView.setText("Video " + id);
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        mTextView.setLayoutParams(lp);
        mTextView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        mTextView.setTextColor(ContextCompat.getColor(context, android.R.color.black));


        mVideoFrame.addView(mVideoSurface);
        mVideoFrame.addView(mTextView);
        mTextView.bringToFront();
        mTextView.setVisibility(View.INVISIBLE);

        // Runs after mVideoSurface exists, because createPlayer hands that surface to VLC as its
        // video view.
        createPlayer(context);

        return mVideoFrame;
    }

    @Override
    public View getChildView() {
        return mVideoFrame;
    }

    /**
     * Releases any previous player first, so each createPlayer takes exactly one library reference
     * that a later releasePlayer gives back.
     */
    private void createPlayer(Context context) {
        Log.d(TAG, "createPlayer " + id);

        releasePlayer();

        initializeVlcLib();

        mMediaPlayer = new MediaPlayer(libvlc);

        mMediaPlayer.setEventListener(mPlayerListener);

        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.setVideoView(mVideoSurface);
        // Registers this class for onNewLayout, which supplies the video sizes used in
        // updateVideoSurfaces.
        vlcVout.addCallback(this);
        vlcVout.attachViews();
    }

    private void releasePlayer() {
        Log.d(TAG, "releasePlayer " + id);

        // Returns without touching the count when no player was created, keeping releaseVlcLib
        // calls paired with initializeVlcLib.
        if (libvlc == null || mMediaPlayer == null)
            return;

        // Stops playback and detaches the output from the surface before the native player is
        // released.
        mMediaPlayer.stop();
        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        vlcVout.removeCallback(this);
        vlcVout.detachViews();
        mMediaPlayer.release();
        mMediaPlayer = null;
        releaseVlcLib();
        stillTryingToPlay = false;
    }

    /**
     * Video buffer size, visible size and sample aspect ratio come from onNewLayout; surface size
     * comes from setLayoutParams.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    private int mVideoVisibleHeight = 0;
    private int mVideoVisibleWidth = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;

    /**
     * Parent layout-parameter width and height seen on the previous setLayoutParams call, used to
     * detect a change.
     */
    private int lastParentWidth = 0;
    private int lastParentHeight = 0;

    /**
     * Computes a display size from the surface and video sizes according to CURRENT_SIZE, then
     * positions the surface, label and frame according to CURRENT_LAYOUT, and finally tells VLC
     * the window size.
     */
    private void updateVideoSurfaces() {
        Log.d(TAG, "updateVideoSurfaces " + id + " videoWidth=" + this.mVideoWidth + " videoHeight=" + this.mVideoHeight +
                " surfaceWidth=" + this.mSurfaceWidth + " surfaceHeight=" + this.mSurfaceHeight);

        int sw = mSurfaceWidth;
        int sh = mSurfaceHeight;

        // Returns until both setLayoutParams and onNewLayout have supplied sizes; a zero dimension
        // makes the product 0 and ends the method here.
        if (sw * sh <= 1 || mVideoWidth * mVideoHeight <= 1) {
            Log.w(TAG, "Video ratio or surface sizes are wrong");
            return;
        }

        double videoRatio, width, height;
        // Visible video width corrected by the sample aspect ratio
        double visibleWidth;

            // Example: visible 720x576 with a sample aspect ratio of 16/15 gives a corrected width
            // of 768 and a ratio of 768/576 = 1.333.
            if (mVideoSarDen == mVideoSarNum) {
                visibleWidth = mVideoVisibleWidth;
                videoRatio = mVideoVisibleWidth / (double) mVideoVisibleHeight;
            } else {
                visibleWidth = mVideoVisibleWidth
                        * (double) mVideoSarNum
                        / mVideoSarDen;
                videoRatio = visibleWidth / mVideoVisibleHeight;
            }

            double surfaceRatio = sw / (double)sh;

            // Modify size of the video
            switch (CURRENT_SIZE) {
                // Fits the whole video inside the surface. Example: a 1080x1920 surface (ratio
                // 0.5625) with video of ratio 1.778 gives width 1080 and height 607.5.
                case SURFACE_BEST_FIT:
                    if (surfaceRatio < videoRatio) {
                        width = sw;
                        height = width / videoRatio;
                    } else {
                        height = sh;
                        width = height * videoRatio;
                    }
                    break;

                // Fills the surface and lets the overflow spill out. Example: a 1920x1080 surface
                // (1.778) with video of ratio 1.333 gives width 1920 and height 1440.
                case SURFACE_FIT_SCREEN:
                    if (surfaceRatio >= videoRatio) {
                        width = sw;
                        height = width / videoRatio;
                    } else {
                        height = sh;
                        width = height * videoRatio;
                    }
                    break;

                case SURFACE_FILL:
                    width = sw;
                    height = sh;
                    break;

                case SURFACE_16_9:
                    if (surfaceRatio < (16.0 / 9.0)) {
                        width = sw;
                        height = width / (16.0 / 9.0);
                    } else {
                        height = sh;
                        width = height * (16.0 / 9.0);
                    }
                    break;

                case SURFACE_4_3:
                    if (surfaceRatio < (4.0 / 3.0)) {
                        width = sw;
                        height = width / (4.0 / 3.0);
                    } else {
                        height = sh;
                        width = height * (4.0 / 3.0);
                    }
                    break;

                // Uses the visible size, with the width already corrected by the sample aspect
                // ratio.
                case SURFACE_ORIGINAL:
                    height = mVideoVisibleHeight;
                    width = visibleWidth;
                    break;

                default:
                    width = sw;
                    height = sh;
                    break;
            }

        // The casts rely on the surface and label being children of mVideoFrame, which gives them
        // FrameLayout parameters.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoSurface.getLayoutParams();
        FrameLayout.LayoutParams tlp = (FrameLayout.LayoutParams) mTextView.getLayoutParams();
        ViewGroup.LayoutParams vlp = mVideoFrame.getLayoutParams();

        // setup gravity for side by side mode
        switch (CURRENT_LAYOUT) {
            // Each of two players takes half the width; id 0 is right-aligned and the other
            // left-aligned so the halves meet in the middle, and VLC's window width is halved to
            // match.
            case DISPLAY_HALF_HALF:
                lp.width = (int)Math.ceil(width * mVideoWidth / mVideoVisibleWidth) / 2;
                lp.height = (int)Math.ceil(height * mVideoHeight / mVideoVisibleHeight);
                lp.gravity = id == 0 ? Gravity.RIGHT : Gravity.LEFT;
                tlp.width = (int)Math.ceil(width * mVideoWidth / mVideoVisibleWidth) / 2;
                tlp.gravity = id == 0 ? Gravity.LEFT : Gravity.RIGHT;
                vlp.width = mSurfaceWidth;
                vlp.height = mSurfaceHeight;
                sw = sw / 2;
                break;
            case DISPLAY_NORMAL:
                lp.width = (int)Math.ceil(width * mVideoWidth / mVideoVisibleWidth);
                lp.height = (int)Math.ceil(height * mVideoHeight / mVideoVisibleHeight);
                lp.gravity = Gravity.CENTER;
                tlp.width = (int)Math.ceil(width * mVideoWidth / mVideoVisibleWidth);
                tlp.gravity = Gravity.CENTER;
                vlp.width = mSurfaceWidth;
                vlp.height = mSurfaceHeight;
                break;
            case DISPLAY_OFF_GRID:
                // When the view is added, the surface is centred with no margins; otherwise a
                // negative right margin of one surface width and top-right gravity push it out
                // past the frame's right edge.
                if (mViewIsAdded) {
                    lp.setMargins(0, 0, 0, 0);
                    lp.gravity = Gravity.CENTER;
                } else {
                    lp.setMargins(0, 0, -mSurfaceWidth, 0);
                    lp.gravity = Gravity.TOP | Gravity.RIGHT;
                }
                lp.width = (int)Math.ceil(width * mVideoWidth / mVideoVisibleWidth);
                lp.height = (int)Math.ceil(height * mVideoHeight / mVideoVisibleHeight);
                tlp.width = (int)Math.ceil(width * mVideoWidth / mVideoVisibleWidth);
                tlp.gravity = Gravity.CENTER;
                vlp.width = mSurfaceWidth;
                vlp.height = mSurfaceHeight;
                break;
        }
        mVideoSurface.setLayoutParams(lp);
        mTextView.setLayoutParams(tlp);
        mVideoFrame.setLayoutParams(vlp);
        // sw is the halved width in half-and-half mode and the full surface width otherwise.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);
        mVideoSurface.invalidate();
    }

    @Override
    public boolean isPlayerPlaying() {
        // Also reports true while opening or buffering, so callers treat a stream that is still
        // starting as playing.
        return mMediaPlayer.isPlaying() || stillTryingToPlay;
    }

    @Override
    public void startPlayer() {
        Log.d(TAG, "startPlayer " + id);
        // Showing the panel reattaches the surface if onActivityPause or a hide detached it.
        showViewPanel(true);

        // Set this flag before calling play so that we are prepared for all the Event
        // messages that may come immediately (esp. ESAdded)
        stillTryingToPlay = true;

        mMediaPlayer.play();
    }

    @Override
    public void pausePlayer() {
        Log.d(TAG, "pausePlayer " + id);
        mMediaPlayer.pause();
        stillTryingToPlay = false;
    }

    @Override
    public void stopPlayer() {
        Log.d(TAG, "stopPlayer " + id);
        mMediaPlayer.stop();
        stillTryingToPlay = false;
    }

    @Override
    public void setPlayerVideoUrl(String videoUrl) {
        Log.d(TAG, "Set media to " + videoUrl);
        Uri uri = Uri.parse(videoUrl);

        // The Media is built on the shared library instance; the local reference is released once
        // the player has been given it.
        Media m = new Media( libvlc, uri );

        mMediaPlayer.setMedia(m);

        m.release();
    }

    /**
     * Last time reported by a TimeChanged event, reset to 0 by onComplete; getCurrentPosition
     * returns this, while getTime asks the player directly.
     */
    private long time;

    @Override
    public long getCurrentPosition() {
        Log.d(TAG, "getCurrentPosition: " + time + " playing: " + mMediaPlayer.isPlaying());
        return time;
    }

    /**
     * In opening state nothing is reported; in paused or stopping state the flag is cleared and
     * nothing is reported. Idle, ended and error states clear the flag and continue. Any other
     * state, such as playing, continues with the flag unchanged and stops at the check below while
     * a start is still in progress.
     */
    @Override
    public void putOnError(int errorCode) {
        int state = mMediaPlayer.getPlayerState();
        Log.e(TAG, "Video OnError " + id + " errorCode=" + errorCode + " state=" + state +
                " stillTryingToPlay=" + stillTryingToPlay);

        switch (state) {
            case VLC_STATE_IDLE_CLOSE:
            case VLC_STATE_ENDED:
            case VLC_STATE_ERROR:
                stillTryingToPlay = false;
                break;

            case VLC_STATE_OPENING:
                // Still opening, so no error is reported yet
                return;

            case VLC_STATE_PAUSED:
            case VLC_STATE_STOPPING:
                stillTryingToPlay = false;
                return;

            default:
                break;
        }

        if (stillTryingToPlay) {
            // We're still trying to play, so no onError callback
            return;
        }

        // Only timeout errors are passed on to the manager; if the manager has been collected, the
        // method returns before attempting recovery.
        if (errorCode == MultiVideoManager.ERROR_TIMEOUT) {
            MultiVideoManager videoManager = mMultiVideoManagerWeakReference.get();

            if (videoManager == null)
                return;

            videoManager.onError(id, false);
        }

        // Next, if we still think the video SHOULD be playing, then we should try to recover
        // from the error
        if (shouldBePlaying && recoveryPlayAllowed()) {
            // Recovery reloads the stream URLs and starts playback again.
            setUrl(streamingUrls, true);
            play();
        }
    }

    /**
     * Called on EndReached; the end of a stream is handled as an error with the VLC_ENDED code, so
     * it can trigger recovery.
     */
    public void onComplete() {
        Log.d(TAG, "onComplete " + id);

        // Reset the recorded time so later time updates aren't compared against the old one
        time = 0;

        putOnError(VLC_ENDED);
    }

    @Override
    public void onActivityPause() {
        Log.d(TAG, "onActivityPause " + id);

        // Detaches and stops; onActivityResume does nothing, and the surface is reattached later
        // when startPlayer calls showViewPanel(true).
        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        if (vlcVout.areViewsAttached()) {
            vlcVout.detachViews();
        }
        mMediaPlayer.stop();
    }

    @Override
    public void onActivityResume() {
        Log.d(TAG, "onActivityResume " + id);
    }

    @Override
    public void destoryPlayer() {
        Log.d(TAG, "destroyPlayer");
        // Base cleanup runs first; releasePlayer then returns this player's reference to the
        // shared library.
        super.destoryPlayer();
        releasePlayer();
    }

    @Override
    public void showViewPanel(boolean showViews) {
        Log.d(TAG, "showViewPanel: " + id + " show=" + showViews);
        mVideoFrame.setVisibility(showViews ? View.VISIBLE : View.INVISIBLE);

        IVLCVout vlcVout = mMediaPlayer.getVLCVout();

        // Reattaching also registers the layout callback again.
        if (showViews && !vlcVout.areViewsAttached()) {
            vlcVout.setVideoView(mVideoSurface);
            vlcVout.attachViews();
            vlcVout.addCallback(this);
            return;
        }

        // Hiding only detaches the surface; the callback stays registered.
        if (!showViews && vlcVout.areViewsAttached()) {
            vlcVout.detachViews();
            return;
        }
    }

    @Override
    public String extractUrl(LiveStream.StreamingUrls streamingUrls) {
        String url = "";

        String[] allUrls = new String[] {
                streamingUrls.getRtsp(),
                streamingUrls.getHls()
        };

        // If there's an RTMP stream, then use that
        for (String s : allUrls) {
            if (s != null && s.startsWith("rtmp://")) {
                return s;
            }

            // Otherwise, if the url is nonnull and nonempty, then use it
            if (s != null && !s.isEmpty()) {
                url = s;
            }
        }

        return url;
    }

    /**
     * The frame is added to the parent only when addToEnd is true; the video view is set without
     * attaching it, and the relayout puts an off-grid surface back to centred placement.
     */
    @Override
    public void addViewToParent(@NonNull MultiVideoManager multiVideoManager, @NonNull final ViewGroup parentView, boolean addToEnd) {
        Log.d(TAG, "addViewToParent " + id + " onInitialLayout=" + addToEnd);
        IVLCVout vlcVout = mMediaPlayer.getVLCVout();

        if (addToEnd) {
            parentView.addView(mVideoFrame);
        }

        mViewIsAdded = true;

        if (!vlcVout.areViewsAttached()) {
            vlcVout.setVideoView(mVideoSurface);
        }

        updateVideoSurfaces();
    }

    @Override
    public void removeViewFromParent(@NonNull ViewGroup parentView) {
        Log.d(TAG, "removeViewFromParent " + id);
        IVLCVout vlcVout = mMediaPlayer.getVLCVout();
        if (vlcVout.areViewsAttached()) {
            vlcVout.detachViews();
        }

        mViewIsAdded = false;

        updateVideoSurfaces();
    }

    @Override
    public boolean isContained(ViewGroup parentView) {
        // Requires both that parentView holds the frame and that addViewToParent has marked it
        // added.
        return mVideoFrame.getParent() == parentView && mViewIsAdded;
    }



    @Override
    public boolean isSeekable() {
        return mMediaPlayer.isSeekable();
    }

    @Override
    public long getTime() {
        return mMediaPlayer.getTime();
    }

    @Override public long getLength() {
        return mMediaPlayer.getLength();
    }

    @Override
    public void setTime(long time) {
        mMediaPlayer.setTime(time);
    }

    @Override
    public boolean isPortraitFullScreen() {
        // Before the first onNewLayout both sizes are 0, so this returns false.
        return mVideoWidth < mVideoHeight;
    }


    /**
     * Called by VLC when the video geometry changes; the stored sizes feed the next
     * updateVideoSurfaces.
     */
    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        Log.d(TAG, String.format("onNewLayout width=%s, height=%s, visibleWidth=%s, visibleHeight=%s, sarNum=%s, sarDen=%s",
                width, height, visibleWidth,visibleHeight,sarNum, sarDen));

        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth  = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;

        updateVideoSurfaces();
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        Log.d(TAG, "onSurfacesCreated " + id + " " + vlcVout);
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        Log.d(TAG, "onSurfacesDestroyed " + id + " " + vlcVout);
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vlcVout) {
        Log.d(TAG, "onHardwareAccelerationError " + id + " " + vlcVout);
    }


    // Set the layout parameters of the video view.
    //
    // The surface size is only taken over and the video surfaces updated when the
    // parent's layout width or height has changed since the last call.
    @Override
    public void setLayoutParams(ViewGroup parent, ViewGroup.LayoutParams params,
                                boolean changed,  int left, int top, int right, int bottom) {

        // Absolute differences make the result independent of which edge is larger.
        int width = Math.abs(right - left);
        int height = Math.abs(top - bottom);

        ViewGroup.LayoutParams params2 = parent.getLayoutParams();

        // Compares the parent's layout-parameter width and height, not the measured size passed
        // in, so a new size with the same parameters does not reach mVideoSurface sizes. Example:
        // parameters changing from 0x0 to 800x450 trigger an update; a second call with the same
        // 800x450 does not.
        boolean parentsChanged =
                params2.width != lastParentWidth ||
                        params2.height != lastParentHeight;

        lastParentWidth = params2.width;
        lastParentHeight = params2.height;

        Log.d(TAG, String.format("setLayoutParams params=%s width=%s, height=%s, changed=%s, left=%s, top=%s, right=%s, bottom=%s parentWidth=(%s, %s) parentHeight=(%s, %s)",
                params, width, height, changed, left, top, right, bottom,
                params2.width, lastParentWidth,
                params2.height, lastParentHeight));

        if (parentsChanged)
        {
            mSurfaceWidth = width;
            mSurfaceHeight = height;

            updateVideoSurfaces();
        }
    }

    /**
     * Builds a VlcVideoPlayer for each id the manager asks for.
     */
    public static class VlcVideoPlayerFactory extends VideoPlayerFactory {

        @Override
        public BaseVideoPlayer create(
                @NonNull MultiVideoManager multiVideoManager,
                @NonNull IliVideoView videoView,
                int id,
                boolean shouldVideoBePlaying) {
            if (id == 0) {
                return new VlcVideoPlayer(multiVideoManager, videoView, id, shouldVideoBePlaying);
            } else {
                return new VlcVideoPlayer(multiVideoManager, videoView, id, shouldVideoBePlaying);
            }
        }
    }

    public void handleVoutEvent(int vout) {
    }

    /**
     * Error codes passed to putOnError, and state values compared against getPlayerState.
     */
    private static final int VLC_ENCOUNTERED_ERROR = -3667;
    private static final int VLC_STATE_IDLE_CLOSE = 0;
    private static final int VLC_STATE_OPENING = 1;
    private static final int VLC_STATE_PLAYING = 3;
    private static final int VLC_STATE_PAUSED = 4;
    private static final int VLC_STATE_STOPPING = 5;
    private static final int VLC_STATE_ENDED = 6;
    private static final int VLC_STATE_ERROR = 7;
    private static final int VLC_ENDED = -7613;





    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_SCREEN = 1;
    private static final int SURFACE_FILL = 2;
    private static final int SURFACE_16_9 = 3;
    private static final int SURFACE_4_3 = 4;
    private static final int SURFACE_ORIGINAL = 5;
    /**
     * Selects the scaling branch in updateVideoSurfaces; as a static field it applies to every
     * player.
     */
    private static int CURRENT_SIZE = SURFACE_BEST_FIT;

    private static final int DISPLAY_HALF_HALF = 1;
    private static final int DISPLAY_NORMAL = 2;
    private static final int DISPLAY_OFF_GRID = 3;
    /**
     * Selects the placement branch in updateVideoSurfaces; with this value, shown or hidden views
     * are moved by margins and gravity.
     */
    private static final int CURRENT_LAYOUT = DISPLAY_OFF_GRID;
}
