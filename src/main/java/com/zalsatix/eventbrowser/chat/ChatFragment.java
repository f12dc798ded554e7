/*
 * Builds the chat screen on top of BaseChatFragment's view, adapter and model. onCreateView finds
 * the views, attaches the shared chatAdapter and wires the gift, online-users and room-name
 * controls. After that, the base class's hooks (switchRooms, updateAdapterUi, showLoadingWheel,
 * displayOnlineUsersDialog, finishedLoadingRooms) refresh those views. The current room lives in
 * chatAdapter, so switching rooms sets the adapter's room name, relabels the header and refreshes
 * the list. Work that may come from PubNub's threads is posted through safeRunOnUI, and methods
 * that touch views return early while those views are still null.
 */
package com.zalsatix.eventbrowser.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsatix.eventbrowser.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The full chat screen: the message list of the current room, the send box, a gift button (when
 * the host can open the gift panel) and, when the chat allows private messages, a list of the
 * users online to open a direct conversation with.
 */
public class ChatFragment extends BaseChatFragment {

    private static final String TAG = "ChatFragment";

    /**
     * These views are found in onCreateView and stay null until then, which is why showRoomName
     * and updateAdapterUi check them first.
     */
    private ListView messageView;
    private View loadingWheel;
    private TextView roomNameView;
    private TextView occupancyView;
    private ImageView onlineUsersButton;
    private ImageView giftButton;

    /**
     * Implemented by the fragment (or activity) that can show the gift panel over the chat.
     */
    public interface GiftOpener {
        void showGiftFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        messageView = (ListView) view.findViewById(R.id.chat_view);
        loadingWheel = view.findViewById(R.id.chat_loading);
        roomNameView = (TextView) view.findViewById(R.id.chat_room_name);
        occupancyView = (TextView) view.findViewById(R.id.chat_occupancy);
        onlineUsersButton = (ImageView) view.findViewById(R.id.chat_online_users);
        giftButton = (ImageView) view.findViewById(R.id.chat_gift);

        messageView.setAdapter(chatAdapter);
        enableSend(getContext(), false);

        // The opener is looked up once per view, so the gift button's visibility is fixed for the
        // life of this view, and the click listener keeps that same opener.
        final GiftOpener giftOpener = findGiftOpener();
        if (giftOpener != null) {
            giftButton.setVisibility(View.VISIBLE);
            giftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    giftOpener.showGiftFragment();
                }
            });
        } else {
            giftButton.setVisibility(View.GONE);
        }

        if (chatModel.getIsPrivateChatAvailable()) {
            onlineUsersButton.setVisibility(View.VISIBLE);
            onlineUsersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap does nothing until the service client is bound; the wheel shown here
                    // is hidden again in finishedLoadingRooms.
                    if (pubnubClient != null) {
                        showLoadingWheel(true);
                        fetchOnlineUsers(true);
                    }
                }
            });
        } else {
            onlineUsersButton.setVisibility(View.GONE);
        }
        roomNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the header only acts in a direct conversation, where it returns to the
                // main room; on the main room it is ignored.
                if (!chatAdapter.onMainChat()) {
                    switchRooms(null);
                }
            }
        });
        showRoomName();
        return view;
    }

    /**
     * The gift panel opener: the parent fragment (a live stream) or else the activity.
     */
    private GiftOpener findGiftOpener() {
        // The parent fragment wins over the activity, so a chat nested in a live stream page uses
        // that page's gift panel even if the activity also implements GiftOpener.
        Fragment parent = getParentFragment();
        if (parent instanceof GiftOpener) {
            return (GiftOpener) parent;
        }
        if (getActivity() instanceof GiftOpener) {
            return (GiftOpener) getActivity();
        }
        return null;
    }

    @Override
    int getLayoutRes() {
        return R.layout.chat_fragment;
    }

    @Override
    int getChatMessageLayout() {
        return R.layout.chat_message;
    }

    /**
     * BaseChatFragment unsubscribes in onPause but subscribes only when the service connects, so
     * the channel is subscribed again here on every resume after the first.
     */
    @Override
    void childInitializeChat() {
        // Before the service binds, pubnubClient is null, and without a channel id there is
        // nothing to subscribe to, so both are checked.
        if (pubnubClient != null && _id != null) {
            pubnubClient.subscribe(_id, this);
        }
    }

    /**
     * Shows the room: null or the main room name for the public chat, otherwise the direct
     * conversation with that nickname.
     */
    @Override
    void switchRooms(String newRoomName) {
        // The adapter holds the room, so it is set first; showRoomName and updateAdapter then read
        // the new room from it.
        chatAdapter.setRoomName(newRoomName);
        showRoomName();
        updateAdapter(true);
    }

    private void showRoomName() {
        if (roomNameView == null) {
            return;
        }
        if (chatAdapter.onMainChat()) {
            roomNameView.setText(R.string.chat_main_room);
        } else {
            String room = chatAdapter.getRoomName();
            // Moderator conversations are labelled with only the nickname, for example "moderator
            // - helpdesk " is shown as "helpdesk".
            if (room.startsWith("moderator - ")) {
                room = room.substring("moderator - ".length()).trim();
            }
            roomNameView.setText(room);
        }
    }

    @Override
    void updateAdapterUi(boolean scrollToBottom) {
        if (messageView == null) {
            return;
        }
        if (scrollToBottom) {
            // Jumps the list to its last row.
            messageView.setSelection(chatAdapter.getCount() - 1);
        }
        // A null setting counts as showing the count, so only an explicit false hides it; while no
        // occupancy is known the count is hidden as well.
        Boolean showCount = chatModel.getShowChattersCount();
        if (occupancy != null && (showCount == null || showCount)) {
            occupancyView.setText(String.valueOf(occupancy));
            occupancyView.setVisibility(View.VISIBLE);
        } else {
            occupancyView.setVisibility(View.GONE);
        }
    }

    @Override
    void showLoadingWheel(final boolean showWheel) {
        // The view check sits inside the Runnable because the fragment's view may be gone by the
        // time the UI thread runs it.
        safeRunOnUI(new Runnable() {
            @Override
            public void run() {
                if (loadingWheel != null) {
                    loadingWheel.setVisibility(showWheel ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * A dialog listing the main room and the users online (except this user); picking one
     * switches to that room.
     */
    @Override
    void displayOnlineUsersDialog() {
        safeRunOnUI(new Runnable() {
            @Override
            public void run() {
                // The Runnable can run after the fragment is detached; with no activity there is
                // nothing to build the dialog on.
                if (getActivity() == null) {
                    return;
                }
                HashSet<String> users = chatAdapter.getOnlineUsersSet();
                final List<String> rooms = new ArrayList<>();
                if (users != null) {
                    for (String user : users) {
                        // Null, empty and this user's own nickname are left out, so the user
                        // cannot open a conversation with themselves.
                        if (user != null && !user.isEmpty() && !user.equals(nickname)) {
                            rooms.add(user);
                        }
                    }
                }
                // The sorted list is captured by the click listener, so later changes to the
                // online set cannot shift which row maps to which user.
                Collections.sort(rooms);
                final List<String> labels = new ArrayList<>();
                labels.add(getString(R.string.chat_main_room));
                labels.addAll(rooms);
                new AlertDialog.Builder(getActivity(), R.style.AppSpecializedDialogs)
                        .setTitle(R.string.chat_online_users)
                        .setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Row 0 is the main room, so row n maps to rooms[n - 1]: with
                                // users "b", "a" and this user online, the labels are main, "a",
                                // "b", and a tap on row 2 opens "b".
                                switchRooms(which == 0 ? null : rooms.get(which - 1));
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    void finishedLoadingRooms() {
        // Hides the wheel shown by the online-users button and refreshes the list without
        // scrolling it.
        showLoadingWheel(false);
        updateAdapter(false);
    }
}
