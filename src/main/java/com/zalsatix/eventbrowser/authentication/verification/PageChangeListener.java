package com.zalsatix.eventbrowser.authentication.verification;

/**
 * Told when its page becomes the current page of the verification pager.
 */
public interface PageChangeListener {
    void onPageChanged();
}
