package com.zalsatix.eventbrowser.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsatix.eventbrowser.R;

/**
 * A reduced chat view: a message list with sending disabled, and no room switching, loading wheel
 * or online-users dialog.
 */
public class FloatingChatFragment extends BaseChatFragment {
    private ListView messageView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        messageView = (ListView) view.findViewById(R.id.chat_view);

        // chatAdapter comes from BaseChatFragment, which super.onCreateView sets up.
        messageView.setAdapter(chatAdapter);
        enableSend(getContext(),false);

        return view;
    }

    @Override
    int getLayoutRes() {
        return R.layout.chat_fragment_floating;
    }

    @Override
    int getChatMessageLayout() {
        return R.layout.chat_message_floating;
    }

    /**
     * Subscribes again on every resume after the first (BaseChatFragment unsubscribes in onPause
     * and subscribes only when the service connects).
     */
    @Override
    void childInitializeChat() {
        if (pubnubClient != null && _id != null) {
            pubnubClient.subscribe(_id, this);
        }
    }

    @Override
    void switchRooms(String target) {
        // no room switching here
    }

    @Override
    void updateAdapterUi(boolean updateList) {
        if (updateList) {
            // Scrolls to the newest message, which is the last adapter item.
            messageView.setSelection(chatAdapter.getCount() - 1);
        }
    }

    @Override
    void showLoadingWheel(boolean b) {
        // no loading wheel here
    }

    @Override
    void displayOnlineUsersDialog() {
        // users online picker does not exist in floating chat
    }

    @Override
    void finishedLoadingRooms() {
        // nothing to do here
    }

}
