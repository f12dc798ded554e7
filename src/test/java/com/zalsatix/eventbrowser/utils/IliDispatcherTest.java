/*
 * Checks that IliDispatcher's page fragment setter reports whether it accepted a class and keeps
 * the last accepted one when a class lacks a no-argument constructor.
 */
package com.zalsatix.eventbrowser.utils;

import static org.junit.Assert.*;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.page.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dispatcher's probing setters: a class that can't be built without arguments is refused and
 * the previous class is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class IliDispatcherTest {

    public static class PlainPageFragment extends PageFragment {
    }

    public static class ArgumentPageFragment extends PageFragment {
        /**
         * Declaring only this constructor removes the implicit no-argument one, which makes the
         * setter refuse the class.
         */
        public ArgumentPageFragment(String title) {
        }
    }

    @Test
    public void probingSetterRefusesAClassWithoutNoArgumentConstructor() {
        IliDispatcher dispatcher = IliApplication.getInstance().getDispatcher();
        assertTrue(dispatcher.setPageFragmentClass(PlainPageFragment.class));
        assertFalse(dispatcher.setPageFragmentClass(ArgumentPageFragment.class));
        // The refused class did not replace the one set before.
        assertTrue(dispatcher.getPageFragmentInstance() instanceof PlainPageFragment);
    }
}
