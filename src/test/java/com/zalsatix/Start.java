/*
 * Drives the app from its launcher activity under Robolectric and prints each screen it reaches,
 * instead of asserting anything. The run starts a local backend and PubNub relay through AppRun,
 * then goes from the splash to the following screen. If that screen has a pager, it selects each
 * tab in turn, prints each drawer row, and then taps every square shown on the first tab, printing
 * any activity the tap starts. Text is gathered depth-first by collect and joined by print(View,
 * String), so every view must be laid out by layout before it is read. Both servers are stopped in
 * the finally block, even when the walk fails.
 */
package com.zalsatix;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PagesAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import pubnub.PubNubRelay;

/**
 * The start command (README, "Start"): starts the backend stand-in, launches the launcher activity
 * under Robolectric as a phone would, and prints what each screen it reaches shows: the splash, the
 * page screen with each tab's page, the drawer, and the screen each square of the home page opens.
 * Run it with: mvn -B -ntp -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        BackendServer backend = AppRun.startBackend();
        PubNubRelay relay = AppRun.startPubNub();
        try {
            System.out.println("Backend stand-in at " + backend.url() + ", PubNub stand-in at " + relay.origin());
            Activity splash = Robolectric.buildActivity(JarasSplashActivity.class).setup().get();
            print(splash);
            // Whatever screen follows the splash comes from AppRun.next; all later steps work on
            // that one activity.
            Activity page = AppRun.next(splash);
            ViewPager pager = (ViewPager) page.findViewById(R.id.content_pager);
            // A screen with no content pager is not the page screen, for example a login screen.
            // Only it is printed, and the finally block still stops both servers.
            if (pager == null) {
                print(page);
                return;
            }
            PagesAdapter pages = (PagesAdapter) pager.getAdapter();
            System.out.println("== " + page.getClass().getSimpleName());
            // The decor view must be measured and laid out before the tab strip is read, or the
            // strip may have no children to print.
            layout(page.getWindow().getDecorView());
            System.out.print("  tabs: ");
            print(page.findViewById(R.id.sliding_tabs), "");
            // Each tab is selected and settled before its fragment's view is read. A
            // RuntimeException from one tab is printed and the loop moves on. A null view is
            // skipped, because both layout and collect ignore null.
            for (int i = 0; i < pages.getCount(); i++) {
                System.out.println("-- tab " + (i + 1) + " \"" + pages.getPageTitle(i) + "\"");
                try {
                    pager.setCurrentItem(i);
                    AppRun.settle(100);
                    View shown = pages.getFragmentInstaceAt(i).getView();
                    layout(shown);
                    System.out.println("  (" + pages.getFragmentInstaceAt(i).getClass().getSimpleName() + ")");
                    print(shown, "  ");
                } catch (RuntimeException e) {
                    System.out.println("  could not show it: " + e);
                }
            }
            // Tab 0 is selected again so that the first fragment's squares are on screen for the
            // tapping below.
            pager.setCurrentItem(0);
            AppRun.settle(100);
            System.out.println("-- drawer");
            ListView drawer = (ListView) page.findViewById(R.id.left_drawer);
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                // getView with a null convertView builds a new, unattached row for each item,
                // which collect can walk without the list being laid out.
                print(drawer.getAdapter().getView(i, null, drawer), "  ");
            }

            RecyclerView squares = (RecyclerView) pages.getFragmentInstaceAt(0).getView().findViewById(R.id.page_squares);
            layout(squares);
            // Titles are taken up front from the children the layout created. Only squares that
            // fit in the 1920-pixel height exist as children, so squares further down are never
            // tapped.
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < squares.getChildCount(); i++) {
                titles.add(((TextView) squares.getChildAt(i).findViewById(R.id.square_title)).getText().toString());
            }
            // A tap can switch tabs or open a screen, so the list is laid out again and searched
            // by title before each tap. When two squares share a title, the last child wins.
            for (String title : titles) {
                layout(squares);
                View square = null;
                for (int i = 0; i < squares.getChildCount(); i++) {
                    if (title.contentEquals(((TextView) squares.getChildAt(i).findViewById(R.id.square_title)).getText())) {
                        square = squares.getChildAt(i);
                    }
                }
                System.out.println("-- tap on square \"" + title + "\"");
                if (square == null) {
                    System.out.println("  (no longer shown)");
                    continue;
                }
                square.performClick();
                AppRun.settle(100);
                Intent intent = AppRun.nextStartedIntent();
                // A null intent means the tap started no activity, for example when it switched
                // tabs instead. The pager is put back on tab 0 before the next square.
                if (intent == null) {
                    System.out.println("  (stays on the page screen, tab " + (pager.getCurrentItem() + 1) + ")");
                    pager.setCurrentItem(0);
                    AppRun.settle(100);
                    continue;
                }
                try {
                    // AssertionError is caught as well as RuntimeException, so one screen that
                    // fails to launch does not end the walk. Each opened screen is finished before
                    // the next tap.
                    Activity screen = AppRun.launch(intent);
                    AppRun.settle(300);
                    print(screen);
                    screen.finish();
                } catch (RuntimeException | AssertionError e) {
                    System.out.println("  could not open " + intent.getComponent().getShortClassName() + ": " + e);
                }
            }
        } finally {
            backend.stop();
            relay.stop();
        }
    }

    /**
     * Prints a screen: its class, then what its views show.
     */
    private static void print(Activity activity) {
        // A screen that has already asked to close is marked "(finishing)".
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        layout(root);
        print(root, "  ");
    }

    /**
     * Lays the view out on a phone-sized screen, so that lists create their rows.
     */
    private static void layout(View view) {
        if (view != null) {
            // EXACTLY specs force the view to 1080 by 1920 whatever its own layout params say.
            // This is what makes a RecyclerView or ListView bind the rows that fit.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
    }

    /**
     * Prints the texts of the visible views under the given one, buttons in brackets, one line per
     * view group that shows text.
     */
    private static void print(View view, String indent) {
        // For example, a view holding a TextView "News" and a Button "Open" prints as "News |
        // [Open]" after the indent. A view with no visible text prints nothing.
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        if (!texts.isEmpty()) {
            System.out.println(indent + String.join(" | ", texts));
        }
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so buttons are handled in this branch. A TextView is treated as
        // a leaf, and views with empty text add nothing.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(view instanceof Button ? "[" + text + "]" : text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
