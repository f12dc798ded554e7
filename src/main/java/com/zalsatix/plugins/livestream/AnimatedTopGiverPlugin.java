/*
 * Keeps a crowned-user badge in the controller bar. onCreateView inflates the badge and fills it
 * once, and onUpdate repaints it from each LiveStream, pulsing only when the name or picture
 * changes. onRemovePlugin detaches the badge so that later updates do nothing.
 */
package com.zalsatix.plugins.livestream;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;

/**
 * Shows the stream's crowned user (its top gift giver) in the controller bar: picture and name,
 * with a pulse animation whenever the crowned user changes. Hidden while nobody is crowned.
 */
public class AnimatedTopGiverPlugin extends LiveStreamBasePlugin implements LiveStreamListener {

    /**
     * Total length in milliseconds of one pulse, half spent growing and half shrinking back.
     */
    private static final int PULSE_DURATION = 700;

    private View topGiverLayout;
    private ImageView topGiverImage;
    private TextView topGiverName;
    /**
     * The name and image URL now shown; each update compares against them so an unchanged crowned
     * user is not reloaded or pulsed again.
     */
    private String shownName;
    private String shownImage;

    @Override
    public void onCreateView(IliFragment fragment, LayoutInflater inflater, View rootView, int index, Bundle savedInstanceState) {
        // Null when the video view or its controller bar is missing, which leaves the plugin inert
        // because onUpdate checks this field.
        topGiverLayout = addToControllerBar(inflater, rootView, R.layout.plugin_top_giver, index);
        if (topGiverLayout == null) {
            return;
        }
        topGiverImage = (ImageView) topGiverLayout.findViewById(R.id.topGiverImage);
        topGiverName = (TextView) topGiverLayout.findViewById(R.id.topGiverName);
        if (fragment instanceof LiveStreamFragment) {
            onUpdate(((LiveStreamFragment) fragment).getLiveStream());
        }
    }

    @Override
    public void onUpdate(LiveStream liveStream) {
        if (topGiverLayout == null || liveStream == null) {
            return;
        }
        if (!liveStream.hasCrownedUser()) {
            topGiverLayout.setVisibility(View.GONE);
            // Clearing these makes the next crowned user pulse, even if it is the same user as
            // before.
            shownName = null;
            shownImage = null;
            return;
        }
        String name = liveStream.getProfileName();
        String image = liveStream.getProfileImageUrl();
        topGiverLayout.setVisibility(View.VISIBLE);
        // Example: a poll that repeats name "A" with the same image only keeps the badge visible,
        // with no reload and no animation.
        if (equal(name, shownName) && equal(image, shownImage)) {
            return;
        }
        shownName = name;
        shownImage = image;
        topGiverName.setText(name == null ? "" : name);
        if (image != null && !image.isEmpty()) {
            Picasso.with(topGiverLayout.getContext()).load(image).fit().centerCrop().into(topGiverImage);
        } else {
            // Clears the previous user's picture so it does not stay next to the new name.
            topGiverImage.setImageDrawable(null);
        }
        pulse();
    }

    private void pulse() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(topGiverLayout,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.3f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.3f));
        // 700 / 2 = 350 ms to scale up to 1.3, then one reversed repeat takes 350 ms back to 1,
        // for 700 ms in all.
        animator.setDuration(PULSE_DURATION / 2);
        animator.setRepeatCount(1);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void onRemovePlugin(IliFragment fragment) {
        removeFromParent(topGiverLayout);
        topGiverLayout = null;
    }
}
