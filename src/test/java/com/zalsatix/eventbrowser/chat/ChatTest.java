/*
 * Drives the chat screens end to end under Robolectric against a local backend and PubNub relay
 * that setUp starts for each test. A test seeds a logged-in user where it needs one, opens a chat
 * through the app's own UI, then drives ChatPeer clients on the relay and checks list rows,
 * dialogs, toasts or what the peers received. The helpers share two fields: the controller, set
 * only when the chat opens as its own ChatActivity, and the peers list, which tearDown walks to
 * stop every peer before the relay and backend. Delivery is asynchronous, so checks that depend on
 * a message go through AppRun.waitUntil instead of asserting at once.
 */
package com.zalsatix.eventbrowser.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalsatix.AppRun;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.Chat;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.jsonobjects.getProfile.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import backend.BackendServer;
import backend.ChatRoutes;
import pubnub.PubNubRelay;

/**
 * The chat jobs, run from the app's start with two users: the app's user and other PubNub clients (ChatPeer)
 * on the PubNub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Channel the "Chat room" screen subscribes to in these tests; peers that should share the
     * room with the app's user join it by this name.
     */
    private static final String ROOM = "room501";
    /**
     * Channel behind the "Lounge" tab, which openChat reaches by clicking a tab on the start page
     * instead of launching a ChatActivity.
     */
    private static final String LOUNGE = "lounge503";

    private BackendServer backend;
    private PubNubRelay relay;
    /**
     * Set only by openChat when the chat runs in its own ChatActivity; the pause and resume test
     * needs it, and it keeps its old value or stays null for the Lounge tab.
     */
    private ActivityController<ChatActivity> controller;
    /**
     * Every peer made through peer() lands here so tearDown can stop it; a test that closes a peer
     * itself removes it first, as the presence test does with carol.
     */
    private final List<ChatPeer> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both servers start fresh for each test, so accounts, bans and channel history never
        // carry over between tests.
        backend = AppRun.startBackend();
        relay = AppRun.startPubNub();
    }

    @After
    public void tearDown() {
        // Peers stop first so their connections close before the relay they talk to goes down.
        for (ChatPeer peer : peers) {
            peer.stop();
        }
        relay.stop();
        backend.stop();
    }

    @Test
    public void chatRoomRelaysGroupMessagesWhileResumed() throws Exception {
        returningUser("login-alice", "alice");
        ChatPeer bob = peer("bob", ROOM);
        ChatFragment chat = openChat("Chat room");
        // Waiting for bob to see alice join proves the fragment has subscribed with presence
        // before any message is published.
        AppRun.waitUntil("alice joined", () -> bob.presence.contains("join:alice"));
        // The chat must authenticate on the relay with the MD5 hash of the stored login id, not
        // with the nickname.
        assertEquals(PubNubFunctions.md5("login-alice"), relay.authKeyOf(ChatPeer.uuid("alice")));
        bob.say(ROOM, "Hello alice");
        AppRun.waitUntil("bob's message shown", () -> shownTexts(chat).contains("Hello alice"));
        type(chat, "Hi bob");
        // The trailing '|' ends each text in bob's texts(), so this matches alice's message as a
        // whole entry.
        AppRun.waitUntil("alice's message reached bob", () -> bob.texts().contains("Hi bob|"));
        // Index 1 because bob's own "Hello alice" comes back to him first; alice's reply is the
        // second message he received.
        assertEquals("alice", bob.received.get(1).getAsJsonObject("data").get("username").getAsString());

        // Pausing the activity must leave the channel: bob sees a leave event and the client
        // reports itself unsubscribed.
        controller.pause();
        AppRun.waitUntil("alice left", () -> bob.presence.contains("leave:alice"));
        assertFalse(chat.pubnubClient.isSubscribedToChannel(ROOM));
        controller.resume();
        // Comparing the last join with the first leave keeps the join from before the pause from
        // satisfying this wait.
        AppRun.waitUntil("alice back", () -> bob.presence.lastIndexOf("join:alice") > bob.presence.indexOf("leave:alice"));
        bob.say(ROOM, "Welcome back");
        AppRun.waitUntil("message after resume shown", () -> shownTexts(chat).contains("Welcome back"));
        // Rows from before the pause stay in order, with the new message appended after them.
        assertEquals("[Hello alice, Hi bob, Welcome back]", shownTexts(chat).toString());
    }

    @Test
    public void directMessagesReachOnlyTheirAddressee() throws Exception {
        returningUser("login-alice", "alice");
        ChatPeer bob = peer("bob", LOUNGE);
        peer("carol", LOUNGE);
        ChatFragment chat = openChat("Lounge");
        bob.say(LOUNGE, "Hi all");
        // Direct messages travel on the shared lounge channel, addressed by messageTo; only the
        // one to alice may ever be shown, and only in bob's room.
        bob.send(LOUNGE, "directMessage", "d1", "messageTo", "alice", "message", "Psst alice");
        bob.send(LOUNGE, "directMessage", "d2", "messageTo", "carol", "message", "Psst carol");
        AppRun.waitUntil("group message shown", () -> shownTexts(chat).contains("Hi all"));
        // Gives the two direct messages time to arrive, so the next check proves they were
        // filtered out of the group list and not just late.
        AppRun.settle(300);
        assertEquals("[Hi all]", shownTexts(chat).toString());

        chat.getView().findViewById(R.id.chat_online_users).performClick();
        AppRun.waitUntil("online users listed", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog users = ShadowAlertDialog.getLatestAlertDialog();
        // Row 0 of the online-users dialog is the group room; the user rows after it come in no
        // fixed order, so the loop searches for bob.
        assertEquals("Main chat", users.getListView().getAdapter().getItem(0));
        int bobRow = 1;
        // Starts after the main chat row and stops at bob's row; it relies on bob being listed.
        while (!"bob".equals(users.getListView().getAdapter().getItem(bobRow))) {
            bobRow++;
        }
        shadowOf(users).clickOnItem(bobRow);
        // Picking bob switches the list to his private room, where the earlier direct message to
        // alice shows.
        AppRun.waitUntil("bob's room shown", () -> shownTexts(chat).contains("Psst alice"));
        assertEquals("bob", ((TextView) chat.getView().findViewById(R.id.chat_room_name)).getText().toString());
        type(chat, "Psst bob");
        AppRun.waitUntil("reply reached bob", () -> bob.texts().contains("Psst bob|"));
        // The reply is the newest message bob received; it must go out as a directMessage
        // addressed back to bob.
        JsonObject reply = bob.received.get(bob.received.size() - 1);
        assertEquals("directMessage", reply.get("type").getAsString());
        assertEquals("bob", reply.getAsJsonObject("data").get("messageTo").getAsString());
        // The group message stays ahead of the private ones, and carol's direct message never
        // appears.
        assertEquals("[Hi all, Psst alice, Psst bob]", shownTexts(chat).toString());
    }

    @Test
    public void emoticonsLikesAndBadWordsShowAsTheirOwnRows() throws Exception {
        returningUser("login-alice", "alice");
        ChatPeer bob = peer("bob", ROOM);
        ChatFragment chat = openChat("Chat room");
        // Width, height and count all travel as strings inside the message data.
        bob.send(ROOM, "emoticon", "e1", "emoticonUrl", "http://localhost/rose.gif", "emoticonWidth", "30",
                "emoticonHeight", "28", "numberOfEmoticons", "3");
        bob.send(ROOM, "like", "l1", "liked", "true");
        bob.say(ROOM, "You IDIOT, idiotic");
        AppRun.waitUntil("three rows", () -> shownTexts(chat).size() == 3);
        ListView list = (ListView) chat.getView().findViewById(R.id.chat_view);
        // Builds row 0 straight from the adapter: an emoticon row shows the emoticon holder, hides
        // the text, and prints the count as "X" plus numberOfEmoticons.
        View emoticonRow = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, emoticonRow.findViewById(R.id.emoticon_holder).getVisibility());
        assertEquals(View.INVISIBLE, emoticonRow.findViewById(R.id.message_text_inList).getVisibility());
        assertEquals("X3", ((TextView) emoticonRow.findViewById(R.id.emoticon_count)).getText().toString());
        // The emoticon row's hidden text is empty, a like renders as a sentence, and the filter
        // masks the standalone word "IDIOT" with one asterisk per letter whatever its case, while
        // "idiotic" is left alone.
        assertEquals("[, likes this channel, You *****, idiotic]", shownTexts(chat).toString());

        // A locally sent emoticon also adds alice's own row, so the list grows to four and bob's
        // fourth received message, index 3, is this emoticon with its count of 2.
        chat.sendEmoticon(new Emoticon("http://localhost/star.gif", "20", "20"), 2);
        AppRun.waitUntil("alice's emoticon reached bob", () -> bob.received.size() == 4);
        assertEquals("emoticon", bob.received.get(3).get("type").getAsString());
        assertEquals("2", bob.received.get(3).getAsJsonObject("data").get("numberOfEmoticons").getAsString());
        assertEquals(4, shownTexts(chat).size());
    }

    @Test
    public void historyAndControlMessagesRemoveWhatTheySay() throws Exception {
        returningUser("login-alice", "alice");
        ChatPeer bob = peer("bob", ROOM);
        ChatPeer moderator = peer("moderator - sam", ROOM);
        // These are published before the chat opens, so the fragment sees them only through
        // history; the short sleeps keep the three in send order, with the history control between
        // bob's two messages.
        bob.say(ROOM, "Spam");
        Thread.sleep(5);
        // A historyControl for bob with historyRemove true drops every earlier row of bob's, so
        // history leaves only the later "Sorry".
        moderator.send(ROOM, "historyControl", "c1", "historyControlId", "bob", "historyRemove", "true");
        Thread.sleep(5);
        // Sent with the explicit id h2 so the control message below can target this one row.
        bob.send(ROOM, "groupMessage", "h2", "message", "Sorry");
        ChatFragment chat = openChat("Chat room");
        AppRun.waitUntil("history shown", () -> shownTexts(chat).equals(Collections.singletonList("Sorry")));

        // control removes one row by message id; historyControl below removes all of a user's
        // rows; clear empties the list.
        moderator.send(ROOM, "control", "c2", "controlId", "h2", "remove", "true");
        AppRun.waitUntil("message removed", () -> shownTexts(chat).isEmpty());
        bob.say(ROOM, "One");
        moderator.say(ROOM, "Two");
        AppRun.waitUntil("two rows", () -> shownTexts(chat).size() == 2);
        moderator.send(ROOM, "historyControl", "c3", "historyControlId", "bob", "historyRemove", "true");
        AppRun.waitUntil("bob's rows removed", () -> shownTexts(chat).equals(Collections.singletonList("Two")));
        moderator.send(ROOM, "clear", "c4");
        AppRun.waitUntil("chat cleared", () -> shownTexts(chat).isEmpty());
    }

    @Test
    public void sendingWithoutNicknameAsksForOneAndStoresIt() throws Exception {
        // bob owns the nickname on the backend; zed's account and saved profile have none, and as
        // the later call zed is the logged-in user.
        returningUser("login-bob", "bob");
        returningUser("login-zed", null);
        ChatPeer bob = peer("bob", ROOM);
        ChatFragment chat = openChat("Chat room");
        // Sending without a nickname opens the prompt; answering "bob" must be refused because
        // another account already holds it.
        assertEquals("Choose a nickname for the chat", shadowOf(answerNickname(chat, "bob")).getMessage().toString());
        AppRun.waitUntil("taken nickname refused", () -> "This nickname is taken".equals(ShadowToast.getTextOfLatestToast()));
        // A refused nickname is not written to zed's account.
        assertFalse(backend.accounts.get("login-zed").has("nickName"));

        answerNickname(chat, "zed");
        // An accepted nickname lands in the cached profile and on the backend account, and
        // outgoing messages then carry it as username.
        AppRun.waitUntil("nickname stored", () -> "zed".equals(
                IliApplication.getInstance().getCacheTree().getProfile().getNickname()));
        assertEquals("zed", backend.accounts.get("login-zed").get("nickName").getAsString());
        type(chat, "Hello");
        AppRun.waitUntil("message reached bob", () -> bob.texts().contains("Hello|"));
        assertEquals("zed", bob.received.get(0).getAsJsonObject("data").get("username").getAsString());
    }

    @Test
    public void loggedOutUserReadsButCannotSetANickname() throws Exception {
        // No returningUser here, so the app runs logged out.
        ChatPeer bob = peer("bob", ROOM);
        ChatFragment chat = openChat("Chat room");
        bob.say(ROOM, "Anyone here?");
        AppRun.waitUntil("message shown", () -> shownTexts(chat).contains("Anyone here?"));
        // The prompt still opens, but answering it asks for a login and the pending message is
        // never published.
        answerNickname(chat, "ghost");
        AppRun.waitUntil("login asked for", () -> "Please log in first".equals(ShadowToast.getTextOfLatestToast()));
        // Waiting for bob's own echo first gives any message from the chat time to arrive; the
        // exact check then proves bob received only his own.
        AppRun.waitUntil("bob's own message back", () -> bob.texts().contains("Anyone here?|"));
        assertEquals("Anyone here?|", bob.texts());
    }

    @Test
    public void bannedUserSeesTheBanAndCannotSend() throws Exception {
        returningUser("login-alice", "alice");
        // The ban is stored on the backend before the chat opens, so the chat must pick it up
        // while joining.
        ChatRoutes.of(backend).ban(ROOM, "alice", "revoked", System.currentTimeMillis());
        ChatPeer bob = peer("bob", ROOM);
        ChatPeer moderator = peer("moderator - sam", ROOM);
        ChatFragment chat = openChat("Chat room");
        AppRun.waitUntil("ban shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("You have been banned from this chat.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Typing while banned leaves the send button disabled, and bob's texts later confirm
        // nothing was published.
        type(chat, "Let me talk");
        assertFalse(chat.messageSend.isEnabled());

        // historyControl with historyRemove false and banMessage "granted" lifts the ban without
        // removing alice's rows.
        moderator.send(ROOM, "historyControl", "c1", "historyControlId", "alice", "historyRemove", "false",
                "banMessage", "granted");
        AppRun.waitUntil("ban lifted", () -> chat.messageSend.isEnabled());
        type(chat, "Thanks");
        AppRun.waitUntil("message reached bob", () -> bob.texts().contains("Thanks|"));
        assertFalse(bob.texts().contains("Let me talk"));

        // Cleared so the wait below sees only the new dialog and not the earlier ban dialog.
        ShadowAlertDialog.reset();
        moderator.send(ROOM, "historyControl", "c2", "historyControlId", "alice", "historyRemove", "false",
                "banMessage", "revokestream");
        AppRun.waitUntil("stream ban shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog streamBan = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have been banned from this stream.", shadowOf(streamBan).getMessage().toString());
        // The stream ban dialog cannot be dismissed; its positive button finishes the activity
        // hosting the chat.
        assertFalse(shadowOf(streamBan).isCancelable());
        Activity screen = chat.getActivity();
        streamBan.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("chat screen left", screen::isFinishing);
    }

    @Test
    public void onlineUsersFollowPresenceAndTellTheirLoginTime() throws Exception {
        returningUser("login-alice", "alice");
        ChatPeer bob = peer("bob", LOUNGE);
        ChatPeer carol = peer("carol", LOUNGE);
        // One hour before now, stored in bob's presence state; the long-press toast must show this
        // time formatted by PubNubFunctions.formatTimeStamp.
        long loginTime = System.currentTimeMillis() - 3_600_000;
        bob.pubNub.setPresenceState().channels(Collections.singletonList(LOUNGE))
                .state(Collections.singletonMap("loginTime", loginTime)).sync();
        bob.say(LOUNGE, "Hi");
        carol.say(LOUNGE, "Hey");
        ChatFragment chat = openChat("Lounge");
        TextView occupancy = (TextView) chat.getView().findViewById(R.id.chat_occupancy);
        // The occupancy text and the online-users set must agree, and both count alice herself.
        AppRun.waitUntil("three online", () -> "3".equals(occupancy.getText().toString())
                && new HashSet<>(Arrays.asList("alice", "bob", "carol")).equals(chat.chatAdapter.getOnlineUsersSet()));

        // Closing carol's client and dropping her from peers keeps tearDown from stopping her
        // again; her leave brings the count to two.
        carol.close();
        peers.remove(carol);
        AppRun.waitUntil("two online", () -> "2".equals(occupancy.getText().toString()));
        assertFalse(chat.chatAdapter.getOnlineUsersSet().contains("carol"));
        ListView list = (ListView) chat.getView().findViewById(R.id.chat_view);
        // Long-pressing a sender name on bob's row toasts his login time; row 1 is carol's, now
        // offline, which gets a different toast.
        list.getAdapter().getView(0, null, list).findViewById(R.id.message_sender).performLongClick();
        String since = "Logged in since " + PubNubFunctions.formatTimeStamp(loginTime);
        AppRun.waitUntil("bob's login time", () -> since.equals(ShadowToast.getTextOfLatestToast()));
        list.getAdapter().getView(1, null, list).findViewById(R.id.message_sender).performLongClick();
        AppRun.waitUntil("carol offline", () -> "carol is not online".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void liveStreamChatTabAndFloatingChatOverFullScreenVideo() throws Exception {
        returningUser("login-alice", "alice");
        // bob joins the channel the live stream's chat tab subscribes to, so his messages reach
        // both chat fragments.
        ChatPeer bob = peer("bob", "401");
        Activity page = AppRun.startApp();
        click(page, "Live");
        Activity screen = AppRun.next(page);
        // The live stream screen holds one fragment; its adapter's current page is the chat tab.
        LiveStreamFragment stream = (LiveStreamFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .getFragments().get(0);
        AppRun.waitUntil("chat tab subscribed", () -> stream.getLiveStreamAdapter() != null
                && subscribed(stream.getLiveStreamAdapter().getCurrentFragment()));
        ChatFragment tab = (ChatFragment) stream.getLiveStreamAdapter().getCurrentFragment();
        bob.say("401", "Goal!");
        AppRun.waitUntil("message in the chat tab", () -> shownTexts(tab).contains("Goal!"));

        // Robolectric does not rotate the screen itself, so the landscape qualifier and the
        // configuration callback are applied by hand after going full screen.
        stream.getView().findViewById(R.id.fullSmallScreen).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        // In full screen the show-chat control adds a FloatingChatFragment as a child, found by
        // its simple class name as tag.
        stream.getView().findViewById(R.id.layout_showChat).performClick();
        String tag = FloatingChatFragment.class.getSimpleName();
        AppRun.waitUntil("floating chat shown", () -> subscribed(stream.getChildFragmentManager().findFragmentByTag(tag)));
        FloatingChatFragment floating = (FloatingChatFragment) stream.getChildFragmentManager().findFragmentByTag(tag);
        // The floating chat loads history once subscribed, so "Goal!" appears without being sent
        // again.
        AppRun.waitUntil("history in the floating chat", () -> shownTexts(floating).contains("Goal!"));
        bob.say("401", "What a save");
        AppRun.waitUntil("live message in both", () -> shownTexts(floating).contains("What a save")
                && shownTexts(tab).contains("What a save"));
        // Both fragments get live messages, yet the floating chat keeps its send button disabled
        // here.
        assertFalse(floating.messageSend.isEnabled());
    }

    // ----- helpers -----

    ChatPeer peer(String nickname, String channel) {
        // Each peer connects to the relay's origin and joins one channel under its nickname;
        // registering it in peers lets tearDown stop it.
        ChatPeer peer = new ChatPeer(relay.origin(), nickname, channel);
        peers.add(peer);
        return peer;
    }

    /**
     * A user who logged in before: an account on the backend, the login in the preferences and the profile in
     * the saved tree.
     */
    void returningUser(String loginId, String nickname) {
        JsonObject account = new JsonObject();
        account.addProperty("id", loginId);
        // A null nickname leaves the key off, which the nickname tests treat as an account without
        // one.
        if (nickname != null) {
            account.addProperty("nickName", nickname);
        }
        backend.accounts.put(loginId, account);
        // Login id and logged-in flag go to the preferences, so calling this twice leaves the
        // second user logged in.
        IliApplication.getInstance().getPreferencesManager().setLoginId(loginId);
        IliApplication.getInstance().getPreferencesManager().setLoggedIn(true);
        // A root-only tree holding the profile is saved, so the app starts with the user's
        // nickname, or none, already cached.
        Tree saved = new Tree(new Node("", NodeType.Root.name(), null), null);
        Profile profile = new Profile();
        profile.setNickname(nickname);
        saved.setProfile(profile);
        saved.saveTree();
    }

    /**
     * Starts the app and taps the "Chat room" square (a ChatActivity) or the "Lounge" tab (a single-item chat
     * page); returns the chat fragment once it is subscribed.
     */
    ChatFragment openChat(String title) {
        Activity page = AppRun.startApp();
        FragmentActivity host;
        // The Lounge opens inside the start page; any other title launches a ChatActivity, taken
        // from the started intent and built here with a controller the tests can pause and resume.
        if ("Lounge".equals(title)) {
            clickTab(page, title);
            host = (FragmentActivity) page;
        } else {
            click(page, title);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
            controller = Robolectric.buildActivity(ChatActivity.class, started).setup();
            host = controller.get();
        }
        // One-element array so the lambda can set the result; when several fragments are
        // subscribed, the last one found wins.
        ChatFragment[] chat = new ChatFragment[1];
        AppRun.waitUntil("chat subscribed", () -> {
            for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
                chat[0] = subscribed(fragment) ? (ChatFragment) fragment : chat[0];
            }
            return chat[0] != null;
        });
        return chat[0];
    }

    static boolean subscribed(Fragment fragment) {
        // True only once the fragment is resumed, has a PubNub client, and that client is on the
        // channel of the chat node's model; any other fragment type gives false.
        return fragment instanceof BaseChatFragment && fragment.isResumed()
                && ((BaseChatFragment) fragment).pubnubClient != null && ((BaseChatFragment) fragment).pubnubClient
                .isSubscribedToChannel(((Chat) ((BaseChatFragment) fragment).getNode().getModel()).getChannel());
    }

    /**
     * Fills the message box and clicks send; the outcome is asynchronous, so callers wait on it.
     */
    static void type(ChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.message_text)).setText(text);
        chat.getView().findViewById(R.id.chat_send).performClick();
    }

    /**
     * Sends a message without a nickname and answers the nickname question; returns the question.
     */
    static AlertDialog answerNickname(ChatFragment chat, String nickname) {
        // The prompt is read as the latest dialog right after the click, so this relies on it
        // opening during that click.
        type(chat, "Hello");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(nickname);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return ask;
    }

    /**
     * The message rows' texts, as the list shows them.
     */
    static List<String> shownTexts(BaseChatFragment chat) {
        // Each row is built fresh from the adapter rather than read from laid-out children, so
        // off-screen rows count too; rows without text, such as emoticons, give empty strings.
        ListView list = (ListView) chat.getView().findViewById(R.id.chat_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.message_text_inList)).getText().toString());
        }
        return texts;
    }

    /**
     * Retries until the strip, the first child of sliding_tabs, has a tab whose text equals the
     * title; the wait ends once that tab's click is handled.
     */
    static void clickTab(Activity page, String title) {
        AppRun.waitUntil("tab " + title, () -> {
            ViewGroup strip = (ViewGroup) ((ViewGroup) page.findViewById(R.id.sliding_tabs)).getChildAt(0);
            for (int i = 0; i < strip.getChildCount(); i++) {
                TextView text = (TextView) strip.getChildAt(i).findViewById(R.id.tab_view_text_view);
                if (text != null && title.contentEquals(text.getText())) {
                    return strip.getChildAt(i).performClick();
                }
            }
            return false;
        });
    }

    /**
     * Clicks the view (or its clickable parent) showing the text; lists are laid out in full first.
     */
    static void click(Activity activity, String text) {
        // Climbs from the matching view to the nearest ancestor with a click listener, so a label
        // inside a clickable card works; the wait repeats until a click is handled.
        AppRun.waitUntil("\"" + text + "\" shown", () -> {
            View found = find(activity.getWindow().getDecorView(), text);
            while (found != null && !found.hasOnClickListeners() && found.getParent() instanceof View) {
                found = (View) found.getParent();
            }
            return found != null && found.performClick();
        });
    }

    /**
     * Depth-first search for a shown TextView whose text equals the given text exactly.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof RecyclerView) {
            // RecyclerViews are measured and laid out 10000 pixels tall so items below the visible
            // area get bound and become searchable.
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getTop() + 10000);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
