/*
 * Implements the BaseVideoPlayer contract without playing video. Each instance shows a fixed image
 * chosen by its id, loaded with Picasso into an ImageView, and tracks only a playing flag.
 * startPlayer sets the flag; pausePlayer, stopPlayer and putOnError clear it. getCurrentPosition
 * advances a counter by one on each call while playing, so position grows with how often the
 * manager polls. createChildView must run before addViewToParent, removeViewFromParent or
 * isContained, since they all use the ImageView it creates.
 */
package com.zalsatix;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalsatix.eventbrowser.livestream.VideoUtils.BaseVideoPlayer;
import com.zalsatix.eventbrowser.livestream.VideoUtils.MultiVideoManager;
import com.zalsatix.model.LiveStream;
import com.zalsatix.view.IliVideoView;
import com.squareup.picasso.Picasso;

public class NoOpVideoPlayer extends BaseVideoPlayer {
    private static final String TAG = NoOpVideoPlayer.class.getSimpleName();

    private ImageView mImageView;
    private String mUrl;
    private boolean playing = false;
    /**
     * Counter returned by getCurrentPosition; it only grows, one step per poll while playing.
     */
    private long position;
    /**
     * One image per player id, indexed directly by id.
     */
    private static final Uri[] URIS = {
            Uri.parse("http://static.example/wp-content/uploads/2012/12/radish.jpg"),
            Uri.parse("http://media.example/wp-content/uploads/2015/03/potato.png")};
    private Uri mImageUri;
    public NoOpVideoPlayer(MultiVideoManager vm, IliVideoView liveContainerLayout, int id, boolean secondStreamVisible) {
        super(vm,  liveContainerLayout, id, secondStreamVisible);
        // id must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException here.
        mImageUri = URIS[id];
    }

    @Override
    public View createChildView(Context context) {
        Log.d(TAG, "createChildView " + id + context);
        // Each call builds a new ImageView that replaces the previous one; Picasso fills it
        // asynchronously.
        mImageView = new ImageView(context);
        Picasso.with(context).load(mImageUri).into(mImageView);
        return mImageView;
    }

    @Override
    public View getChildView() {
        return mImageView;
    }

    @Override
    public boolean isPlayerPlaying() {
        Log.d(TAG, "isPlayerPlaying: " + id + " true");
        return playing;
    }

    @Override
    public void startPlayer() {
        Log.d(TAG, "startPlayer " + id);
        playing = true;
    }

    @Override
    public void pausePlayer() {
        Log.d(TAG, "pausePlayer " + id);
        playing = false;
    }

    @Override
    public void stopPlayer() {
        Log.d(TAG, "stopPlayer " + id);
        playing = false;
    }

    @Override
    public void setPlayerVideoUrl(String mResumeUrl) {
        // The URL is only stored and logged; nothing is loaded from it.
        mUrl = mResumeUrl;
        Log.d(TAG, "setPlayerVideoUrl " + id + " url: " + mUrl);
    }

    @Override
    public void setTime(long time) {

    }

    @Override
    public long getCurrentPosition() {
        // Example: while playing with position 4, this stores and returns 5; after pausePlayer,
        // every call keeps returning 5.
        long newPosition = playing ? ++position : position;
        Log.d(TAG, "getCurrentPosition " + id + " newPosition=" + newPosition + " playing=" + playing);
        return newPosition;
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public void putOnError(int errorCode) {
        Log.d(TAG, "putOnError " + id + " error=" + errorCode);
        playing = false;
    }

    @Override
    public String extractUrl(LiveStream.StreamingUrls streamingUrls) {
        // Chooses the HLS variant from the stream's URLs.
        return streamingUrls.getHls();
    }

    @Override
    public void addViewToParent(final MultiVideoManager mvm, ViewGroup parent, boolean onInitialLayout) {
        Log.d(TAG, "addViewToParent " + id + "onInitialLayout=" + onInitialLayout);
        // The view must not already have a parent, or ViewGroup.addView throws
        // IllegalStateException.
        parent.addView(mImageView);
    }
    @Override
    public void removeViewFromParent(ViewGroup parent) {
        Log.d(TAG, "removeViewToParent " + id);
        parent.removeView(mImageView);
    }

    @Override
    public long getTime() {
        return 0;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public boolean isPortraitFullScreen() {
        return false;
    }

    @Override
    public boolean isContained(ViewGroup parent) {
        // Requires createChildView to have run, since mImageView is dereferenced here.
        return mImageView.getParent() == parent;
    }
}
