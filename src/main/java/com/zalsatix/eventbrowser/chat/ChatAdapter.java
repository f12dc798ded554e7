package com.zalsatix.eventbrowser.chat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalsatix.model.Chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * List adapter of a chat's messages. It keeps every received message in date order and shows the
 * ones visible in the current room: the main room shows the public messages, a room named after
 * another user shows the direct conversation with that user. Control messages change the list
 * instead of being shown. Messages may be added from any thread; the shown list is rebuilt in
 * notifyDataSetChanged, which runs on the UI thread.
 */
public class ChatAdapter extends BaseAdapter {

    private static final String TAG = "ChatAdapter";
    /**
     * Room name of the main (public) chat. With this filter ChatMessage.visibleTo shows only the
     * public messages.
     */
    public static final String MAIN_ROOM = "";

    private final Context context;
    private final int messageLayoutRes;
    private final BaseChatFragment chatFragment;
    private final Chat chatModel;
    private final List<ChatMessage> messages = new ArrayList<>();
    private List<ChatMessage> shownMessages = new ArrayList<>();
    private final Set<String> animatedMessages = new HashSet<>();
    private HashSet<String> onlineUsers = new HashSet<>();
    private String nickname;
    private String roomName = MAIN_ROOM;
    private Bitmap userPlaceHolder;

    public ChatAdapter(Context context, int messageLayoutRes, BaseChatFragment chatFragment,
                       String nickname, Chat chatModel) {
        this.context = context;
        this.messageLayoutRes = messageLayoutRes;
        this.chatFragment = chatFragment;
        this.nickname = nickname;
        this.chatModel = chatModel;
        this.userPlaceHolder = BitmapFactory.decodeResource(context.getResources(),
                android.R.drawable.sym_def_app_icon);
    }

    /**
     * Adds a message in date order, skipping one already held (same id). A clear message empties
     * the chat, a control message removes the message it names and a history control message
     * removes its user's messages up to its date.
     */
    public void addMessage(ChatMessage message) {
        synchronized (messages) {
            if (message.isClearHistory()) {
                messages.clear();
                return;
            }
            if (message.isControl()) {
                if (message.shouldRemoveControlled()) {
                    removeById(message.getControlId());
                }
                return;
            }
            if (message.isHistoryControl()) {
                if (message.shouldRemoveControlledHistory()) {
                    deleteMessagesByUser(message.getHistoryControlId(), message.getDate());
                }
                return;
            }
            if (messages.contains(message)) {
                return;
            }
            int index = messages.size();
            while (index > 0 && messages.get(index - 1).getDate() > message.getDate()) {
                index--;
            }
            messages.add(index, message);
        }
    }

    private void removeById(String id) {
        if (id == null) {
            return;
        }
        Iterator<ChatMessage> iterator = messages.iterator();
        while (iterator.hasNext()) {
            if (id.equals(iterator.next().getId())) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes the messages the user sent up to the given date (epoch ms).
     */
    public void deleteMessagesByUser(String nickname, double untilDate) {
        if (nickname == null) {
            return;
        }
        synchronized (messages) {
            Iterator<ChatMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                ChatMessage message = iterator.next();
                if (nickname.equalsIgnoreCase(message.getSender()) && message.getDate() <= untilDate) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The current room: MAIN_ROOM or the nickname of the other side of a direct conversation.
     */
    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName == null ? MAIN_ROOM : roomName;
    }

    public boolean onMainChat() {
        return MAIN_ROOM.equals(roomName);
    }

    /**
     * Applies a presence event: a join or state change marks the user online, a leave or timeout
     * offline.
     */
    public void userPresence(String nickname, String action) {
        if (nickname == null || action == null) {
            return;
        }
        synchronized (this) {
            HashSet<String> users = new HashSet<>(onlineUsers);
            if ("leave".equals(action) || "timeout".equals(action)) {
                users.remove(nickname);
            } else if ("join".equals(action) || "state-change".equals(action)) {
                users.add(nickname);
            }
            onlineUsers = users;
        }
    }

    public synchronized void setOnlineUsers(HashSet<String> onlineUsers) {
        this.onlineUsers = onlineUsers == null ? new HashSet<String>() : new HashSet<>(onlineUsers);
    }

    public synchronized HashSet<String> getOnlineUsersSet() {
        return onlineUsers;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Marks the message as failed, so its row shows a warning sign.
     */
    public void toggleWarningTriangle(ChatMessage message) {
        synchronized (messages) {
            for (ChatMessage held : messages) {
                if (held.equals(message)) {
                    held.signalError();
                }
            }
        }
        message.signalError();
    }

    @Override
    public void notifyDataSetChanged() {
        List<ChatMessage> visible = new ArrayList<>();
        synchronized (messages) {
            for (ChatMessage message : messages) {
                if (message.visibleTo(nickname, onMainChat() ? MAIN_ROOM : roomName)) {
                    visible.add(message);
                }
            }
        }
        shownMessages = visible;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownMessages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return shownMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage.MessageWrapper wrapper;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(messageLayoutRes, parent, false);
            wrapper = new ChatMessage.MessageWrapper(convertView);
        } else {
            wrapper = (ChatMessage.MessageWrapper) convertView.getTag();
        }

        final ChatMessage message = getItem(position);
        message.fillWrapper(wrapper, userPlaceHolder, context);
        // Shown in its room, so it counts as read.
        message.markViewed();

        if (wrapper.presence != null) {
            wrapper.presence.setVisibility(onlineUsers.contains(message.getSender()) ? View.VISIBLE : View.INVISIBLE);
        }
        if (message.getError()) {
            wrapper.payload.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.stat_notify_error, 0, 0, 0);
        } else {
            wrapper.payload.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        if (message.getEmoticon() != null) {
            int count = message.getEmoticonNumber();
            if (animatedMessages.add(message.getId())) {
                wrapper.animateEmoticon(context);
                ValueAnimator animator = wrapper.animateIncreasingNumber(count);
                if (animator != null) {
                    animator.start();
                    wrapper.linkNumberAnimationTo(animator, count);
                }
            } else if (count > 1 && wrapper.emoticonCount != null) {
                wrapper.emoticonCount.setText("X" + count);
            }
        }

        // Tapping a sender opens the direct conversation with them, when private chat is on.
        final String sender = message.getSender();
        if (chatModel != null && chatModel.getIsPrivateChatAvailable() && sender != null
                && !sender.equals(nickname)) {
            wrapper.sender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatFragment.switchRooms(sender);
                }
            });
        } else {
            wrapper.sender.setOnClickListener(null);
        }
        // A long press on a sender tells since when they are online (their presence state).
        wrapper.sender.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatFragment.getStateLogin(sender);
                return true;
            }
        });
        return convertView;
    }
}
