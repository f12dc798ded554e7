/*
 * Sends real requests through the app's RequestMethods to a local backend and records each
 * callback with Recorder, a NetworkResponseHandler that logs the event names in order and whether
 * they ran on the main looper. One test checks the Tree built for the default and for a given
 * language and location. The other feeds the same requester an error envelope, a 404 address, a
 * cancelled request and a stopped backend, and compares the recorded callback sequences. Each test
 * waits on the recorder's event count, since answers arrive asynchronously.
 */
package com.zalsatix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zalsatix.AppRun;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.Page;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The backend client against the backend stand-in: the tree it builds, and how failures and
 * cancellations reach the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class IliWebRequesterTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Records what the requester tells a caller, and on which thread.
     */
    static class Recorder<T> extends NetworkResponseHandler<T> {
        /**
         * Event names in call order, e.g. "queued", "server failed", "common" for an error
         * envelope.
         */
        final List<String> events = new ArrayList<>();
        T result;
        GeneralResponse.Error serverError;
        NetworkConnectionResponseError connectionError;
        /**
         * Starts true and is ANDed on each callback, so a single callback off the main thread
         * leaves it false for good.
         */
        boolean onMainThread = true;

        @Override
        public void onSuccess(T result) {
            this.result = result;
            record("success");
        }

        @Override
        public void onServerFailed(GeneralResponse.Error error) {
            serverError = error;
            record("server failed");
            // Passing on to the base handler is what leads to handleCommonErrorBehaviour, recorded
            // as "common" after this event.
            super.onServerFailed(error);
        }

        @Override
        public void onConnectionFailed(NetworkConnectionResponseError error) {
            connectionError = error;
            record("connection failed");
            super.onConnectionFailed(error);
        }

        @Override
        public void handleCommonErrorBehaviour() {
            record("common");
        }

        @Override
        public void onRequestAddedToQueue(int requestId) {
            record("queued");
        }

        private void record(String event) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            events.add(event);
        }

        boolean done() {
            // More than one event means the answer arrived after "queued"; failure checks wait for
            // more than two so that "common" is included.
            return events.size() > 1;
        }
    }

    private static RequestMethods requester() {
        return IliApplication.getInstance().getIliRequester();
    }

    @Test
    public void treeIsBuiltFromTheBackendForTheLanguageAndLocation() {
        Recorder<Tree> english = new Recorder<>();
        // Null language and location ask for the default tree.
        requester().getTree(null, null, english);
        AppRun.waitUntil("the tree", english::done);
        Tree tree = english.result;
        assertEquals("page101", tree.getHomeNode().getId());
        // Page 105 is not in the default tree; it appears for the Arabic language with location
        // loc2 below.
        assertEquals(5, tree.getPagesNodes().size());
        assertNull(tree.getNode("105", "page"));
        Node hidden = tree.getNode("103", "page");
        assertTrue(((Page) hidden.getModel()).isHidden());
        assertFalse(tree.getVisiblePagesNodes().contains(hidden));
        Node single = tree.getNode("104", "page");
        assertTrue(((Page) single.getModel()).isSingleItemPage());
        assertEquals("tilelist205", single.getChildren().get(0).getId());
        Node live = tree.getHomeNode().getChild("401", "livestream");
        assertNotNull(live.getChild("502", "chat"));
        // An event node under the live stream is typed as a tile list.
        assertEquals(NodeType.TileList, live.getChild("206", "event").getType());
        assertEquals("Sports", ((Page) tree.getNode("102", "page").getModel()).getTitle());
        assertEquals(java.util.Arrays.asList("en", "ar"), tree.getSettings().getLanguageCodes());
        // Form links of the settings point at the backend's own address.
        assertTrue(tree.getSettings().getXSettings().get(0).getUrl().startsWith(backend.url() + "forms/"));

        Recorder<Tree> arabic = new Recorder<>();
        requester().getTree("ar", "loc2", arabic);
        AppRun.waitUntil("the tree", arabic::done);
        // The same page now carries its title in the requested language.
        assertEquals("رياضة", ((Page) arabic.result.getNode("102", "page").getModel()).getTitle());
        assertNotNull(arabic.result.getNode("105", "page"));
        assertTrue(english.onMainThread && arabic.onMainThread);
    }

    @Test
    public void failuresReachTheCallerAndCancelledRequestsStaySilent() {
        // An error envelope: the server's code and message.
        Recorder<List<String>> refused = new Recorder<>();
        // Asking for favourites without a login makes the backend answer with the not_logged_in
        // error envelope.
        requester().getFavorites(refused);
        AppRun.waitUntil("the answer", () -> refused.events.size() > 2);
        assertEquals(java.util.Arrays.asList("queued", "server failed", "common"), refused.events);
        assertEquals("not_logged_in", refused.serverError.getCode());

        // An HTTP error status: a backend address where nothing answers.
        System.setProperty(IliWebRequester.BACKEND_URL_PROPERTY, backend.url() + "elsewhere/");
        Recorder<Tree> missing = new Recorder<>();
        requester().getTree(null, null, missing);
        AppRun.waitUntil("the answer", () -> missing.events.size() > 2);
        assertEquals(404, missing.connectionError.getStatusCode());
        System.setProperty(IliWebRequester.BACKEND_URL_PROPERTY, backend.url());

        // A request cancelled through another requester never calls back; its neighbour does.
        Recorder<Tree> cancelled = new Recorder<>();
        Recorder<Tree> kept = new Recorder<>();
        // The request id comes back at once; it is cancelled through a separate requester made by
        // the factory, while its neighbour is left to finish.
        int id = requester().getTree(null, null, cancelled);
        requester().getTree(null, null, kept);
        new IliWebRequester.IliWebRequesterFactory().create().cancelRequest(id);
        AppRun.waitUntil("the other answer", kept::done);
        // Extra time so that a late callback for the cancelled request would show up before the
        // check.
        AppRun.settle(300);
        assertEquals(java.util.Arrays.asList("queued"), cancelled.events);

        // Connection refused.
        backend.stop();
        Recorder<Tree> unreachable = new Recorder<>();
        requester().getTree(null, null, unreachable);
        AppRun.waitUntil("the failure", () -> unreachable.events.size() > 2);
        assertEquals(java.util.Arrays.asList("queued", "connection failed", "common"), unreachable.events);
        // A refused connection carries no HTTP status, only NO_STATUS.
        assertEquals(NetworkConnectionResponseError.NO_STATUS, unreachable.connectionError.getStatusCode());
        assertNull(unreachable.result);
        // Autoboxing turns the flag into the cached Boolean.TRUE, so assertSame holds exactly when
        // every callback ran on the main looper.
        assertSame(Boolean.TRUE, unreachable.onMainThread);
    }
}
