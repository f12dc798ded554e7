package com.zalsatix.eventbrowser.tiledetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Tile;

/**
 * Shows one tile (argument "node", a Tile node): the web page its link points to. While resumed
 * it registers with the activity to receive images picked for the page.
 */
public class TileFragment extends IliFragment implements TileOnActivityResult {

    /**
     * Receives taps on a live stream shown inside a tile.
     */
    public interface LiveStreamListener {
        void onClickStreamListener(LiveStream livestream);
    }

    private WebView webView;
    private String loadedUrl;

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
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof TileRegister) {
            ((TileRegister) getActivity()).register(this);
        }
    }

    @Override
    public void onPause() {
        if (getActivity() instanceof TileRegister) {
            ((TileRegister) getActivity()).unregister();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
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
     * Plays another live stream inside this tile. Tiles here show web pages only, so nothing is
     * played yet.
     */
    public void startNewLiveStream(LiveStream livestream) {
    }

    /**
     * Receives the local path of an image picked for this tile. The page bridge that would use it
     * is not part of this screen yet, so the path is dropped.
     */
    @Override
    public void onActivityResult(String imageUrl) {
    }
}
