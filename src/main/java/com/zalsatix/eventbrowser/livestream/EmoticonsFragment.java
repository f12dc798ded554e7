/*
 * Shows a live stream's gift panel. onCreate takes the LiveStream from the "node" argument,
 * onCreateView fills a grid from its emoticons and wires the grid and close button to the host's
 * Callback, and loadCoins fetches the balance. The balance is held in coins and may arrive through
 * setViewCoins before or after the view exists; showCoins draws it whenever both a view and a
 * value are present. The Callback is looked up at each click.
 */
package com.zalsatix.eventbrowser.livestream;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.BalanceConfigUser;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.network.NetworkResponseHandler;

/**
 * The gift panel shown over a live stream: a grid of the stream's emoticons with their prices and
 * the user's coin balance (asked from the backend on opening, updated by the host after a
 * purchase). A tap on an emoticon, and the close button, go to the Callback (the parent fragment,
 * or else the activity).
 */
public class EmoticonsFragment extends Fragment {

    private static final String TAG = "EmoticonsFragment";

    /**
     * Null when the argument is missing or its model is not a LiveStream; the grid is then empty.
     */
    protected LiveStream liveStream;
    protected TextView coinsView;
    protected GridView emoticonsGrid;
    /**
     * Null until a balance is known, and the counter stays hidden while it is null.
     */
    private Integer coins;

    /**
     * Implemented by the host of the gift panel.
     */
    public interface Callback {
        /**
         * An emoticon was picked.
         */
        void clickedEmoticon(Emoticon emoticon);

        /**
         * Closes the panel; returns false when it was not open.
         */
        boolean closeEmoticons();
    }

    public EmoticonsFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            Node node = (Node) args.getSerializable("node");
            // The instanceof check also rejects a null model.
            if (node != null && node.getModel() instanceof LiveStream) {
                liveStream = (LiveStream) node.getModel();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.emoticons_fragment, container, false);
        coinsView = (TextView) view.findViewById(R.id.emoticons_coins);
        emoticonsGrid = (GridView) view.findViewById(R.id.emoticons_grid);
        View close = view.findViewById(R.id.emoticons_close);

        // Without emoticons this falls back to an empty array, so the adapter and the click
        // handler always share one non-null array.
        final Emoticon[] emoticons = liveStream == null || liveStream.getEmoticons() == null
                ? new Emoticon[0] : liveStream.getEmoticons();
        emoticonsGrid.setAdapter(new EmoticonsAdapter(getContext(), emoticons));
        emoticonsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The host is looked up at tap time rather than kept, so a tap after detaching
                // finds none and does nothing.
                Callback callback = getCallback();
                if (callback != null) {
                    // position indexes the same array the adapter shows, so the emoticon passed on
                    // is the tapped cell's.
                    callback.clickedEmoticon(emoticons[position]);
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Callback callback = getCallback();
                if (callback != null) {
                    callback.closeEmoticons();
                }
            }
        });
        // Draws a balance stored before the view existed, since setViewCoins keeps the value even
        // when coinsView is null.
        showCoins();
        loadCoins();
        return view;
    }

    /**
     * Asks the backend for the logged-in user's balance and shows its main currency amount.
     */
    protected void loadCoins() {
        // Logged-out users send no request, so the counter stays hidden unless the host calls
        // setViewCoins.
        if (!IliApplication.getInstance().getPreferencesManager().getLoggedIn()) {
            return;
        }
        IliApplication.getInstance().getIliRequester().getUserStats(new NetworkResponseHandler<CoinsStats>() {
            @Override
            public void onSuccess(final CoinsStats stats) {
                // A null result leaves the counter as it was.
                if (stats == null) {
                    return;
                }
                IliApplication.getInstance().loadBalanceConfiguration(new BalanceConfigUser() {
                    @Override
                    public void onConfigReady(@Nullable BalanceConfig config) {
                        // Without a balance configuration the raw coin count is shown; with one,
                        // the main currency amount it computes from the same stats.
                        setViewCoins(config == null ? stats.getCoins() : config.getMainCurrencyAmount(stats));
                    }
                });
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });
    }

    /**
     * The parent fragment when it is a Callback, else the activity when it is one, else null.
     */
    protected Callback getCallback() {
        // The parent fragment is checked first; when neither the parent nor the activity
        // implements Callback, the result is null and taps are ignored.
        if (getParentFragment() instanceof Callback) {
            return (Callback) getParentFragment();
        }
        if (getActivity() instanceof Callback) {
            return (Callback) getActivity();
        }
        return null;
    }

    /**
     * Shows the user's coin balance.
     */
    public void setViewCoins(int credits) {
        // Stored even when no view exists yet, so onCreateView can show it later.
        coins = credits;
        showCoins();
    }

    private void showCoins() {
        if (coinsView == null) {
            return;
        }
        if (coins == null) {
            coinsView.setVisibility(View.GONE);
        } else {
            coinsView.setVisibility(View.VISIBLE);
            coinsView.setText(String.valueOf(coins));
        }
    }

    /**
     * Grid cells: the emoticon's image (LiveStreamFragment.EMOTICON_WIDTH × EMOTICON_HEIGHT dp)
     * above its price.
     */
    private static class EmoticonsAdapter extends BaseAdapter {
        private final Context context;
        private final Emoticon[] emoticons;

        EmoticonsAdapter(Context context, Emoticon[] emoticons) {
            this.context = context;
            this.emoticons = emoticons;
        }

        @Override
        public int getCount() {
            return emoticons.length;
        }

        @Override
        public Emoticon getItem(int position) {
            return emoticons[position];
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, which is stable because the array never changes after
            // construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, and a new one is inflated only when none is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.emoticon_item, parent, false);
            }
            Emoticon emoticon = emoticons[position];
            ImageView image = (ImageView) convertView.findViewById(R.id.emoticon_image);
            TextView price = (TextView) convertView.findViewById(R.id.emoticon_price);
            // The size is set on every call, converting the dp sizes with dpToPixels.
            image.setLayoutParams(new LinearLayout.LayoutParams(
                    IliActivity.dpToPixels(LiveStreamFragment.EMOTICON_WIDTH),
                    IliActivity.dpToPixels(LiveStreamFragment.EMOTICON_HEIGHT)));
            // A missing or empty URL clears the image, so a recycled cell does not keep the
            // previous emoticon's picture.
            if (emoticon.getUrl() != null && !emoticon.getUrl().isEmpty()) {
                Picasso.with(context).load(emoticon.getUrl()).into(image);
            } else {
                image.setImageDrawable(null);
            }
            price.setText(String.valueOf(emoticon.getPrice()));
            return convertView;
        }
    }
}
