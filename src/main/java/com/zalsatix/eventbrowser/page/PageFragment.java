package com.zalsatix.eventbrowser.page;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;
import com.zalsatix.model.jsonobjects.SquareDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows one page (argument "node", a Page node): its top banner and its squares in a grid, in the
 * order of the dispatcher's square comparator. Wide squares take two columns. A tap on a square is
 * reported to the Callback (the parent fragment if it is one, otherwise the activity). The
 * toolbar search filters the squares by title.
 */
public class PageFragment extends IliFragment {

    private static final String COLOR_HEX_REGEX = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$";

    /**
     * Receives taps on squares: the node the square links to and the square itself.
     */
    public interface Callback {
        void onItemSelected(Node node, Square square);
    }

    private RecyclerView squaresView;
    private ImageView bannerView;
    private SquaresAdapter squaresAdapter;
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
        if (node == null && args != null) {
            node = (Node) args.getSerializable("node");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_fragment, container, false);
        bannerView = (ImageView) view.findViewById(R.id.page_banner);
        squaresView = (RecyclerView) view.findViewById(R.id.page_squares);
        squaresAdapter = new SquaresAdapter();
        squaresView.setAdapter(squaresAdapter);
        bindPage(view);
        return view;
    }

    /**
     * Binds the fragment to another page node and redraws it.
     */
    @Override
    public void setNode(Node node) {
        super.setNode(node);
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
        search("");
    }

    /**
     * Shows only the squares whose title contains the query, ignoring case; an empty query shows
     * them all.
     */
    @Override
    public void search(String query) {
        lastQuery = query;
        if (getView() != null) {
            bindPage(getView());
        }
    }

    /**
     * Returns the comparator that orders this page's squares.
     */
    protected SquaresComparator getSquaresComparator(Page page) {
        return IliApplication.getInstance().getDispatcher().getSquareComparator(node, page);
    }

    private void bindPage(View view) {
        if (node == null) {
            return;
        }
        Page page = (Page) node.getModel();

        Integer background = parseColor(page.getBackgroundColor());
        if (background != null) {
            view.setBackgroundColor(background);
        }

        String banner = page.getTopBanner();
        if (banner != null && !banner.isEmpty()) {
            bannerView.setVisibility(View.VISIBLE);
            Picasso.with(getActivity()).load(banner).into(bannerView);
        } else {
            bannerView.setVisibility(View.GONE);
        }

        final int columns = Math.max(1, page.getPageLayout() == null ? 2 : page.getPageLayout().getStandardNumberOfColumns());
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return squaresAdapter.getSquare(position).isWideSquare() ? Math.min(2, columns) : 1;
            }
        });
        squaresView.setLayoutManager(layoutManager);

        List<Square> squares = new ArrayList<>(page.getAllSquares());
        Collections.sort(squares, getSquaresComparator(page));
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

    private void onSquareClicked(Square square) {
        Node target = node.getChild(square.getLinkId(), square.getLinkto());
        if (target == null) {
            return;
        }
        Callback callback = null;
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

            int cellSize = getResources().getDisplayMetrics().widthPixels / columns;
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = cellSize;
            holder.itemView.setLayoutParams(params);

            String imageUrl = square.getImageUrl();
            if (imageUrl != null && !imageUrl.isEmpty()) {
                Picasso.with(getActivity()).load(imageUrl).placeholder(R.drawable.default_image)
                        .error(R.drawable.default_image_failed).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.default_image);
            }

            if (square.showName() == null || square.showName()) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(square.getTitle());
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
    }

    private static class SquareHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final ImageView badge;

        SquareHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.square_image);
            title = (TextView) itemView.findViewById(R.id.square_title);
            badge = (ImageView) itemView.findViewById(R.id.square_badge);
        }
    }
}
