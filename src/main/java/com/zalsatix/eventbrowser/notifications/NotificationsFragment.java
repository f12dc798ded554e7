package com.zalsatix.eventbrowser.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.recycler.OnRecyclerItemClickListener;
import com.zalsatix.recycler.RecyclerSwipeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the notification history. A swipe to the left clears a row; a tap opens the item that the
 * notification points to.
 */
public class NotificationsFragment extends Fragment implements OnRecyclerItemClickListener<NotificationHistoryItem> {

    private static final String TAG = "NotificationsFragment";

    private final List<NotificationHistoryItem> items = new ArrayList<>();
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

        RecyclerSwipeHelper swipeHelper = new RecyclerSwipeHelper(0, ItemTouchHelper.LEFT, getActivity()) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                items.get(position).setCleared(true);
                adapter.notifyItemChanged(position);
            }
        };
        swipeHelper.setLeftColorCode(ContextCompat.getColor(getActivity(), android.R.color.holo_red_light));
        new ItemTouchHelper(swipeHelper).attachToRecyclerView(recyclerView);

        return view;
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
        item.setCleared(true);
        adapter.notifyDataSetChanged();

        if (item.getType() == null || item.getValue() == null || !(getActivity() instanceof IliActivity)) {
            return;
        }
        String type = "menu".equals(item.getType()) ? "page" : item.getType();
        Tree cache = IliApplication.getInstance().getCacheTree();
        Node node = cache == null ? null : cache.getNode(item.getValue(), type);
        if (node == null) {
            return;
        }
        Intent intent = ((IliActivity) getActivity()).getLinkedIntent(node, item.getType());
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
