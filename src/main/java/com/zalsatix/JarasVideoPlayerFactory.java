/*
 * Creates the video player for a given id. Id 0 gets a VlcVideoPlayer, and every other id,
 * negatives included, gets a NativeMediaPlayer. Both get the same manager, view, id and live flag.
 * JarasApplication registers this factory class with the dispatcher.
 */
package com.zalsatix;

import com.zalsatix.eventbrowser.livestream.VideoUtils.BaseVideoPlayer;
import com.zalsatix.eventbrowser.livestream.VideoUtils.MultiVideoManager;
import com.zalsatix.eventbrowser.livestream.VideoUtils.NativeMediaPlayer;
import com.zalsatix.view.IliVideoView;

public class JarasVideoPlayerFactory extends BaseVideoPlayer.VideoPlayerFactory {

    @Override
    public BaseVideoPlayer create(MultiVideoManager videoManager, IliVideoView videoView, int id, boolean isLive) {
        switch (id) {
            case 0:
                return new VlcVideoPlayer(videoManager, videoView, id, isLive);
            default:
                return new NativeMediaPlayer(videoManager, videoView, id, isLive);
        }
    }
}
