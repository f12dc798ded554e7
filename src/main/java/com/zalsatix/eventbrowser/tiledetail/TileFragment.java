package com.zalsatix.eventbrowser.tiledetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Tile;
import com.zalsatix.utils.QRCodeScannerActivity;

import org.json.JSONObject;

/**
 * Shows one tile (argument "node", a Tile node): the web page its link points to. The page reaches
 * the activity's hooks through the {@link #JS_BRIDGE} object (calendar, photo and video upload,
 * picking an image for the page, scanning a QR code, live streams, the end of a registration
 * form); an image picked or a code scanned for the page comes back to this fragment and is handed
 * to the page.
 */
public class TileFragment extends IliFragment implements TileOnActivityResult {

    /**
     * Name of the object the page calls (window.IliTile).
     */
    public static final String JS_BRIDGE = "IliTile";

    /**
     * Request code of a QR scan that the page asked for.
     */
    private static final int REQ_QR_SCAN = 7;

    /**
     * Receives taps on a live stream shown inside a tile.
     */
    public interface LiveStreamListener {
        void onClickStreamListener(LiveStream livestream);
    }

    private WebView webView;
    private String loadedUrl;
    /**
     * Id the page gave when it asked for an image; null when it waits for none.
     */
    private String pendingImageId;

    public TileFragment() {
    }

    /**
     * Takes the node from the arguments at once, so that pager adapters can read it before the
     * fragment is created.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (node == null && args != null) {
            node = (Node) args.getSerializable("node");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tile_fragment, container, false);
        webView = (WebView) view.findViewById(R.id.tile_web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PageBridge(), JS_BRIDGE);
        loadedUrl = null;
        loadTile();
        return view;
    }

    /**
     * Binds the fragment to another tile and shows it.
     */
    @Override
    public void setNode(Node node) {
        super.setNode(node);
        loadTile();
    }

    private void loadTile() {
        if (webView == null || node == null) {
            return;
        }
        String url = ((Tile) node.getModel()).getLinkTo();
        if (url != null && !url.isEmpty() && !url.equals(loadedUrl)) {
            loadedUrl = url;
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroyView() {
        if (pendingImageId != null && getActivity() instanceof TileRegister) {
            ((TileRegister) getActivity()).unregister();
            pendingImageId = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /**
     * Called when the tile becomes (true) or stops being (false) the page shown in a pager: the
     * web page is resumed or paused, so media in it stops when the user swipes away.
     */
    public void onTileFocused(boolean focused) {
        if (webView == null) {
            return;
        }
        if (focused) {
            webView.onResume();
        } else {
            webView.onPause();
        }
    }

    /**
     * Plays a live stream inside this tile: its stream address (or its fallback address) is
     * opened in the tile's web view.
     */
    public void startNewLiveStream(LiveStream livestream) {
        if (webView == null || livestream == null) {
            return;
        }
        String url = livestream.getStreamingUrls().getHls();
        if (url == null || url.isEmpty()) {
            url = livestream.getFallbackUrl();
        }
        if (url != null && !url.isEmpty()) {
            loadedUrl = url;
            webView.loadUrl(url);
        }
    }

    /**
     * Hands the local path of the image picked for the page to the page's
     * onImageInjected(id, url), with the id the page asked with.
     */
    @Override
    public void onActivityResult(String imageUrl) {
        String id = pendingImageId;
        pendingImageId = null;
        if (getActivity() instanceof TileRegister) {
            ((TileRegister) getActivity()).unregister();
        }
        if (webView == null || id == null || imageUrl == null) {
            return;
        }
        webView.loadUrl("javascript:window.onImageInjected && window.onImageInjected("
                + JSONObject.quote(id) + "," + JSONObject.quote("file://" + imageUrl) + ")");
    }

    /**
     * Hands the scanner's text, or null when the scan was cancelled, to the page's
     * onQRCodeScanned(id, text), with the id the page asked with (the scanner returns the
     * caller's extras).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_QR_SCAN || data == null || webView == null) {
            return;
        }
        String text = resultCode == Activity.RESULT_OK ? data.getStringExtra(QRCodeScannerActivity.QR_RESULT) : null;
        webView.loadUrl("javascript:window.onQRCodeScanned && window.onQRCodeScanned("
                + JSONObject.quote(data.getStringExtra("id")) + "," + (text == null ? "null" : JSONObject.quote(text)) + ")");
    }

    /**
     * Plays the live stream with the given id from the cached tree: the enclosing fragment or the
     * activity plays it when it listens for live streams, otherwise this tile does.
     */
    private void playLiveStream(String liveStreamId) {
        Tree tree = IliApplication.getInstance().getCacheTree();
        Node streamNode = tree == null ? null : tree.getNode(liveStreamId, "livestream");
        if (streamNode == null) {
            return;
        }
        LiveStream stream = (LiveStream) streamNode.getModel();
        Fragment parent = getParentFragment();
        if (parent instanceof LiveStreamListener) {
            ((LiveStreamListener) parent).onClickStreamListener(stream);
        } else if (getActivity() instanceof LiveStreamListener) {
            ((LiveStreamListener) getActivity()).onClickStreamListener(stream);
        } else {
            startNewLiveStream(stream);
        }
    }

    /**
     * Runs the page's call on the main thread while the fragment is attached to an IliActivity.
     */
    private void onMain(final ActivityCall call) {
        final FragmentActivity activity = getActivity();
        if (!(activity instanceof IliActivity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    call.run((IliActivity) activity);
                }
            }
        });
    }

    private interface ActivityCall {
        void run(IliActivity activity);
    }

    /**
     * What the tile's page may call (as window.IliTile.*). The page calls it on a background
     * thread, so each call is passed on to the main thread.
     */
    public class PageBridge {

        /**
         * Adds the event (JSON of a CalendarEvent) to the device calendar.
         */
        @JavascriptInterface
        public void setCalendarEvent(final String jsonCalendarEvent) {
            onMain(new ActivityCall() {
                @Override
                public void run(IliActivity activity) {
                    activity.setCalendarEvent(jsonCalendarEvent);
                }
            });
        }

        /**
         * Lets the user take or pick a photo and uploads it with the given data.
         */
        @JavascriptInterface
        public void selectAndUploadImage(final String jsonDataToServer, final boolean isProfilePicture) {
            onMain(new ActivityCall() {
                @Override
                public void run(IliActivity activity) {
                    activity.selectAndUploadImage(jsonDataToServer, isProfilePicture);
                }
            });
        }

        /**
         * Lets the user take or pick a video and uploads it with the given data.
         */
        @JavascriptInterface
        public void selectAndUploadVideo(final String jsonDataToServer) {
            onMain(new ActivityCall() {
                @Override
                public void run(IliActivity activity) {
                    activity.selectAndUploadVideo(jsonDataToServer);
                }
            });
        }

        /**
         * Lets the user take or pick a photo that comes back to the page (onImageInjected) under
         * the given id.
         */
        @JavascriptInterface
        public void selectAndInjectImage(final String id) {
            onMain(new ActivityCall() {
                @Override
                public void run(IliActivity activity) {
                    pendingImageId = id;
                    activity.register(TileFragment.this);
                    activity.selectAndInjectImage(id);
                }
            });
        }

        /**
         * Opens the QR scanner; its text, or the cancel, comes back to the page (onQRCodeScanned)
         * under the given id.
         */
        @JavascriptInterface
        public void scanQRCode(final String id) {
            onMain(new ActivityCall() {
                @Override
                public void run(IliActivity activity) {
                    startActivityForResult(new Intent(activity, QRCodeScannerActivity.class).putExtra("id", id), REQ_QR_SCAN);
                }
            });
        }

        /**
         * Plays the live stream with the given id.
         */
        @JavascriptInterface
        public void playLiveStream(final String liveStreamId) {
            onMain(new ActivityCall() {
                @Override
                public void run(IliActivity activity) {
                    TileFragment.this.playLiveStream(liveStreamId);
                }
            });
        }

        /**
         * Says that the registration form shown in this tile was submitted.
         */
        @JavascriptInterface
        public void formSubmitted() {
            onMain(new ActivityCall() {
                @Override
                public void run(IliActivity activity) {
                    if (activity instanceof TileActivity) {
                        ((TileActivity) activity).onFormSubmitted();
                    }
                }
            });
        }
    }
}
