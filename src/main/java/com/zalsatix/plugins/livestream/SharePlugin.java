/*
 * Adds a share button to the controller bar. Its visibility follows the stream's share message on
 * each update, and a tap sends the video view's share URL, read at tap time, as plain text through
 * a chooser.
 */
package com.zalsatix.plugins.livestream;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.view.IliVideoView;

/**
 * A share button in the controller bar that shares the stream's share message (with its link)
 * through the system share sheet. It is hidden while the stream has nothing to share.
 */
public class SharePlugin extends LiveStreamBasePlugin implements LiveStreamListener {

    private View shareButton;

    @Override
    public void onCreateView(final IliFragment fragment, LayoutInflater inflater, View rootView, int index, Bundle savedInstanceState) {
        shareButton = addToControllerBar(inflater, rootView, R.layout.plugin_share, index);
        if (shareButton == null) {
            return;
        }
        // Looked up once here; the click listener reads the share URL from it on each tap.
        final IliVideoView videoView = getVideoView(rootView);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareUrl = videoView.getShareUrl();
                // An empty URL, or a fragment no longer attached to an activity, makes the tap do
                // nothing.
                if (shareUrl == null || shareUrl.isEmpty() || fragment.getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                // A plain-text SEND with the URL as EXTRA_TEXT, wrapped in a chooser so the user
                // picks the target app.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                fragment.startActivity(Intent.createChooser(intent, null));
            }
        });
        if (fragment instanceof LiveStreamFragment) {
            onUpdate(((LiveStreamFragment) fragment).getLiveStream());
        }
    }

    @Override
    public void onUpdate(LiveStream liveStream) {
        if (shareButton == null || liveStream == null) {
            return;
        }
        String message = liveStream.getShareMessage();
        // A null or empty share message hides the button; any other text shows it.
        shareButton.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onRemovePlugin(IliFragment fragment) {
        removeFromParent(shareButton);
        // Nulling the field makes later onUpdate calls return early.
        shareButton = null;
    }
}
