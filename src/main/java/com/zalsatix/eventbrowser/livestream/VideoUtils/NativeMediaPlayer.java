/*
 * Wraps an Android VideoView as a BaseVideoPlayer, forwarding play, pause, seek, position and
 * length calls to it. createChildView builds the view and registers this object as its error,
 * completion and prepared listener, so it must run before any method that reads mVideoView. While
 * playing, updateTimeTask reports the position through timeUpdated every 200 ms: startPlayer and
 * onSeekEnd post it, and pausePlayer, stopPlayer and onSeekStart remove it. After completion or an
 * error, the streaming URLs are set again and playback restarts when shouldBePlaying and
 * recoveryPlayAllowed agree. The nested factory creates instances for the video manager.
 */
package com.zalsatix.eventbrowser.livestream.VideoUtils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.LiveStream;
import com.zalsatix.view.IliVideoView;

public class NativeMediaPlayer extends BaseVideoPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = NativeMediaPlayer.class.getName();
    private VideoView mVideoView;
    /**
     * With no Looper argument the Handler binds to the looper of the thread that builds the
     * player, and updateTimeTask runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Reposts itself after each run, so it keeps reporting until removeCallbacks drops it; every
     * extra post starts another self-repeating chain, and one removeCallbacks call drops them all.
     */
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            timeUpdated(mVideoView.getCurrentPosition());
            mHandler.postDelayed(this, 200);
        }
    };

    public NativeMediaPlayer(MultiVideoManager multiVideoManager, IliVideoView iliVideoView, int id, boolean isLiveStream) {
        super(multiVideoManager, iliVideoView, id, isLiveStream);
    }

    @Override
    public View createChildView(Context context) {
        mVideoView = new VideoView(context);
        initListeners();
        return mVideoView;
    }

    @Override
    public View getChildView() {
        return mVideoView;
    }

    private void initListeners() {
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
    }

    @Override
    public boolean isPlayerPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public void startPlayer() {
        showViewPanel(true);
        mVideoView.start();
        mHandler.post(updateTimeTask);
    }

    @Override
    public void pausePlayer() {
        mVideoView.pause();
        mHandler.removeCallbacks(updateTimeTask);
    }

    @Override
    public void stopPlayer() {
        mVideoView.pause();
        mHandler.removeCallbacks(updateTimeTask);
    }

    @Override
    public void setPlayerVideoUrl(String sUrl) {
        mVideoView.setVideoURI(Uri.parse(sUrl));
    }

    @Override
    public long getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public void putOnError(int errorCode) {
        // -3125 is the app's own timeout error code
        onError(null, MultiVideoManager.ERROR_TIMEOUT, 0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "Prepared video: " + id);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(TAG, "Completion of video: " + id);
        // When a stream ends while it should still be playing, the URL is reloaded and playback
        // starts again instead of staying stopped.
        if (shouldBePlaying && recoveryPlayAllowed()) {
            setUrl(streamingUrls, true);
            play();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Video error: instance id:" + id + " what:" + what + " extra:" + extra);
        try {
            // The source is only reset when the view is not playing, so an error reported during
            // running playback does not restart the stream.
            if (!mVideoView.isPlaying()) {
                setUrl(streamingUrls, true);
            }

            if (what == MultiVideoManager.ERROR_TIMEOUT) {
                MultiVideoManager manager = mMultiVideoManagerWeakReference.get();
                Log.d(TAG, "onError: Error timeout");
                // A manager that has been garbage collected ends handling here, and the recovery
                // play below is skipped.
                if (manager == null) return true;
                manager.onError(id, false);
            }

            if (shouldBePlaying && recoveryPlayAllowed()) {
                play();
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            IliApplication.getInstance().getIliLogger().log(e);
        }

        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion and the recovery runs only once.
        return true;
    }

    @Override
    public void destoryPlayer() {
        super.destoryPlayer();
    }

    @Override
    public String extractUrl(LiveStream.StreamingUrls streamUrls) {
        // An RTSP URL wins when it is non-empty; otherwise the HLS URL is returned as is, which
        // may be null or empty.
        String url = streamUrls.getRtsp();
        if (url != null && !url.isEmpty()) {
            return url;
        }
        url = streamUrls.getHls();
        return url;
    }

    @Override
    public void addViewToParent(MultiVideoManager multiVideoMansger, ViewGroup parentView, boolean isAdd) {
        if (isAdd) {
            parentView.addView(mVideoView);
        }
    }

    @Override
    public void removeViewFromParent(ViewGroup parentView) {
    }

    @Override
    public void onSeekEnd() {
        super.onSeekEnd();
        mHandler.post(updateTimeTask);
    }

    @Override
    public void onSeekStart() {
        super.onSeekStart();
        mHandler.removeCallbacks(updateTimeTask);
    }

    public static class NativeMediaPlayerFactory extends VideoPlayerFactory {

        @Override
        public BaseVideoPlayer create(MultiVideoManager multiVideoManager, IliVideoView iliVideoView, int id, boolean isLiveStream) {
            return new NativeMediaPlayer(multiVideoManager, iliVideoView, id, isLiveStream);
        }
    }

    @Override
    public boolean isContained(ViewGroup parent) {
        // Compares by identity, so the view counts as contained only when this exact parent holds
        // it directly.
        return mVideoView.getParent() == parent;
    }

    @Override
    public boolean isSeekable() {
        // Seekable only when both directions are allowed.
        return mVideoView.canSeekBackward() && mVideoView.canSeekForward();
    }

    @Override
    public long getTime() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public long getLength() {
        return mVideoView.getDuration();
    }

    @Override
    public void setTime(long time) {
        Log.d(TAG, "setTime: time to seek to: " + time + " current position: " + getCurrentPosition());
        // seekTo takes int milliseconds, so the long is narrowed; the seek runs asynchronously, so
        // the second log may still show the old position.
        mVideoView.seekTo((int) time);
        Log.d(TAG, "setTime: time after seekingTo: " + getCurrentPosition());
    }

    @Override
    public boolean isPortraitFullScreen() {
        // Width equal to height counts as not portrait.
        return mVideoView.getWidth() < mVideoView.getHeight();
    }
}
