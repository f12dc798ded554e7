/*
 * Runs the live stream screen end to end under Robolectric, against a backend and a PubNub relay
 * started fresh for each test. Tests first change the backend's content JSON, holding that
 * object's lock, and only then open the app. They open the stream through the home page's square,
 * then check the views, the VLC and platform players, the backend's counters and the account's
 * coins. openStream supplies a returning user when the backend has no account yet, and waits for
 * the first poll to create the tab adapter. poll forces a new poll by pausing and resuming the
 * screen. Every activity a test opens is recorded so tearDown can pause it before the servers
 * stop.
 */
package com.zalsatix.eventbrowser.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalsatix.AppRun;
import com.zalsatix.JarasLiveStreamFragment;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.chat.ChatFragment;
import com.zalsatix.eventbrowser.chat.ChatMessage;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.model.jsonobjects.getProfile.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.libvlc.MediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import backend.ContentRoutes;
import backend.LiveRoutes;
import pubnub.PubNubRelay;

/**
 * The live stream screen from the app's start (the "Live" square of the home page, stream 401 of the
 * content): video and its players, tabs and their poll, countdown, switching video, gifts and plugins.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {

    /**
     * One id serves both as the key of the backend account and as the login saved in preferences,
     * so the app and the backend refer to the same user.
     */
    private static final String LOGIN = "viewer-g";
    private BackendServer backend;
    private PubNubRelay relay;
    /**
     * Filled by openStream and by the page test, in opening order; tearDown pauses every entry,
     * including a home page whose stream screen was opened from it.
     */
    private final List<Activity> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both servers are started before each test and stopped in tearDown, so each test sets up
        // its own content, accounts and counters.
        backend = AppRun.startBackend();
        relay = AppRun.startPubNub();
    }

    @After
    public void tearDown() {
        // Pausing stops the stream's poll timer.
        for (Activity activity : opened) {
            // Runs before the relay and the backend stop, so the stopped timer sends them no
            // further requests.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        relay.stop();
        backend.stop();
    }

    // ----- jobs -----

    @Test
    public void streamSquareOpensTheStreamWithVideoTabsAndAViewHit() {
        LiveStreamActivity screen = openStream();
        LiveStreamFragment stream = fragment(screen);
        // The stream's fragment is the JarasLiveStreamFragment subclass, both when opened from the
        // square and when embedded in a page.
        assertTrue(stream instanceof JarasLiveStreamFragment);
        // The channel name is compared with three trailing spaces, the exact text the view holds;
        // every channel-name check in this class uses that padded form.
        assertEquals("Al Jaras Live   ", text(stream.videoView, R.id.channelName));
        assertEquals(View.VISIBLE, stream.videoView.findViewById(R.id.liveLogo).getVisibility());
        assertEquals(Arrays.asList("Chat", "Live chat", "Programme"), tabs(stream));
        assertTrue(stream.getLiveStreamAdapter().getCurrentFragment() instanceof ChatFragment);
        // Opening the screen records exactly one view hit for stream 401 on the backend.
        assertEquals(1, LiveRoutes.of(backend).views("401"));
        // The screen stays on while the stream shows, also once the user comes back to it.
        poll(screen);
        // Gives the resumed screen's pending work time to run before the window flags are read.
        idle();
        // The flags field packs many bits, so the keep-screen-on bit is isolated with a bitwise
        // AND.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void singleItemPageShowsTheStreamAsAPage() {
        // An account must exist before the app starts; openStream is not used here, so its default
        // user is not added.
        returningUser("Sam", 0);
        // Every content edit in this class holds the content object's lock, so code reading the
        // content under the same lock never sees an edit half made.
        synchronized (content()) {
            // The new page has pageInDetail set and a single square linking to stream 401, which
            // makes the page itself show the stream instead of opening the stream screen.
            content().getAsJsonArray("pages").add(JsonParser.parseString("{\"_id\": \"107\", \"title\": \"On air\","
                    + " \"pageInDetail\": true, \"squares\": [{\"_id\": \"615\", \"linkTo\": \"livestream\","
                    + " \"linkId\": \"401\"}]}"));
        }
        Activity page = AppRun.startApp();
        opened.add(page);
        click(page, "On air");
        // The stream lives inside the page activity, so it is looked up among that activity's
        // fragments; the wait also covers the adapter, which appears only after the first poll.
        AppRun.waitUntil("the stream page", () -> streamFragmentIn(page) != null
                && streamFragmentIn(page).getLiveStreamAdapter() != null);
        LiveStreamFragment stream = streamFragmentIn(page);
        assertTrue(stream instanceof JarasLiveStreamFragment);
        assertEquals("Al Jaras Live   ", text(stream.videoView, R.id.channelName));
        assertEquals(Arrays.asList("Chat", "Live chat", "Programme"), tabs(stream));
        assertEquals(1, LiveRoutes.of(backend).views("401"));
    }

    @Test
    public void controlsPlayPauseMuteAndGoFullScreenOnTheAppsPlayers() {
        LiveStreamFragment stream = fragment(openStream());
        // Player 0 is VLC (a surface in a frame), player 1 the platform's VideoView.
        assertTrue(((ViewGroup) stream.videoView.getChildAt(0)).getChildAt(0) instanceof SurfaceView);
        assertTrue(stream.videoView.getChildAt(1) instanceof VideoView);
        // latest returns the VLC player created most recently, the one the stream screen just
        // built.
        MediaPlayer vlc = MediaPlayer.latest();
        assertEquals(backend.url() + "streams/401.m3u8", vlc.getMedia().getUri().toString());
        assertTrue(stream.videoView.isPlaying());

        View playPause = stream.videoView.findViewById(R.id.playPauseLayout);
        // Each tap toggles playback; the wait is needed because the player's state may change
        // after the click returns.
        playPause.performClick();
        AppRun.waitUntil("paused", () -> !vlc.isPlaying());
        assertFalse(vlc.isPlaying());
        // The icon's resource id is read back through the drawable's shadow, showing the button
        // now offers play.
        assertEquals(R.drawable.ic_play, shadowOf(((android.widget.ImageView) stream.videoView
                .findViewById(R.id.playPause)).getDrawable()).getCreatedFromResId());
        playPause.performClick();
        AppRun.waitUntil("playing", vlc::isPlaying);
        assertTrue(vlc.isPlaying());

        AudioManager audio = (AudioManager) screenOf(stream).getSystemService(android.content.Context.AUDIO_SERVICE);
        // The volume starts at 10 so that muting has a level to drop to zero.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        stream.videoView.findViewById(R.id.muteUnmute).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        stream.videoView.findViewById(R.id.muteUnmute).performClick();
        // Unmuting sets half the maximum, not the earlier 10; with a maximum of 15, for example,
        // integer division gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Activity screen = screenOf(stream);
        stream.videoView.findViewById(R.id.fullSmallScreen).performClick();
        // The tap only requests landscape; the test applies the landscape qualifier and delivers
        // the configuration change itself, then checks the layout the screen sets for it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        screen.onConfigurationChanged(screen.getResources().getConfiguration());
        // In landscape the video takes the full width and wraps its height.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stream.videoView.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
        assertEquals(R.drawable.ic_fullscreen_exit, shadowOf(((android.widget.ImageButton) stream.videoView
                .findViewById(R.id.fullSmallScreen)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void scheduledStreamCountsDownToItsStart() {
        // (26 × 60 + 3) × 60 + 30 = 93,780 s, that is 1 day 2 h 3 min 30 s, or 93,780,000 ms.
        long left = ((26 * 60 + 3) * 60 + 30) * 1000L;
        synchronized (content()) {
            // A stream with onlive false and a start time in epoch milliseconds, as a string, is
            // shown as scheduled, with the countdown.
            stream().addProperty("onlive", false);
            stream().addProperty("scheduledStartTime", String.valueOf(System.currentTimeMillis() + left));
        }
        LiveStreamFragment stream = fragment(openStream());
        View counter = stream.getView().findViewById(R.id.counter_livestream);
        AppRun.waitUntil("the countdown", () -> counter.getVisibility() == View.VISIBLE);
        assertEquals("1", text(counter, R.id.days));
        assertEquals("2", text(counter, R.id.hours));
        assertEquals("3", text(counter, R.id.minutes));
        int seconds = Integer.parseInt(text(counter, R.id.seconds));
        // The seconds field is allowed anywhere from 21 to 30, because some real time passes
        // between computing the start time and the first render.
        assertTrue(seconds > 20 && seconds <= 30);
        // Advancing the main looper by one second must lower the seconds field by exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(String.valueOf(seconds - 1), text(counter, R.id.seconds));
    }

    @Test
    public void tileStreamLinkPlaysInTheSameViewAndExitReturnsToTheStream() throws Exception {
        synchronized (content()) {
            // Adds a second stream, 402, with its own HLS address on the backend and no emoticons.
            content().getAsJsonArray("liveStreams").add(JsonParser.parseString("{\"_id\": \"402\", \"vimeoId\": \"v402\","
                    + " \"name\": \"Replay\", \"streamUrl\": \"" + backend.url() + "streams/402.m3u8\", \"emoticons\": []}"));
            // Page 2 of the content gets a square linking to stream 402.
            content().getAsJsonArray("pages").get(2).getAsJsonObject().getAsJsonArray("squares").add(JsonParser.parseString(
                    "{\"_id\": \"616\", \"title\": \"Replay\", \"linkTo\": \"livestream\", \"linkId\": \"402\"}"));
            // Tile list 207 holds a single tile, "Last night", whose link is a page on the
            // backend.
            content().getAsJsonArray("tileLists").add(JsonParser.parseString("{\"_id\": \"207\", \"title\": \"Replays\","
                    + " \"verticalAlignment\": \"bottom\", \"horizontalAlignment\": \"center\", \"tilesList\": [{\"_id\": \"371\", \"title\": \"Last night\", \"newtab\": true,"
                    + " \"linkTo\": \"" + backend.url() + "tiles/371\"}]}"));
            // Stream 401's squares gain a tab for tile list 207, so "Last night" can be tapped
            // inside the stream screen.
            stream().getAsJsonArray("streamSquare").add(JsonParser.parseString("{\"_id\": \"207\", \"title\": \"Replays\","
                    + " \"linkTo\": \"livestream-event\", \"linkId\": \"207\"}"));
        }
        LiveStreamActivity screen = openStream();
        LiveStreamFragment stream = fragment(screen);
        // Tapping the tile opens it inside the stream's tabs as a TileFragment, not as a new
        // screen.
        click(screen, "Last night");
        AppRun.waitUntil("the tile page", () -> stream.getLiveStreamAdapter().getCurrentFragment() instanceof TileFragment
                && stream.getLiveStreamAdapter().getCurrentFragment().getView() != null);
        WebView page = (WebView) stream.getLiveStreamAdapter().getCurrentFragment().getView().findViewById(R.id.tile_web_view);
        // The tile's page asks to play the replay, as its script does.
        Object bridge = shadowOf(page).getJavascriptInterface(TileFragment.JS_BRIDGE);
        // The bridge object's type is not known here, so playLiveStream is looked up and invoked
        // by reflection with stream id 402.
        bridge.getClass().getMethod("playLiveStream", String.class).invoke(bridge, "402");
        AppRun.waitUntil("the replay", () -> "Replay   ".equals(text(stream.videoView, R.id.channelName)));
        // The same VLC player is reused: the object captured here later returns to the 401
        // address.
        MediaPlayer vlc = MediaPlayer.latest();
        assertEquals(backend.url() + "streams/402.m3u8", vlc.getMedia().getUri().toString());
        assertTrue(vlc.isPlaying());
        // The replay gets its own view hit, counted separately from stream 401's.
        AppRun.waitUntil("the replay's view hit", () -> LiveRoutes.of(backend).views("402") == 1);

        // Exiting the replay brings back the live stream in the same view, and the activity stays
        // open.
        stream.videoView.findViewById(R.id.exitStream).performClick();
        AppRun.waitUntil("the live stream back", () -> "Al Jaras Live   ".equals(text(stream.videoView, R.id.channelName)));
        assertEquals("Al Jaras Live   ", text(stream.videoView, R.id.channelName));
        assertEquals(backend.url() + "streams/401.m3u8", vlc.getMedia().getUri().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void giftIsBoughtWithCoinsAndSentToTheChat() {
        // 100 coins give enough balance for three gifts at the price implied below.
        JsonObject account = returningUser("Sam", 100);
        LiveStreamFragment stream = fragment(openStream());
        EmoticonsFragment panel = openGiftPanel(stream, "100");
        GridView grid = (GridView) panel.getView().findViewById(R.id.emoticons_grid);
        // The grid lists two gifts.
        assertEquals(2, grid.getAdapter().getCount());
        // performItemClick needs the item's view, so it is built from the adapter for position 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Rose for", text(dialog.getWindow().getDecorView(), R.id.emoticons_dialog_name));
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.emoticons_dialog_number_picker);
        // Three of the first gift are bought.
        picker.setValue(3);
        dialog.findViewById(R.id.emoticons_dialog_positive_button).performClick();
        // The balance falls from 100 to 70, so three gifts cost 30, or 10 coins each; the wait
        // covers the server round trip.
        AppRun.waitUntil("the coins left", () -> "70".equals(text(panel.getView(), R.id.emoticons_coins)));
        // The backend account object itself is updated, not only the panel's text.
        assertEquals(70, account.get("coins").getAsInt());
        ChatFragment chat = (ChatFragment) stream.getLiveStreamAdapter().getCurrentFragment();
        // Only the first chat message that carries an emoticon is checked: it must come from Sam
        // and carry a count of 3, otherwise the wait keeps polling.
        AppRun.waitUntil("the gift in the chat", () -> {
            ListView list = (ListView) chat.getView().findViewById(R.id.chat_view);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof ChatMessage && ((ChatMessage) item).getEmoticon() != null) {
                    return "Sam".equals(((ChatMessage) item).getSender()) && ((ChatMessage) item).getEmoticonNumber() == 3;
                }
            }
            return false;
        });
        // Back closes the gift panel first.
        stream.getActivity().onBackPressed();
        // Back first removes the gift panel, found by its tag, instead of leaving the screen.
        AppRun.waitUntil("the gift panel closed",
                () -> stream.getChildFragmentManager().findFragmentByTag(LiveStreamFragment.EMOTICONS_FRAGMENT_TAG) == null);
        assertNull(stream.getChildFragmentManager().findFragmentByTag(LiveStreamFragment.EMOTICONS_FRAGMENT_TAG));
    }

    @Test
    public void pluginsLikeShareCountViewersCrownTheTopGiverAndVote() {
        // 20 coins leave enough for one paid vote.
        JsonObject account = returningUser("Sam", 20);
        synchronized (content()) {
            // isVote turns on the vote plugin for stream 401.
            stream().addProperty("isVote", true);
        }
        LiveStreamActivity screen = openStream();
        LiveStreamFragment stream = fragment(screen);
        View bar = stream.videoView;
        // Like, stored with the favourites; a second tap unlikes.
        assertEquals("12", text(bar, R.id.likesCount));
        ((View) bar.findViewById(R.id.likesCount).getParent()).performClick();
        // The like count in the content is 12; a like adds one and puts 401 in the favourites, and
        // a second tap undoes both.
        assertEquals("13", text(bar, R.id.likesCount));
        assertTrue(IliApplication.getInstance().getPreferencesManager().isInFavorites("401"));
        ((View) bar.findViewById(R.id.likesCount).getParent()).performClick();
        assertEquals("12", text(bar, R.id.likesCount));
        assertFalse(IliApplication.getInstance().getPreferencesManager().isInFavorites("401"));
        // Share: the system share sheet with the stream's message.
        bar.findViewById(R.id.shareButton).performClick();
        // The share button starts a chooser; the send intent with the message travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Watch Al Jaras live", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Viewers: the stream's total views (this viewer's hit).
        AppRun.waitUntil("the viewer count", () -> "1".equals(text(bar, R.id.viewersCount)));
        // Top giver: hidden until someone has given; another viewer's gifts crown them on the next poll.
        assertEquals(View.GONE, ((View) bar.findViewById(R.id.topGiverName).getParent()).getVisibility());
        // The rival needs an account so the app can show that giver's nickname.
        JsonObject rival = new JsonObject();
        rival.addProperty("nickName", "Rival");
        backend.accounts.put("rival", rival);
        // Gifts are mapped from stream id to giver id to amount; the singleton map is copied into
        // a HashMap so later gifts can be added to it.
        LiveRoutes.of(backend).gifts.put("401", new java.util.HashMap<>(java.util.Collections.singletonMap("rival", 50)));
        // Three votes from others are stored before the poll.
        LiveRoutes.of(backend).votes.put("401", 3);
        poll(screen);
        AppRun.waitUntil("the crowned giver", () -> "Rival".equals(text(bar, R.id.topGiverName))
                && ((View) bar.findViewById(R.id.topGiverName).getParent()).getVisibility() == View.VISIBLE);
        // Vote: the free vote, then a paid one (the configuration's price, 1 coin) once it is used.
        // The count the poll brought (others' votes) is shown before voting, so no count answer is
        // still on its way.
        AppRun.waitUntil("the vote count", () -> "3".equals(text(bar, R.id.numberOfVotes)));
        // The first vote is free: 3 becomes 4, on screen and on the backend.
        bar.findViewById(R.id.voteButton).performClick();
        AppRun.waitUntil("the free vote", () -> "4".equals(text(bar, R.id.numberOfVotes)));
        assertEquals(4, (int) LiveRoutes.of(backend).votes.get("401"));
        // A second vote has no free vote left and brings up the paid offer.
        bar.findViewById(R.id.voteButton).performClick();
        AppRun.waitUntil("the paid-vote offer", () -> screen.getString(R.string.core_no_free_vote).equals(dialogMessage()));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer adds a fifth vote and takes 1 coin: 20 becomes 19.
        AppRun.waitUntil("the paid vote", () -> "5".equals(text(bar, R.id.numberOfVotes)));
        assertEquals(19, account.get("coins").getAsInt());
    }

    @Test
    public void voteAnsweredAfterThePauseWithoutABalanceConfigurationStartsNoPoll() {
        // No coins, since the paid vote is not reached in this test.
        returningUser("Sam", 0);
        synchronized (content()) {
            stream().addProperty("isVote", true);
        }
        // The balance configuration can't be loaded.
        backend.rawContext("/api/balance/config", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        LiveStreamActivity screen = openStream();
        View bar = fragment(screen).videoView;
        // The vote count starts at 0 once the first poll has shown it.
        AppRun.waitUntil("the vote count", () -> "0".equals(text(bar, R.id.numberOfVotes)));
        // The screen pauses before the vote is answered; then others vote.
        bar.findViewById(R.id.voteButton).performClick();
        // The pause comes right after the tap, so the vote's answer arrives while the screen is
        // paused.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        AppRun.waitUntil("the vote", () -> "1".equals(text(bar, R.id.numberOfVotes)));
        // Others' votes are raised to 7 on the backend; a running poll would show 7.
        LiveRoutes.of(backend).votes.put("401", 7);
        // 25 s of main-looper time, then a settle for other threads; the count still reads 1, so
        // answering the vote did not restart the poll while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        AppRun.settle(500);
        assertEquals("1", text(bar, R.id.numberOfVotes));
        // Back on the screen, the poll runs again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        AppRun.waitUntil("the count on return", () -> "7".equals(text(bar, R.id.numberOfVotes)));
    }

    // ----- rules -----

    @Test
    public void giftIsRefusedWithoutEnoughCoins() {
        // 5 coins are too few for the first gift, whose price the previous test shows to be 10.
        JsonObject account = returningUser("Sam", 5);
        LiveStreamFragment stream = fragment(openStream());
        EmoticonsFragment panel = openGiftPanel(stream, "5");
        GridView grid = (GridView) panel.getView().findViewById(R.id.emoticons_grid);
        // The quantity picker is left at its default before confirming.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.emoticons_dialog_positive_button).performClick();
        AppRun.waitUntil("the denial", () -> stream.getString(R.string.core_not_enough_credits).equals(dialogMessage()));
        // After the refusal the account still has 5 coins, no gift is recorded for 401, and the
        // panel still shows 5.
        assertEquals(5, account.get("coins").getAsInt());
        assertNull(LiveRoutes.of(backend).gifts.get("401"));
        assertEquals("5", text(panel.getView(), R.id.emoticons_coins));
    }

    @Test
    public void playerErrorsRecoverOnTheFallbackAndThenTheOtherPlayer() {
        LiveStreamFragment stream = fragment(openStream());
        MediaPlayer vlc = MediaPlayer.latest();
        // A VLC error reloads the same stream and plays on.
        vlc.fireEvent(MediaPlayer.Event.EncounteredError, 0, 0f);
        AppRun.waitUntil("the stream reloaded", vlc::isPlaying);
        assertTrue(vlc.isPlaying());
        assertEquals(backend.url() + "streams/401.m3u8", vlc.getMedia().getUri().toString());
        // A stall (no progress within the manager's checks, 15 s apart) moves to the fallback address...
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(backend.url() + "streams/401-backup.m3u8", vlc.getMedia().getUri().toString());
        assertTrue(vlc.isPlaying());
        // ...and a second one (checked 15 s after the move) to the other player, on the stream's own address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        VideoView fallback = (VideoView) stream.videoView.getChildAt(1);
        assertFalse(vlc.isPlaying());
        // The VLC frame is hidden and the platform VideoView, child 1, is shown, playing the
        // stream's RTSP address.
        assertEquals(View.INVISIBLE, stream.videoView.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, fallback.getVisibility());
        assertEquals("rtsp://localhost:8554/401", shadowOf(fallback).getVideoURIString());
        assertTrue(fallback.isPlaying());
    }

    @Test
    public void pollResultRebuildsTheTabsAndKeepsTheCurrentOne() {
        LiveStreamActivity screen = openStream();
        LiveStreamFragment stream = fragment(screen);
        // The tab strip is the first child of the sliding-tabs view; child 2 is the third tab,
        // "Programme".
        ViewGroup strip = (ViewGroup) ((ViewGroup) stream.getView().findViewById(R.id.stream_sliding_tabs)).getChildAt(0);
        strip.getChildAt(2).performClick();
        idle();
        synchronized (content()) {
            JsonArray squares = stream().getAsJsonArray("streamSquare");
            // With the first square removed, a Headlines square added and the chat turned off, the
            // next poll should give the tabs Programme and Headlines.
            squares.remove(0);
            squares.add(JsonParser.parseString("{\"_id\": \"201_news\", \"title\": \"Headlines\", \"linkTo\": \"event\","
                    + " \"linkId\": \"201\"}"));
            stream().addProperty("chat", false);
        }
        poll(screen);
        AppRun.waitUntil("the new tabs", () -> tabs(stream).equals(Arrays.asList("Programme", "Headlines")));
        // Programme's index moves from 2 to 0, but the pager still shows Programme, so the current
        // tab is kept by title, not by position.
        assertEquals("Programme", stream.getLiveStreamAdapter().getPageTitle(
                ((android.support.v4.view.ViewPager) stream.getView().findViewById(R.id.second_view)).getCurrentItem()));
    }

    // ----- helpers -----

    private JsonObject content() {
        // The backend's live content object; callers edit it under its lock.
        return ContentRoutes.of(backend).content();
    }

    private JsonObject stream() {
        // Stream 401's entry on the backend, the one every test opens.
        return LiveRoutes.of(backend).stream("401");
    }

    /**
     * A user who used the app before: an account with coins on the backend, the login in the preferences and
     * the profile (with its nickname) in the saved tree.
     */
    private JsonObject returningUser(String nickname, int coins) {
        // The returned object is the backend's own account entry, so tests read coins from it
        // after purchases.
        JsonObject account = new JsonObject();
        account.addProperty("id", LOGIN);
        account.addProperty("nickName", nickname);
        account.addProperty("coins", coins);
        backend.accounts.put(LOGIN, account);
        IliApplication.getInstance().getPreferencesManager().setLoginId(LOGIN);
        IliApplication.getInstance().getPreferencesManager().setLoggedIn(true);
        // The saved tree has a root node with an empty id, so the app finds the profile and
        // nickname already stored when it starts.
        Tree saved = new Tree(new Node("", NodeType.Root.name(), null), null);
        Profile profile = new Profile();
        profile.setNickname(nickname);
        saved.setProfile(profile);
        saved.saveTree();
        return account;
    }

    /**
     * Starts the app, taps the home page's "Live" square and returns the stream screen after its first poll.
     */
    private LiveStreamActivity openStream() {
        // A default user is added only when no account exists, so a user set up earlier with coins
        // is kept.
        if (backend.accounts.isEmpty()) {
            returningUser("Sam", 0);
        }
        Activity page = AppRun.startApp();
        opened.add(page);
        click(page, "Live");
        // next returns the activity the tap started from the home page.
        LiveStreamActivity screen = AppRun.next(page);
        opened.add(screen);
        // The adapter exists only after the first poll; idle then lets the tabs and player settle.
        AppRun.waitUntil("the stream's first poll", () -> fragment(screen).getLiveStreamAdapter() != null);
        idle();
        return screen;
    }

    /**
     * Taps the chat's gift button and returns the gift panel once it shows the balance.
     */
    private static EmoticonsFragment openGiftPanel(LiveStreamFragment stream, String coins) {
        // The chat must be the current tab and have a view before its gift button can be found.
        AppRun.waitUntil("the chat", () -> stream.getLiveStreamAdapter().getCurrentFragment() instanceof ChatFragment
                && stream.getLiveStreamAdapter().getCurrentFragment().getView() != null);
        stream.getLiveStreamAdapter().getCurrentFragment().getView().findViewById(R.id.chat_gift).performClick();
        AppRun.waitUntil("the gift panel", () -> {
            Fragment panel = stream.getChildFragmentManager().findFragmentByTag(LiveStreamFragment.EMOTICONS_FRAGMENT_TAG);
            // Matching the balance text, not just the panel's presence, shows the balance has been
            // loaded.
            return panel != null && panel.getView() != null && coins.equals(text(panel.getView(), R.id.emoticons_coins));
        });
        // The lookup is repeated after the wait because the lambda cannot hand its result out.
        return (EmoticonsFragment) stream.getChildFragmentManager().findFragmentByTag(LiveStreamFragment.EMOTICONS_FRAGMENT_TAG);
    }

    /**
     * Leaves the screen and comes back, which polls the stream again at once.
     */
    private static void poll(Activity screen) {
        // Pausing stops the poll timer and resuming starts a new poll at once.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    static LiveStreamFragment fragment(LiveStreamActivity screen) {
        // Returns the first LiveStreamFragment in the activity's fragment manager, or null when it
        // has none.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LiveStreamFragment) {
                return (LiveStreamFragment) fragment;
            }
        }
        return null;
    }

    private static LiveStreamFragment streamFragmentIn(Activity page) {
        for (Fragment fragment : ((android.support.v4.app.FragmentActivity) page).getSupportFragmentManager().getFragments()) {
            // Only a resumed fragment counts, so one created but not yet showing is skipped.
            if (fragment instanceof LiveStreamFragment && fragment.isResumed()) {
                return (LiveStreamFragment) fragment;
            }
        }
        return null;
    }

    private static Activity screenOf(LiveStreamFragment stream) {
        return stream.getActivity();
    }

    /**
     * The titles of the tabs under the video, in order.
     */
    static List<String> tabs(LiveStreamFragment stream) {
        // Each child of the strip is a TextView holding one tab title.
        ViewGroup strip = (ViewGroup) ((ViewGroup) stream.getView().findViewById(R.id.stream_sliding_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * The message of the dialog shown last, or null.
     */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown or the last one is closed, so waits that compare
        // with a message keep polling.
        View message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message instanceof TextView ? ((TextView) message).getText().toString() : null;
    }

    static String text(View root, int id) {
        // A missing id gives a NullPointerException, and a view that is not a TextView a
        // ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void idle() {
        // The short settle used after taps and on opening a screen.
        AppRun.settle(100);
    }

    /**
     * Taps the square or tab that shows the text.
     */
    static void click(Activity activity, String text) {
        // Waits until a shown view with the exact text exists, then looks it up again, because the
        // lambda's result is not kept.
        AppRun.waitUntil("\"" + text + "\" shown", () -> find(activity.getWindow().getDecorView(), text) != null);
        View view = find(activity.getWindow().getDecorView(), text);
        // A title's TextView is usually not clickable itself, so the loop climbs to the first
        // clickable ancestor and stops at the root.
        while (view.getParent() instanceof View && !view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View root, String text) {
        // The search is depth-first and takes the first shown TextView whose text equals the given
        // text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
