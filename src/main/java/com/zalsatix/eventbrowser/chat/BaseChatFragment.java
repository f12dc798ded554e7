/*
 * Runs the shared part of a chat screen on top of a bound PubnubService. It binds to the service
 * on attach and, once connected, subscribes to the chat's channel and asks the server whether this
 * user is banned. History, live messages and presence arrive through the listener callbacks and
 * feed one ChatAdapter, while outgoing text, emoticons and likes are published with their ids kept
 * so their echoes are not shown twice. The chat model comes from the fragment arguments in
 * onCreate and its channel becomes _id on each resume. Subclasses supply the layouts and the list
 * refresh.
 */
package com.zalsatix.eventbrowser.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.pubnub.api.builder.PubNubErrorBuilder;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.chat.pubnub.IliPubNubListener;
import com.zalsatix.eventbrowser.chat.pubnub.PubnubClient;
import com.zalsatix.eventbrowser.chat.pubnub.PubnubService;
import com.zalsatix.model.Chat;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.model.jsonobjects.BannedUserFromMessage;
import com.zalsatix.model.jsonobjects.BannedUserInfo;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.utils.IliAlertDialogUtils;
import com.zalsatix.utils.IliHelperMethods;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base chat ui
 * Contains basic functionality for chat operations
 *
 */
public abstract class BaseChatFragment extends IliFragment implements IliPubNubListener {

    private static final String TAG = "BaseChatFragment";
    /**
     * Ban types carried in live control messages; checkIfBanned switches on the same literals.
     */
    public static final String REVOKED = "revoked";
    public static final String REVOKED_24 = "revoked24";
    public static final String REVOKE_STREAM = "revokestream";

    /**
     * While true, send clicks and text changes do nothing; set by handleBannedUi,
     * showStreamBanDialog and checkIfBanned.
     */
    protected boolean isBanned;
    /**
     * INTERNAL CHAT DATA
     */
    protected String _id;
    /**
     * Created in onCreateView; holds the messages and the online users shown on screen.
     */
    protected ChatAdapter chatAdapter;
    protected String nickname;
    /**
     * Stays null until updateAdapter copies the adapter's set, and sendVideoLike returns early
     * while it is null.
     */
    protected HashSet<String> onlineUsers = null;
    /**
     * Non-null while a nickname update request is queued; it blocks a second nickname dialog and
     * repeated confirms.
     */
    protected Integer updateFieldRequestId = null;
    protected Integer occupancy = null;
    /**
     * Read from the node in onCreate; its channel becomes _id.
     */
    protected Chat chatModel;

    /**
     * UI CHAT DATA
     */

    protected FrameLayout base_container;
    /**
     * UI CHAT STUFF
     */
    public EditText messageText;
    public ImageView messageSend;
    PubnubClient pubnubClient;
    /**
     * Ids of messages this client published, so the channel's echo of each is dropped once instead
     * of shown twice.
     */
    protected HashSet<String> ownMessages;

    /**
     * Works in two passes: every element is parsed and added first, then clear-history controls
     * delete per user, so a clear also removes messages added earlier in this same batch.
     */
    @Override
    public void onPubNubHistoryFetched(List<JsonElement> messageList) {
        Gson gson = IliApplication.gson();
        // Keeps the latest clear date per historyControlId, e.g. clears for "a" at 10 and then 20
        // leave 20, so deletion runs once with the widest range.
        Map<String, Double> clearHistoryMesssages = new HashMap<>();
        for (JsonElement jsonMessage : messageList) {
            try {
                JSONObject jobj = new JSONObject(jsonMessage.toString());
                //control message handling part
                BannedUserFromMessage bannedUserFromMessage = gson.fromJson(jsonMessage, BannedUserFromMessage.class);
                if (bannedUserFromMessage != null && bannedUserFromMessage.getData() != null) {
                    if (Boolean.parseBoolean(bannedUserFromMessage.getData().getHistoryRemove())) {
                        // multiple clear history could happen
                        Double val = clearHistoryMesssages.get(bannedUserFromMessage.getData().getHistoryControlId());
                        if (val != null) {
                            if (bannedUserFromMessage.getData().getDate() > val) {
                                clearHistoryMesssages.put(bannedUserFromMessage.getData().getHistoryControlId(), bannedUserFromMessage.getData().getDate());
                            }
                        } else {
                            clearHistoryMesssages.put(bannedUserFromMessage.getData().getHistoryControlId(), bannedUserFromMessage.getData().getDate());
                        }
                    }
                }
                //message handling part
                ChatMessage message = ChatMessage.makeMessageFromJson(jobj);
                // History counts as already read; only public messages are added, so private
                // messages from history are not shown.
                message.markViewed();
                if (message.isPublic()) {
                    chatAdapter.addMessage(message);
                }
            } catch (Exception e) {
                // A malformed element is logged and skipped, and the loop goes on with the rest.
                Log.d(this.getClass().getSimpleName(), "ILLEGAL MESSAGE", e);
            }
        }
        for (String id : clearHistoryMesssages.keySet()) {
            chatAdapter.deleteMessagesByUser(id, clearHistoryMesssages.get(id));
        }
        updateAdapter(true);
    }

    @Override
    public void onPubNubError(int statuCode, String statusMessage) {
        // Only a forbidden status gives user feedback; other errors are ignored here.
        if (statuCode == PubNubErrorBuilder.PNERR_FORBIDDEN) {
            showErrorMessage(R.string.bannedMessage);
        }
    }

    @Override
    public void onPubNubMessageReceived(JsonElement jsonMessage) {
        // The decoded client uuid is compared with control targets and with message senders and
        // receivers.
        String ownId = IliHelperMethods.base64Decode(pubnubClient.getUuid());
        Gson gson = IliApplication.gson();

        try {
            JSONObject jobj = new JSONObject(jsonMessage.toString());

            try {
                // Ban handling has its own try, so a failure there still lets the message itself
                // be handled below.
                BannedUserFromMessage bannedUserFromMessage = gson.fromJson(jsonMessage, BannedUserFromMessage.class);
                if (bannedUserFromMessage != null) {
                    String type = bannedUserFromMessage.getData().getBanMessage();
                    // History removal applies to whichever user the control names, not only to
                    // this one.
                    if (Boolean.parseBoolean(bannedUserFromMessage.getData().getHistoryRemove())) {
                        chatAdapter.deleteMessagesByUser(bannedUserFromMessage.getData().getHistoryControlId(), bannedUserFromMessage.getData().getDate());
                    }

                    // UI changes only when the control targets this user; the id match ignores
                    // case.
                    if (ownId.equalsIgnoreCase(bannedUserFromMessage.getData().getHistoryControlId()) && type != null) {

                        // Both revoke types disable sending and show the ban dialog; a stream
                        // revoke instead shows a dialog that leaves the screen.
                        if (REVOKED_24.equals(type)) {
                            safeRunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    handleBannedUi(false);
                                }
                            });
                        } else if (REVOKED.equals(type)) {
                            safeRunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    handleBannedUi(false);
                                }
                            });
                        } else if (REVOKE_STREAM.equals(type)) {
                            safeRunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    showStreamBanDialog();
                                }
                            });
                        } else if ("granted".equals(type)) {
                            safeRunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    handleBannedUi(true);
                                }
                            });
                            // A grant returns so it is never added to the chat; the other control
                            // types go on to message handling.
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unhandled exception while handling ban message", e);
            }

            try {
                ChatMessage message = ChatMessage.makeMessageFromJson(jobj);
                // clear history control messages skip the ownership and visibility checks
                if (!message.isControl() || !message.isHistoryControl() || !message.isClearHistory()) {
                    // The echo of an own published message is removed from ownMessages and
                    // dropped, since sendMessage already added it locally.
                    if (ownId.equals(message.getSender()) && ownMessages != null && ownMessages.contains(message.getId())) {
                        ownMessages.remove(message.getId());
                        return;//dont double add msg
                    } else if (!message.isPublic() && !message.getReceiver().equals(ownId)) {
                        return;//dont add msg not supposed to be seen
                    } else {
                        // A private message from the room now shown counts as read; one from any
                        // other sender plays the notification sound.
                        if (!message.isPublic() && chatAdapter.getRoomName().equals(message.getSender())) {
                            message.markViewed();
                        } else if (!message.isPublic() && !chatAdapter.getRoomName().equals(message.getSender())) {
                            makeNotificationSound();
                        }
                    }
                }
                chatAdapter.addMessage(message);
                updateAdapter(true);
            } catch (Exception e) {
                Log.e(TAG, "Unhandled exception while handling regular message", e);
            }

        } catch (JSONException e) {
            // Reached only when the whole element is not a JSON object; nothing is added then.
            e.printStackTrace();
        }
    }

    @Override
    public void onPubNubConnectedAndSubscribed() {
        // Runs once subscribed: load online users without a dialog, load history, then publish
        // this user's login time.
        fetchOnlineUsers(false);
        fetchHistory();
        setCurentUserStateInformation();
    }

    @Override
    public void onPubNubPresence(int occupancy, String nickname, String action) {
        // Presence updates the adapter and occupancy and refreshes without scrolling.
        chatAdapter.userPresence(nickname, action);
        setOccupancy(occupancy);
        updateAdapter(false);
    }

    // ---------------------------------------------------------
    // ------------ FRAGMENT AND ACTIVITY LIFE CYCLE------------
    // ---------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host layout wraps the subclass layout, which is inflated into base_container and
        // must contain the send button and text field.
        View view = inflater.inflate(R.layout.base_chat_fragment, container, false);
        base_container = (FrameLayout) view.findViewById(R.id.base_chat_fragment_layout);
        // A user who never logged in has no profile yet, hence no nickname.
        Profile profile = IliApplication.getInstance().getCacheTree().getProfile();
        nickname = profile == null ? null : profile.getNickname();
        int layout = getLayoutRes();
        base_container.addView(inflater.inflate(layout, container, false));

        messageSend = (ImageView) base_container.findViewById(R.id.chat_send);
        messageText = (EditText) base_container.findViewById(R.id.message_text);


        int messageRes = getChatMessageLayout();
        // The subclass row layout, this fragment, the nickname and the chat model go into a fresh
        // adapter each time the view is built.
        chatAdapter = new ChatAdapter(getActivity(), messageRes, this, nickname, chatModel);

        // Recreated with each view, so echoes from sends made before the view was rebuilt are no
        // longer recognized.
        ownMessages = new HashSet<>();
        // When an earlier view already loaded occupancy and online users, they are carried into
        // the new adapter.
        if (occupancy != null && onlineUsers != null) {
            chatAdapter.setOnlineUsers(onlineUsers);
            chatAdapter.notifyDataSetChanged();
        }

        initializeListeners();
        return view;
    }

    private void initializeListeners() {
        messageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isBanned) {
                    String message = messageText.getText().toString().trim();
                    // On the main chat the receiver is null, making a public message; otherwise
                    // the current room name is the receiver.
                    String liveRoom = chatAdapter.onMainChat() ? null : chatAdapter.getRoomName();
                    sendMessage(liveRoom, message);
                }
            }
        });
        messageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // While banned, typing never re-enables sending; empty text disables the button,
                // any other text enables it.
                if (!isBanned) {

                    if (s.toString().isEmpty()) enableSend(getContext(), false);
                    else enableSend(getContext(), true);
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle extras) {
        super.onCreate(extras);

        // The arguments must hold a Serializable "node" whose model is a Chat, or the cast or the
        // null access throws.
        node = (Node) getArguments().getSerializable("node");
        chatModel = (Chat) node.getModel();
        super.onCreateEnd(extras);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Intent intent = new Intent(getActivity(), PubnubService.class);
        // Binding here pairs with the unbind in onDetach; the connection callback does the
        // subscribe.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
        initializeChat();
        super.onResumeEnd();
    }

    @Override
    public void onPause() {
        super.onPause();
        messageText.clearFocus();
        if (pubnubClient != null) {
            // Leaving the screen unsubscribes this listener; pubnubClient is still null if the
            // service never connected.
            pubnubClient.unsubscribe(_id, this);
        }
        super.onPauseEnd();
    }

    private void initializeChat() {
        // _id is refreshed from the chat model before the subclass initializes.
        _id = chatModel.getChannel();
        childInitializeChat();
    }

    abstract void childInitializeChat();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is used directly as the client; the order is nickname and user state,
            // then subscribe, then the server ban check.
            pubnubClient = (PubnubClient) iBinder;

            testAndSetNickname();
            pubnubClient.subscribe(_id, BaseChatFragment.this);
            checkIfBanned();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected: Disconnected pubnub service");
        }
    };


    //*************************************CHAT SPECIFIC METHODS**************************

    public void handleBannedUi(boolean sendable) {
        // Sets the button, the ban flag and the tint together; when disabling it also shows a ban
        // dialog, so it must run on the UI thread.
        messageSend.setEnabled(sendable);
        isBanned = !sendable;
        if (sendable) {
            messageSend.setColorFilter(ContextCompat.getColor(getContext(), R.color.chatSendButton));
        } else {
            messageSend.setColorFilter(ContextCompat.getColor(getContext(), R.color.chatSendButtonDeactivated));
        }
        if (!sendable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppSpecializedDialogs)
                    .setTitle(R.string.actionRequired)
                    .setMessage(R.string.bannedMessage);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Asks the server for this user's ban status on the channel, using the current nickname.
     */
    private void checkIfBanned() {
        IliApplication.getInstance().getIliRequester().getBannedUserInfo(_id, nickname, new NetworkResponseHandler<BannedUserInfo>() {
            @Override
            public void onRequestAddedToQueue(int requestId) {
                //do nothing
            }

            @Override
            public void onSuccess(BannedUserInfo bannedUserInfo) {
                // The user may have left the chat screen before the answer came.
                if (getContext() == null) {
                    return;
                }
                // A null answer is treated as not banned.
                if (bannedUserInfo == null) {
                    Log.e(TAG, "bannedUsrInfo was empty");
                    isBanned = false;
                    return;
                }
                // Status "allowed" clears the ban; otherwise the banned type picks the same action
                // as a live control message, and unknown types leave state unchanged.
                if (bannedUserInfo.getStatus() != null && "allowed".equals(bannedUserInfo.getStatus())) {
                    isBanned = false;
                } else {
                    switch (bannedUserInfo.getBannedType()) {
                        case "revoked24":
                            handleBannedUi(false);
                            break;
                        case "revokestream":
                            showStreamBanDialog();
                            break;
                        case "revoked":
                            handleBannedUi(false);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
                //do nothing
            }
        });
    }

    /**
     * Hides the keyboard and clears the field; clearing fires afterTextChanged, which disables the
     * send button unless banned.
     */
    public void handleSendMessageUI() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
        messageText.setText("");
        messageText.clearFocus();
    }

    /**
     * Sets the sendMessage button according to messageRead
     */
    public void enableSend(Context context, boolean messageRead) {
        messageSend.setEnabled(messageRead);
        if (messageRead) {
            messageSend.setColorFilter(ContextCompat.getColor(context, R.color.chatSendButton));
        } else {
            messageSend.setColorFilter(ContextCompat.getColor(context, R.color.chatSendButtonDeactivated));
        }
    }


    /**
     * Order: nickname check, subscription check, then the field is cleared even for empty text;
     * e.g. "  " trims to "", clears the field and publishes nothing.
     */
    protected void sendMessage(String receiver, String message) {
        if (!testAndSetNickname()) {
            askForNickname();
            return;
        }


        if (!isSubscribedToChannel()) {
            showErrorMessage(R.string.sendErrorMessage);
            return;
        } else {
            handleSendMessageUI();
        }
        if (message.isEmpty()) {
            return;
        }
        String imageUrl = IliApplication.getInstance().getCacheTree().getProfile().getImageURL();
        ChatMessage chatMessage = ChatMessage.createTextMessage(nickname, imageUrl, System.currentTimeMillis(), receiver, message);
        // The own message counts as read, is published with its id recorded, and is added locally
        // at once; its echo is dropped later.
        chatMessage.markViewed();
        publish(chatMessage);

        chatAdapter.addMessage(chatMessage);
        updateAdapter(true);
    }

    /**
     * Passes the same nickname and subscription gates as text, but leaves the input field alone
     * and adds no receiver.
     */
    public  void sendEmoticon(Emoticon emoticon, int animationSpeed){
        if(!testAndSetNickname()){
            askForNickname();
            return;
        }
        if(!isSubscribedToChannel()){
            showErrorMessage(R.string.sendErrorMessage);
            return;
        }
        String imageUrl = IliApplication.getInstance().getCacheTree().getProfile().getImageURL();
        ChatMessage chatMessage = ChatMessage.createEmoticonMessage(nickname, imageUrl, System.currentTimeMillis(), emoticon, animationSpeed);
        chatMessage.markViewed();
        publish(chatMessage);
        chatAdapter.addMessage(chatMessage);
        updateAdapter(true);
    }

    /**
     * Sends a private text to each online uuid starting with "moderator - ", e.g. {"moderator -
     * a", "b"} yields one message to "moderator - a"; nothing is added locally.
     */
    public void sendVideoLike(boolean like) {
        if (onlineUsers == null) {
            // Returns silently until updateAdapter has filled onlineUsers.
            return;
        } else {
            if (!testAndSetNickname()) {
                askForNickname();
                return;
            }
            if (!isSubscribedToChannel()) {
                showErrorMessage(R.string.sendErrorMessage);
                return;
            }
            String imageUrl = IliApplication.getInstance().getCacheTree().getProfile().getImageURL();
            String text = like ? getResources().getString(R.string.likes_this_channel) : getResources().getString(R.string.dislikes_this_channel);
            for (String chanel : onlineUsers) {
                if (chanel.startsWith("moderator - ")) {
                    ChatMessage chatMessage = ChatMessage.createTextMessage(nickname, imageUrl, System.currentTimeMillis(), chanel, text);
                    chatMessage.markViewed();
                    publish(chatMessage);
                }
            }
        }
    }

    private boolean isSubscribedToChannel() {
        // Needs pubnubClient, so it can only be called after the service connected.
        return pubnubClient.isSubscribedToChannel(_id);
    }

    public void showErrorMessage(final Object errorMessage) {
        // Posted to the UI thread so PubNub callbacks can call it; it is dropped when detached.
        safeRunOnUI(new Runnable() {
            @Override
            public void run() {
                if (errorMessage instanceof Integer) {
                    Toast.makeText(getActivity(), (Integer) errorMessage, Toast.LENGTH_SHORT).show();
                } else if (errorMessage instanceof String) {
                    Toast.makeText(getActivity(), (String) errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    // Any type other than a string resource id or a String throws inside the UI
                    // runnable.
                    throw new IllegalArgumentException("Error mesage must be an integer or string");
                }
            }
        });
    }

    public void setOccupancy(Integer occupancy) {
        this.occupancy = occupancy;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing of the chat state itself is saved here.
        super.onSaveInstanceState(outState);


        super.onSaveInstanceStateEnd(outState);
    }


    //*************************************UI METHODS**************************************
    public void updateAdapter(final boolean scrollToBottom) {

        // On the UI thread it refreshes onlineUsers from the adapter, notifies, then lets the
        // subclass update its UI; exceptions are logged, not rethrown.
        safeRunOnUI(new Runnable() {
            @Override
            public void run() {
                try {

                    onlineUsers = chatAdapter.getOnlineUsersSet();
                    chatAdapter.notifyDataSetChanged();
                    updateAdapterUi(scrollToBottom);
                } catch (Exception e) {
                    Log.e("ChatFragment", "crash crash burn", e);
                }
            }
        });
    }

    /**
     * Called on the UI thread after notifyDataSetChanged; true asks the subclass to scroll to the
     * newest message.
     */
    abstract void updateAdapterUi(boolean scrollToBottom);

    /**
     * Does nothing when detached; runOnUiThread runs the action at once if already on the UI
     * thread.
     */
    public void safeRunOnUI(Runnable action) {
        Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(action);
        }
    }

    //**************************** DELEGATES *****************************
    protected boolean testAndSetNickname() {
        // True when the field nickname is non-empty, which also publishes user state; otherwise
        // the cached profile is read again, e.g. null with profile "x" sets "x" and returns true
        // without publishing state.
        boolean nicknameTested = true;

        nicknameTested = nickname != null && !nickname.isEmpty();

        if (nicknameTested) {
            chatAdapter.setNickname(nickname);
            setCurentUserStateInformation();
        } else {
            Profile profile = IliApplication.getInstance().getCacheTree().getProfile();
            nickname = profile == null ? null : profile.getNickname();
            nicknameTested = nickname != null && !nickname.isEmpty();
            if (nicknameTested) {
                chatAdapter.setNickname(nickname);
            }
        }
        return nicknameTested;
    }

    /**
     * Starts the dispatcher's profile-required flow, then, unless a nickname update is in flight,
     * shows a text dialog to enter one.
     */
    protected void askForNickname() {
        if (getActivity() == null) {
            return;
        }
        IliApplication.getInstance().getDispatcher().getProrofileDataRequired().loginRequired(getContext(), false);
        if (updateFieldRequestId == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.AppSpecializedDialogs);
            final EditText input = new EditText(alert.getContext());
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            if (IliApplication.getInstance().getPreferencesManager().isRightToLeft()) {
                // Right-to-left layouts align the input to the right.
                input.setGravity(Gravity.RIGHT);
            }
            alert.setMessage(R.string.fill_nickname).setView(input);

            IliAlertDialogUtils.setPositiveButton(alert, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    synchronized (this) {
                        // A confirm is ignored while an update is queued, and empty input sends no
                        // request.
                        if (updateFieldRequestId != null) {
                            return;
                        }
                        String nicknameToBeValidated = input.getText().toString();
                        if (nicknameToBeValidated.isEmpty()) {
                            return;
                        }
                        setNickname(nicknameToBeValidated);
                    }
                }
            });

            alert.show();
        }
    }

    /**
     * Shows the wheel and sends the nickname to the server; the queued request id blocks further
     * prompts until success or a common error clears it.
     */
    protected void setNickname(final String nicknameToBeValidated) {
        showLoadingWheel(true);
        IliApplication.getInstance().getIliRequester().updateField("nickName", nicknameToBeValidated, new NetworkResponseHandler<Profile>() {
            @Override
            public void onSuccess(Profile profile) {
                if (profile != null) {
                    handlePostExecute(nicknameToBeValidated);
                    updateFieldRequestId = null;
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
                showLoadingWheel(false);
                updateFieldRequestId = null;
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                Context context = getContext();
                if (context != null) {
                    // Server failures show the server's message as a long toast when still
                    // attached.
                    Toast.makeText(context, error.getMessage(context), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
                updateFieldRequestId = requestId;
            }
        });
    }

    /**
     * Hides the wheel, writes the nickname into the cached profile and saves the tree, then sets
     * the field so later sends pass testAndSetNickname.
     */
    private void handlePostExecute(String nickname) {
        showLoadingWheel(false);
        Profile profile = IliApplication.getInstance().getCacheTree().getProfile();
        profile.setNickname(nickname);
        IliApplication.getInstance().getCacheTree().setProfile(profile);
        IliApplication.getInstance().getCacheTree().saveTree();
        this.nickname = nickname;
    }


    /**
     * Marks the user banned and shows a dialog that cannot be cancelled; OK goes back, leaving the
     * chat screen.
     */
    public void showStreamBanDialog() {
        isBanned = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppSpecializedDialogs)
                .setTitle(R.string.actionRequired)
                .setMessage(R.string.bannedFromStreamMessage)
                .setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().onBackPressed();
            }
        });
        builder.show();
    }

    //***************************************PUB NUB METHODS*************************************************
    public void fetchOnlineUsers(boolean displayDialog) {
        // Online users and occupancy go into the adapter; finishedLoadingRooms runs on success and
        // on error so the subclass can stop loading.
        pubnubClient.fetchOnlineUsers(_id, displayDialog, new OnFetchOnlineUsers() {
            @Override
            public void onPubNubOnlineUsersFetched(int occupancy, HashSet<String> uuids, boolean displayDialog) {
                chatAdapter.setOnlineUsers(uuids);
                setOccupancy(occupancy);
                if (displayDialog) {
                    displayOnlineUsersDialog();
                }
                finishedLoadingRooms();
            }

            @Override
            public void onError(int statuCode, String statusMessage) {
                finishedLoadingRooms();
            }
        });
    }

    public void fetchHistory() {
        // The result comes back through onPubNubHistoryFetched.
        pubnubClient.fetchHistory(_id, this);
    }

    public void setCurentUserStateInformation() {
        // The state holds the current time in milliseconds as loginTime; the exception can only
        // come from building the JSON.
        JSONObject state = new JSONObject();
        try {
            state.put("loginTime", System.currentTimeMillis());
            pubnubClient.setUserState(_id, state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getStateLogin(final String uuid) {
        // With loginTime in the user's state it toasts the formatted login time; without it, a
        // not-online message naming the uuid.
        pubnubClient.getUserState(_id, uuid, new OnPresenceState() {
            @Override
            public void onPresenceState(final String uuid, JsonElement state) {
                try {
                    JSONObject stateJson = new JSONObject(String.valueOf(state));
                    final boolean success = stateJson.has("loginTime");
                    final long time = success ? stateJson.getLong("loginTime") : 0;
                    safeRunOnUI(new Runnable() {
                        @Override
                        public void run() {
                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            if (!success) {
                                Toast.makeText(activity, String.format(getResources().getString(R.string.notOnlineMessage), uuid), Toast.LENGTH_SHORT).show();
                            } else {
                                String dateString = PubNubFunctions.formatTimeStamp(time);
                                Toast.makeText(activity, String.format(getResources().getString(R.string.loggedInSince), dateString), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.e(this.getClass().getSimpleName(), "Error", e);
                }
            }

            @Override
            public void onError(int statuCode, String statusMessage) {
                Log.e(this.getClass().getSimpleName(), "Failed to get state pubnub: " + statusMessage);
            }
        });
    }

    public void publish(final ChatMessage msg) {
        // The id is recorded before publishing so an echo that arrives first is still recognized.
        ownMessages.add(msg.getId());
        pubnubClient.publish(msg, _id, new OnPublishMessage() {
            @Override
            public void onMessagePublished() {
            }

            @Override
            public void onError(int statuCode, String statusMessage) {
                // Forbidden shows the ban text and marks the message with a warning triangle;
                // other failures show the generic send error.
                showErrorMessage(statuCode == PubNubErrorBuilder.PNERR_FORBIDDEN ? R.string.bannedMessage : R.string.sendErrorMessage);

                if (statuCode == PubNubErrorBuilder.PNERR_FORBIDDEN) {
                    chatAdapter.toggleWarningTriangle(msg);
                    updateAdapter(false);
                }
            }
        });
    }

    /**
     * Plays the default notification sound, for a direct message that arrives while another room
     * is shown.
     */
    protected void makeNotificationSound() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Failures are only logged, so the incoming message is still added.
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not play the notification sound", e);
        }
    }

    /**
     * Row layout handed to ChatAdapter for each message.
     */
    abstract int getChatMessageLayout();

    /**
     * Inflated into base_container; must contain chat_send and message_text.
     */
    abstract int getLayoutRes();

    /**
     * Called after each online-users fetch, on success or error.
     */
    abstract void finishedLoadingRooms();

    abstract void switchRooms(String newRoomName);

    /**
     * Toggled around the nickname update request.
     */
    abstract void showLoadingWheel(boolean showWheel);

    /**
     * Shown after an online-users fetch asked with displayDialog true.
     */
    abstract void displayOnlineUsersDialog();


}
