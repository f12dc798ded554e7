/*
 * The node comes from the arguments, or later from setNode, and each change of node or query runs
 * bindPage again. bindPage styles the page, sorts a copy of its squares, filters it by the last
 * query and hands it to SquaresAdapter with the column count. Each cell shows a square's image,
 * title and badge. For a dynamic square the adapter fetches its manifest once per address and
 * caches the chosen variant. When the variant is a gif, GifLoader decodes it off the main thread
 * and shows it only if the view still carries that gif's address as its tag.
 */
package com.zalsatix.eventbrowser.page;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.dynamicsquare.Attribute;
import com.zalsatix.eventbrowser.page.dynamicsquare.DynamicHelperMethods;
import com.zalsatix.eventbrowser.page.dynamicsquare.DynamicTypes;
import com.zalsatix.eventbrowser.page.dynamicsquare.GifContent;
import com.zalsatix.eventbrowser.page.dynamicsquare.ImageWithTextContent;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.BaseSquareListingPage;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;
import com.zalsatix.model.jsonobjects.SquareDetails;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.utils.IliColorUtil;
import com.zalsatix.utils.IliHelperMethods;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shows one page (argument "node", a Page node): its top banner and its squares in a grid, in the
 * order of the dispatcher's square comparator. Wide squares take two columns. A dynamic square shows
 * the best variant of its manifest for this device (a gif, or an image with a text), else it stays
 * plain. A page that offers it has a follow control. A tap on a square is reported to the Callback
 * (the parent fragment if it is one, otherwise the activity). The toolbar search filters the
 * squares by title.
 */
public class PageFragment extends IliFragment {

    /**
     * Accepts "#" with 6 or 8 hex digits: "#FF0000" and "#80FF0000" pass, while "#F00" or a colour
     * name such as "red" is rejected, so Color.parseColor never sees them.
     */
    private static final String COLOR_HEX_REGEX = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$";

    /**
     * Receives taps on squares: the node the square links to and the square itself.
     */
    public interface Callback {
        void onItemSelected(Node node, Square square);
    }

    private RecyclerView squaresView;
    private ImageView bannerView;
    private ToggleButton followButton;
    private SquaresAdapter squaresAdapter;
    /**
     * Kept so that rebinding after setNode keeps the filter; null or blank means no filter.
     */
    private String lastQuery;

    public PageFragment() {
    }

    /**
     * Takes the node from the arguments at once, so that pager adapters can read it before the
     * fragment is created.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        // A node already held, for instance one set through setNode, is not overwritten by the
        // arguments.
        if (node == null && args != null) {
            node = (Node) args.getSerializable("node");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_fragment, container, false);
        bannerView = (ImageView) view.findViewById(R.id.page_banner);
        followButton = (ToggleButton) view.findViewById(R.id.page_follow);
        squaresView = (RecyclerView) view.findViewById(R.id.page_squares);
        squaresAdapter = new SquaresAdapter();
        squaresView.setAdapter(squaresAdapter);
        // Runs after the views are found, since bindPage uses all of them.
        bindPage(view);
        return view;
    }

    /**
     * Binds the fragment to another page node and redraws it.
     */
    @Override
    public void setNode(Node node) {
        super.setNode(node);
        // Before onCreateView the views do not exist, so the node is only stored and onCreateView
        // binds it later.
        if (getView() != null) {
            bindPage(getView());
        }
    }

    @Override
    public boolean supportsSearch() {
        return true;
    }

    @Override
    public void clearSearch() {
        // An empty query takes the no-filter path in bindPage.
        search("");
    }

    /**
     * Shows only the squares whose title contains the query, ignoring case; an empty query shows
     * them all.
     */
    @Override
    public void search(String query) {
        lastQuery = query;
        // Without a view the query is only stored, and it applies when the view is created.
        if (getView() != null) {
            bindPage(getView());
        }
    }

    /**
     * Returns the comparator that orders this page's squares.
     */
    protected SquaresComparator getSquaresComparator(Page page) {
        // FavoritesFragment overrides this to order by its own comparator.
        return IliApplication.getInstance().getDispatcher().getSquareComparator(node, page);
    }

    private void bindPage(View view) {
        if (node == null) {
            return;
        }
        // Assumes the node's model is a Page; any other model fails the cast.
        Page page = (Page) node.getModel();

        // A missing or malformed colour leaves the current background as it is.
        Integer background = parseColor(page.getBackgroundColor());
        if (background != null) {
            view.setBackgroundColor(background);
        }

        bindFollow(page);

        String banner = page.getTopBanner();
        if (banner != null && !banner.isEmpty()) {
            bannerView.setVisibility(View.VISIBLE);
            Picasso.with(getActivity()).load(banner).into(bannerView);
        } else {
            bannerView.setVisibility(View.GONE);
        }

        // No layout gives 2 columns, and the floor of 1 keeps the cell size division in
        // onBindViewHolder away from zero; a layout saying 0 gives 1.
        final int columns = Math.max(1, page.getPageLayout() == null ? 2 : page.getPageLayout().getStandardNumberOfColumns());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With 3 columns a wide square spans 2 and others 1, and in a single column grid
                // min caps it at 1 so a span never exceeds the column count.
                return squaresAdapter.getSquare(position).isWideSquare() ? Math.min(2, columns) : 1;
            }
        });
        squaresView.setLayoutManager(layoutManager);

        // Sorted on a copy, so the page's own square list keeps its order.
        List<Square> squares = new ArrayList<>(page.getAllSquares());
        Collections.sort(squares, getSquaresComparator(page));
        // Filtering runs after sorting, so matches keep the comparator's order; a query of " Jazz
        // " becomes "jazz" and matches "Late Jazz Night", while squares without a title never
        // match.
        if (lastQuery != null && !lastQuery.trim().isEmpty()) {
            String query = lastQuery.trim().toLowerCase(Locale.getDefault());
            List<Square> filtered = new ArrayList<>();
            for (Square square : squares) {
                String title = square.getTitle();
                if (title != null && title.toLowerCase(Locale.getDefault()).contains(query)) {
                    filtered.add(square);
                }
            }
            squares = filtered;
        }
        squaresAdapter.setData(page, squares, columns);
    }

    /**
     * Shows the follow control of a page that offers it, checked when the page is followed. A tap
     * adds the page to the stored following set or removes it, tells the server and rebuilds the
     * drawer.
     */
    private void bindFollow(Page page) {
        // The same key is stored locally and sent to the server; page id "17" gives "page_17".
        final String key = "page_" + page.getId();
        final IliPreferencesManager preferences = IliApplication.getInstance().getPreferencesManager();
        // The listener is removed first so that setChecked below, which only reflects the stored
        // state, does not save it again or call the server.
        followButton.setOnCheckedChangeListener(null);
        // The favourites and following overlays list other pages' squares; they are not followed.
        followButton.setVisibility(!(page instanceof BaseSquareListingPage) && page.showFollow() ? View.VISIBLE : View.GONE);
        followButton.setChecked(preferences.getFollowing().contains(key));
        followButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean follow) {
                // The stored set is updated before the server call, and the empty handlers mean
                // the local change stays whatever the server answers.
                Set<String> following = preferences.getFollowing();
                if (follow) {
                    following.add(key);
                } else {
                    following.remove(key);
                }
                preferences.setFollowingPages(following);
                IliApplication.getInstance().getIliRequester().setFollow(key, follow, new NetworkResponseHandler<List<String>>() {
                    @Override
                    public void onSuccess(List<String> follows) {
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                    }

                    @Override
                    public void onRequestAddedToQueue(int requestId) {
                    }
                });
                // Only PageActivity has the drawer to rebuild.
                if (getActivity() instanceof PageActivity) {
                    ((PageActivity) getActivity()).updateItemList();
                }
            }
        });
    }

    private void onSquareClicked(Square square) {
        // The target is the current node's child with the square's link id and type; a square with
        // no such child does nothing.
        Node target = node.getChild(square.getLinkId(), square.getLinkto());
        if (target == null) {
            return;
        }
        Callback callback = null;
        // The parent fragment comes first, so a page nested in another fragment reports there and
        // not to the activity.
        if (getParentFragment() instanceof Callback) {
            callback = (Callback) getParentFragment();
        } else if (getActivity() instanceof Callback) {
            callback = (Callback) getActivity();
        }
        if (callback != null) {
            callback.onItemSelected(target, square);
        }
    }

    @Nullable
    private static Integer parseColor(String color) {
        // Null and malformed strings both give null, which callers read as "leave the colour as
        // is".
        if (color == null || !color.matches(COLOR_HEX_REGEX)) {
            return null;
        }
        return Color.parseColor(color);
    }

    /**
     * Grid adapter: one cell per square with its image, title and badge.
     */
    private class SquaresAdapter extends RecyclerView.Adapter<SquareHolder> {

        private List<Square> squares = new ArrayList<>();
        private Page page;
        private int columns = 2;
        /**
         * The variant shown for each dynamic square's manifest address; null while loading, or
         * when the manifest failed or has no variant for this device.
         */
        private final Map<String, Attribute> variants = new HashMap<>();

        /**
         * Replaces the whole list and redraws every cell.
         */
        void setData(Page page, List<Square> squares, int columns) {
            this.page = page;
            this.squares = squares;
            this.columns = columns;
            notifyDataSetChanged();
        }

        Square getSquare(int position) {
            return squares.get(position);
        }

        @Override
        public SquareHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.square_item, parent, false);
            return new SquareHolder(view);
        }

        @Override
        public void onBindViewHolder(SquareHolder holder, int position) {
            final Square square = squares.get(position);
            boolean wide = square.isWideSquare();

            // Every cell is one column wide in height, wide ones too: 1080 px across 3 columns
            // gives 360 px cells.
            int cellSize = getResources().getDisplayMetrics().widthPixels / columns;
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = cellSize;
            holder.itemView.setLayoutParams(params);

            // A recycled holder may still have a gif's size, padding, tag or text from its last
            // square, so these are reset first; clearing the tag also makes a pending GifLoader
            // for that square drop its result.
            holder.image.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            holder.image.setPadding(0, 0, 0, 0);
            holder.image.setTag(null);
            holder.dynamicText.setVisibility(View.GONE);
            // A dynamic square's variant, once loaded, is shown in place of its image.
            if (!square.isDynamicSquare() || !bindDynamic(holder, square.getDynamicManifestUrl())) {
                // Also used while the manifest is loading or when it gave no variant.
                String imageUrl = square.getImageUrl();
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    Picasso.with(getActivity()).load(imageUrl).placeholder(R.drawable.default_image)
                            .error(R.drawable.default_image_failed).into(holder.image);
                } else {
                    // Cancels a request still running for the recycled view so its image cannot
                    // land on this square.
                    Picasso.with(getActivity()).cancelRequest(holder.image);
                    holder.image.setImageResource(R.drawable.default_image);
                }
            }

            // A square that does not say whether to show its name shows it.
            if (square.showName() == null || square.showName()) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(square.getTitle());
                // Wide and single squares have their own styles; a missing or uninitialised style
                // keeps the title as the layout styles it.
                SquareDetails details = wide ? page.getDoubleSquareDetails() : page.getSingleSquareDetails();
                if (details != null && details.isInitialized()) {
                    Integer fontColor = parseColor(details.getFontColor());
                    if (fontColor != null) holder.title.setTextColor(fontColor);
                    Integer textBackground = parseColor(details.getTextBackgroundColor());
                    if (textBackground != null) holder.title.setBackgroundColor(textBackground);
                    holder.title.setTextSize(details.getFontSize());
                    holder.title.setTypeface(holder.title.getTypeface(), details.isFontBold() ? Typeface.BOLD : Typeface.NORMAL);
                }
            } else {
                holder.title.setVisibility(View.GONE);
            }

            boolean badge = IliApplication.getInstance().getPreferencesManager().hasBadgeForSquare(square);
            holder.badge.setVisibility(badge ? View.VISIBLE : View.GONE);

            // A new listener on each bind keeps the tap tied to the square now in the cell.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSquareClicked(square);
                }
            });
        }

        @Override
        public int getItemCount() {
            return squares.size();
        }

        /**
         * Shows the variant of the manifest when it is loaded; loads the manifest the first time.
         * Returns whether a variant is shown.
         */
        private boolean bindDynamic(SquareHolder holder, final String manifestUrl) {
            // The null entry is stored before the request, so later binds of the same address do
            // not fetch again; a manifest that fails or has no match keeps its null and is not
            // fetched again while this adapter lives.
            if (!variants.containsKey(manifestUrl)) {
                variants.put(manifestUrl, null);
                loadManifest(manifestUrl);
            }
            Attribute variant = variants.get(manifestUrl);
            if (variant == null) {
                return false;
            }
            // Any type other than GIF is read as an image with text.
            if (DynamicTypes.getEnumFromType(variant.getType()) == DynamicTypes.GIF) {
                showGif(holder, IliApplication.gson().fromJson(variant.getContent(), GifContent.class));
            } else {
                showImageWithText(holder, IliApplication.gson().fromJson(variant.getContent(), ImageWithTextContent.class));
            }
            return true;
        }

        /**
         * Ranks the manifest's variants for this device and keeps the best one that matches it.
         */
        private void loadManifest(final String manifestUrl) {
            IliApplication.getInstance().getIliRequester().getDynamicManifest(manifestUrl, new NetworkResponseHandler<List<Attribute>>() {
                @Override
                public void onSuccess(List<Attribute> manifest) {
                    // A detached fragment has no activity, and filterManifest needs one, so the
                    // result is dropped.
                    if (manifest == null || !(getActivity() instanceof IliActivity)) {
                        return;
                    }
                    List<Attribute> ranked = DynamicHelperMethods.filterManifest(manifest, (IliActivity) getActivity());
                    // The first ranked variant is taken only when its score is above 0; otherwise
                    // the entry stays null and the plain image remains. The full redraw reaches
                    // every square that uses this address.
                    if (!ranked.isEmpty() && ranked.get(0).getScore() > 0) {
                        variants.put(manifestUrl, ranked.get(0));
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void handleCommonErrorBehaviour() {
                }

                @Override
                public void onRequestAddedToQueue(int requestId) {
                }
            });
        }

        private int dp(int value) {
            // Converts dp to pixels: 48 dp at density 2.0 gives 96 px.
            return Math.round(value * getResources().getDisplayMetrics().density);
        }

        /**
         * The gif at its size (dp) and padding, centred; animated where the platform's decoder
         * animates it, repeated as its loop count says.
         */
        private void showGif(SquareHolder holder, GifContent gif) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.image.getLayoutParams();
            // The size changes only when both width and height are given; otherwise the full-size
            // params from onBindViewHolder stay.
            if (gif.getWidth() != null && gif.getHeight() != null) {
                params.width = dp(gif.getWidth());
                params.height = dp(gif.getHeight());
            }
            params.gravity = android.view.Gravity.CENTER;
            holder.image.setLayoutParams(params);
            holder.image.setPadding(dp(gif.getPadding()), dp(gif.getPadding()), dp(gif.getPadding()), dp(gif.getPadding()));
            // Stops any Picasso load into this view from replacing the gif, and leaves the view
            // empty until the gif is decoded.
            Picasso.with(getActivity()).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
            // GifLoader compares this tag with its gif's address before showing the result.
            holder.image.setTag(gif.getUrl());
            new GifLoader(holder.image, gif).execute();
        }

        /**
         * The image under the text, the text in its colour (or a readable one over the image), shadow,
         * size, weight and style, at its alignments.
         */
        private void showImageWithText(final SquareHolder holder, final ImageWithTextContent content) {
            final TextView text = holder.dynamicText;
            text.setVisibility(View.VISIBLE);
            text.setText(content.getText());
            // This colour is first applied as given; once the image loads it may be replaced by
            // one that reads better over it.
            final int color = Color.parseColor(IliColorUtil.getHexfromBootstrap(content.getTextColor()));
            text.setTextColor(color);
            text.setShadowLayer(4, 1, 1, Color.parseColor(IliColorUtil.getHexfromBootstrap(content.getShadowColor())));
            text.setTextSize(content.getFontSize());
            // The two flags are combined by OR, so bold and italic give BOLD | ITALIC (1 | 2 = 3).
            text.setTypeface(null, ("bold".equalsIgnoreCase(content.getFontWeight()) ? Typeface.BOLD : Typeface.NORMAL)
                    | ("italic".equalsIgnoreCase(content.getFontStyle()) ? Typeface.ITALIC : Typeface.NORMAL));
            // The first rule is taken from the vertical alignment and the second from the
            // horizontal one, and both are added to the text's params.
            int[] rules = IliHelperMethods.getAlignmentRulesFromString(content.getVerticalAlignment(), content.getHorizontalAlignment());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(rules[0]);
            params.addRule(rules[1]);
            text.setLayoutParams(params);
            Picasso.with(getActivity()).load(content.getImage()).into(holder.image, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // Only a BitmapDrawable exposes the bitmap that the luminance is measured on;
                    // any other drawable keeps the given colour.
                    if (holder.image.getDrawable() instanceof BitmapDrawable) {
                        text.setTextColor(IliColorUtil.getAppropriateTextColor(color, IliColorUtil.getBmpLuminance(
                                ((BitmapDrawable) holder.image.getDrawable()).getBitmap(), 7)));
                    }
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * Downloads and decodes a dynamic square's gif off the main thread, then shows it in the view
     * that still waits for it.
     */
    private class GifLoader extends AsyncTask<Void, Void, Drawable> {
        private final ImageView view;
        private final GifContent gif;

        GifLoader(ImageView view, GifContent gif) {
            this.view = view;
            this.gif = gif;
        }

        @Override
        protected Drawable doInBackground(Void... nothing) {
            // try-with-resources closes the stream on both success and failure.
            try (InputStream in = new URL(gif.getUrl()).openStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies up to 8 KB per read until the stream reports its end.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                byte[] data = bytes.toByteArray();
                // From Android P, ImageDecoder can return an animated drawable; on older versions
                // BitmapFactory decodes only a single frame, so the gif does not move.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
                }
                return new BitmapDrawable(view.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
            } catch (IOException e) {
                // A failed download gives null, which onPostExecute skips.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // If the view was rebound to another square or another gif in the meantime, its tag
            // differs and the decoded image is dropped.
            if (drawable == null || gif.getUrl() == null || !gif.getUrl().equals(view.getTag())) {
                return;
            }
            view.setImageDrawable(drawable);
            // Only an AnimatedImageDrawable has a repeat count to set and an animation to start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).setRepeatCount(gif.getLoop());
                ((AnimatedImageDrawable) drawable).start();
            }
        }
    }

    /**
     * Caches the cell's four views so binding does not look them up again.
     */
    private static class SquareHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final ImageView badge;
        final TextView dynamicText;

        SquareHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.square_image);
            title = (TextView) itemView.findViewById(R.id.square_title);
            badge = (ImageView) itemView.findViewById(R.id.square_badge);
            dynamicText = (TextView) itemView.findViewById(R.id.square_dynamic_text);
        }
    }
}
