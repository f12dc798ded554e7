package com.zalsatix;

import com.zalsatix.eventbrowser.livestream.EmoticonsFragment;

/**
 * The app's gift panel, registered with the dispatcher in JarasApplication. It uses the library
 * panel as it is.
 */
public class JarasEmoticonsFragment extends EmoticonsFragment {

    public JarasEmoticonsFragment() {
    }
}
