/*
 * Shows the notification history in a list and lets the user clear or open each entry. The history
 * is fetched once each time the view is created and is copied into the items list, which the
 * adapter is built over; setNotifications and both callbacks change entries in that list and then
 * notify the adapter. A left swipe or a first tap marks an entry cleared locally at once and then
 * sends the clear to the server, whose answer is not waited for. A tap also looks the target up in
 * the cached tree and starts the intent the activity builds for it.
 */
package com.zalsatix.eventbrowser.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.recycler.OnRecyclerItemClickListener;
import com.zalsatix.recycler.RecyclerSwipeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the notification history. A swipe to the left clears a row; a tap opens the item that the
 * notification points to.
 */
public class NotificationsFragment extends Fragment implements OnRecyclerItemClickListener<NotificationHistoryItem> {

    /**
     * Log tag for the failures of the two server calls.
     */
    private static final String TAG = "NotificationsFragment";

    /**
     * Filled in place by setNotifications instead of being replaced, so it stays the list the
     * adapter was given.
     */
    private final List<NotificationHistoryItem> items = new ArrayList<>();
    /**
     * Null until onCreateView runs, which is why setNotifications checks it.
     */
    private NotificationsAdapter adapter;

    public NotificationsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView_notifications);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new NotificationsAdapter(items, this, getActivity());
        recyclerView.setAdapter(adapter);

        // No drag directions (0) and only left swipes are handled.
        RecyclerSwipeHelper swipeHelper = new RecyclerSwipeHelper(0, ItemTouchHelper.LEFT, getActivity()) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();
                // NO_POSITION comes back for a holder whose row is being removed or rebound, so
                // there is no item to clear.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The row stays in the list; it is only marked cleared and redrawn, and then the
                // server is told.
                NotificationHistoryItem item = items.get(position);
                item.setCleared(true);
                adapter.notifyItemChanged(position);
                clearOnServer(item);
            }
        };
        swipeHelper.setLeftColorCode(ContextCompat.getColor(getActivity(), android.R.color.holo_red_light));
        new ItemTouchHelper(swipeHelper).attachToRecyclerView(recyclerView);

        // Runs on every view creation, so returning to the fragment reloads the history.
        loadHistory();
        return view;
    }

    /**
     * Fetches the notification history and shows it; on a failure the list stays as it is.
     */
    private void loadHistory() {
        IliApplication.getInstance().getIliRequester().getNotificationHistory(
                new NetworkResponseHandler<List<NotificationHistoryItem>>() {
                    @Override
                    public void onSuccess(List<NotificationHistoryItem> result) {
                        setNotifications(result);
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                        Log.w(TAG, "Could not load the notification history");
                    }

                    @Override
                    public void onRequestAddedToQueue(int requestId) {
                    }
                });
    }

    /**
     * Marks the notification cleared on the server too; a failure is only logged.
     */
    private void clearOnServer(NotificationHistoryItem item) {
        // An entry without a history id can only be cleared locally.
        if (item.get_id() == null) {
            return;
        }
        IliApplication.getInstance().getIliRequester().clearNotification(item.get_id(),
                new NetworkResponseHandler<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject result) {
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                        Log.w(TAG, "Could not clear the notification on the server");
                    }

                    @Override
                    public void onRequestAddedToQueue(int requestId) {
                    }
                });
    }

    /**
     * Replaces the shown history with the given items.
     */
    public void setNotifications(List<NotificationHistoryItem> notifications) {
        items.clear();
        if (notifications != null) {
            items.addAll(notifications);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the item read and opens the node that it points to, when the cached tree holds it.
     */
    @Override
    public void onItemClick(NotificationHistoryItem item) {
        // Only the first tap sends a clear; taps on an already cleared entry make no server call.
        if (!item.isCleared()) {
            item.setCleared(true);
            clearOnServer(item);
        }
        adapter.notifyDataSetChanged();

        // getLinkedIntent belongs to IliActivity, so nothing can be opened from any other host.
        if (item.getType() == null || item.getValue() == null || !(getActivity() instanceof IliActivity)) {
            return;
        }
        // The tree stores menus as "page" nodes, while getLinkedIntent still gets the server type:
        // a "menu" item with value "42" is looked up as ("42", "page") and linked as "menu".
        String type = "menu".equals(item.getType()) ? "page" : item.getType();
        Tree cache = IliApplication.getInstance().getCacheTree();
        Node node = cache == null ? null : cache.getNode(item.getValue(), type);
        if (node == null) {
            return;
        }
        Intent intent = ((IliActivity) getActivity()).getLinkedIntent(node, item.getType());
        // An intent without a component has no screen to open, so nothing is started.
        if (intent.getComponent() != null) {
            startActivity(intent);
        }
    }

    /**
     * Back is not handled here: returns false so the activity handles it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
