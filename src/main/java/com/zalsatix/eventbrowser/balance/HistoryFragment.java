/*
 * Shows the user's purchase history as a list fetched from the server on demand. onCreateView
 * builds the RecyclerView with an OrderHistoryAdapter that starts empty. updateList shows a
 * fetching message and requests the orders. On success it replaces the adapter's array and shows
 * the empty-history text when no orders came back. Each row shows the order's coins formatted for
 * the default locale, the name of the main purchasable currency from BalanceConfig, and the order
 * date converted from the server's timestamp text.
 */
package com.zalsatix.eventbrowser.balance;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.balance.OrderData;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HistoryFragment extends IliFragment{
    private static final String TAG = HistoryFragment.class.getCanonicalName();

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private OrderHistoryAdapter mAdapter;
    private TextView mTextView;
    private LinearLayout mRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstacneState) {

        mRoot = (LinearLayout) inflater.inflate(R.layout.balance_history_fragment, container,
                false);
        mRecyclerView = (RecyclerView) mRoot.findViewById(R.id.history_recycler_view);
        mTextView = (TextView) mRoot.findViewById(R.id.history_message);
        mAdapter = new OrderHistoryAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The IliFragment end hook runs after the adapter and the layout manager are attached.
        super.onCreateViewEnd(inflater, mRoot, savedInstacneState);
        return mRoot;
    }

    /**
     * Needs mRoot to exist, because the first snackbar uses it before the request is sent. No
     * loading state is kept, so each call starts a new request.
     */
    public void updateList() {
        showSnackBarMessage(getResources().getString(R.string.fetchingHistory));
        // Getting orders from server
        IliApplication.getInstance().getIliRequester().getPurchaseHistory(new NetworkResponseHandler<OrderData[]>() {

            @Override
            public void onRequestAddedToQueue(int position) {
            }

            @Override
            public void onSuccess(OrderData[] orders) {
                // mAdapter is null only before onCreateView, so a response that arrives then is
                // dropped.
                if (mAdapter != null) {
                    mAdapter.updateList(orders);
                    // The message text is shown for an empty array and hidden otherwise, so it
                    // reflects only the latest response.
                    if (orders.length == 0) {
                        mTextView.setVisibility(View.VISIBLE);
                    } else {
                        mTextView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
                // A failure that arrives once the fragment has left its activity is not shown.
                if (isAdded()) {
                    showSnackBarMessage(HistoryFragment.this.getString(R.string.errorConnectingToServer));
                }
            }

            // Runs the handler's own onServerFailed first, then logs the server's message.
            @Override
            public void onServerFailed(GeneralResponse.Error err) {
                super.onServerFailed(err);
                String error = err.getMessage();
                Log.e("Purchase History", "purchase history failed from server: " + error);
            }
        });
    }

    private void showSnackBarMessage(String message) {
        if(message != null && !message.isEmpty()) {
            Snackbar.make(mRoot, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    public class OrderHistoryAdapter extends RecyclerView.Adapter<OrderHistoryAdapter.ViewHolder> {

        /**
         * Starts as an empty array, so getItemCount returns 0 before any response arrives.
         */
        private OrderData[] orderData = new OrderData[0];
        /**
         * Both formats use the default locale, read when the adapter is created.
         */
        private NumberFormat numberFormat = NumberFormat.getInstance();
        private DateFormat dateFormat = DateFormat.getInstance();

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView mIconView;
            private TextView mTitleView;
            private TextView mDateView;
            private TextView mPriceView;

            private ViewHolder(View view) {
                super(view);
                mIconView = (ImageView) view.findViewById(R.id.image);
                mTitleView = (TextView) view.findViewById(R.id.title);
                mDateView = (TextView) view.findViewById(R.id.datePurchased);
                mPriceView = (TextView) view.findViewById(R.id.price);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.purchase_history_data_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Coins are formatted with grouping, so 1234 shows as 1,234 in a US locale.
            holder.mPriceView.setText(numberFormat.format(orderData[position].getCoins()));
            // Every row gets the same title, the main purchasable currency's name, read from
            // BalanceConfig on each bind.
            BalanceConfig config = IliApplication.getInstance().getBalanceConfig();
            holder.mTitleView.setText(config.getMainPurchasableCurrency().getName());
            String dateText = orderData[position].getDate();



            try {
                // The pattern depends on the string. "…T10:15:30" matches the base pattern, while
                // "…T10:15:30.123456" needs the fractional part appended. It is parsed in the
                // US locale and shown in the default date format.
                String format = "yyyy-MM-dd'T'HH:mm:ss";
                // Example: with the dot at index 19, the substring ends at index 23 and keeps
                // ".123" from ".123456". A shorter fraction such as ".5" ends at the string's
                // length instead.
                if(dateText.indexOf('.') != -1) {
                    format += ".SSS";
                    // S counts milliseconds, so only the first three fraction digits are parsed.
                    dateText = dateText.substring(0, Math.min(dateText.length(), dateText.indexOf('.') + 4));
                }
                // A new parser is built on each bind, because the pattern can differ from row to
                // row.
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
                Date date = parser.parse(dateText);
                holder.mDateView.setText(dateFormat.format(date));
            } catch(ParseException ex) {
                // A date that fails to parse is logged and shown empty (not a recycled row's
                // date), and the rest of the row is still filled in.
                Log.e("PurchaseHistory", "formating date", ex);
                holder.mDateView.setText("");
            }
        }

        @Override
        public int getItemCount() {
            return orderData.length;
        }

        /**
         * Replaces the array reference rather than copying it, then redraws every row.
         */
        private void updateList(OrderData[] orderData) {
            this.orderData = orderData;
            notifyDataSetChanged();
        }
    }


}
