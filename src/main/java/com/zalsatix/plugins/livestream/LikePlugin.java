/*
 * Keeps a like button and count in the controller bar. onUpdate stores each new LiveStream and
 * repaints. A tap flips the stored stream's liked flag, adjusts ownLike and repaints before the
 * server's count catches up.
 */
package com.zalsatix.plugins.livestream;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;

/**
 * A like button with the stream's like count in the controller bar. A tap toggles the like (kept
 * with the favourites), changes the shown count by one and tells the moderators through the chat.
 */
public class LikePlugin extends LiveStreamBasePlugin implements LiveStreamListener {

    private View likeLayout;
    private ImageView likeButton;
    private TextView likesCount;
    /**
     * The latest stream received; the click handler changes its liked flag in place.
     */
    private LiveStream liveStream;
    /**
     * The change the user's own like makes to the server's count until the server reports it.
     */
    private int ownLike;

    @Override
    public void onCreateView(IliFragment fragment, LayoutInflater inflater, View rootView, int index, Bundle savedInstanceState) {
        likeLayout = addToControllerBar(inflater, rootView, R.layout.plugin_like, index);
        // The click handler needs a LiveStreamFragment to send the like, so other fragments get
        // neither a listener nor an initial update.
        if (likeLayout == null || !(fragment instanceof LiveStreamFragment)) {
            return;
        }
        final LiveStreamFragment liveStreamFragment = (LiveStreamFragment) fragment;
        likeButton = (ImageView) likeLayout.findViewById(R.id.likeButton);
        likesCount = (TextView) likeLayout.findViewById(R.id.likesCount);
        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (liveStream == null) {
                    return;
                }
                // Example: with 10 likes and not liked, a tap sets liked, makes ownLike 1 and
                // shows 11; a second tap brings ownLike back to 0 and shows 10.
                boolean like = !liveStream.hasBeenLiked();
                liveStream.setBeenLiked(like);
                ownLike += like ? 1 : -1;
                showLikes();
                liveStreamFragment.sendLikeThroughChat(like);
            }
        });
        onUpdate(liveStreamFragment.getLiveStream());
    }

    @Override
    public void onUpdate(LiveStream liveStream) {
        if (liveStream == null) {
            return;
        }
        // ownLike is dropped when another stream arrives, when the stored stream has no id, or
        // when the server's count changed. For example, once the count goes from 10 to 11 after
        // the like was counted, 11 is shown rather than 12.
        if (this.liveStream != null && (this.liveStream.getId() == null
                || !this.liveStream.getId().equals(liveStream.getId())
                || this.liveStream.getLikes() != liveStream.getLikes())) {
            ownLike = 0;
        }
        this.liveStream = liveStream;
        showLikes();
    }

    private void showLikes() {
        if (likeLayout == null) {
            return;
        }
        // The floor keeps the count from going below zero; for example, 0 likes with ownLike -1
        // shows 0.
        likesCount.setText(String.valueOf(Math.max(0, liveStream.getLikes() + ownLike)));
        likeButton.setImageResource(liveStream.hasBeenLiked()
                ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    @Override
    public void onRemovePlugin(IliFragment fragment) {
        removeFromParent(likeLayout);
        likeLayout = null;
    }
}
