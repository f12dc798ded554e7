/*
 * Checks how ChatMessage parses, serializes, compares and decides visibility, and how ChatAdapter
 * orders messages and applies control messages, all from hand-built JSON strings. parse wraps
 * makeMessageFromJson. message builds an envelope with a fixed sender and date, so each case adds
 * only its type-specific data keys.
 */
package com.zalsatix.eventbrowser.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Chat;
import com.zalsatix.model.Emoticon;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chat message rules: parsing of each message type, the JSON the app publishes, equality, visibility and
 * the order and control effects in the chat list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    private static ChatMessage parse(String json) throws Exception {
        return ChatMessage.makeMessageFromJson(new JSONObject(json));
    }

    /**
     * The sender name ends in " :", which getSender() must strip; the date is written as the
     * double 1.5E12; empty data adds no trailing comma.
     */
    private static String message(String type, String id, String data) {
        return "{\"type\":\"" + type + "\",\"id\":\"" + id + "\",\"data\":{\"username\":\"bob :\",\"date\":1.5E12"
                + (data.isEmpty() ? "" : "," + data) + "}}";
    }

    @Test
    public void eachMessageTypeParses() throws Exception {
        ChatMessage group = parse(message("groupMessage", "g", "\"message\":\" hi \""));
        assertEquals("g", group.getId());
        assertEquals("bob", group.getSender());
        assertEquals(1.5e12, group.getDate(), 0);
        assertTrue(group.isPublic());
        // The text keeps its surrounding spaces, unlike the sender name.
        assertEquals(" hi ", group.getPayload());

        ChatMessage direct = parse(message("directMessage", "d", "\"message\":\"x\",\"messageTo\":\"alice\""));
        assertFalse(direct.isPublic());
        assertEquals("alice", direct.getReceiver());

        ChatMessage emoticon = parse(message("emoticon", "e",
                "\"emoticonUrl\":\"u\",\"emoticonWidth\":30,\"emoticonHeight\":28,\"numberOfEmoticons\":\"4\""));
        assertEquals(4, emoticon.getEmoticonNumber());
        assertEquals(1, parse(message("emoticon", "e2", "\"emoticonUrl\":\"u\",\"numberOfEmoticons\":\"many\""))
                .getEmoticonNumber());

        // A liked value of yes reads as false.
        assertFalse(parse(message("like", "l2", "\"liked\":\"yes\"")).getLiked());

        ChatMessage control = parse(message("control", "c", "\"controlId\":\"g\",\"remove\":\"true\""));
        assertTrue(control.isControl() && control.shouldRemoveControlled());
        ChatMessage history = parse(message("historyControl", "h",
                "\"historyControlId\":\"bob\",\"historyRemove\":\"false\""));
        assertTrue(history.isHistoryControl());
        assertFalse(history.shouldRemoveControlledHistory());
        // A clear message needs no id or data.
        assertTrue(parse("{\"type\":\"clear\"}").isClearHistory());

        long before = System.currentTimeMillis();
        // Without a date, the message gets the current time, so it is at least the time taken just
        // before parsing.
        assertTrue(parse("{\"type\":\"groupMessage\",\"data\":{\"username\":\"a\",\"message\":\"m\"}}").getDate() >= before);
        // A missing type, a missing username or missing data throws JSONException; an unknown type
        // throws UnsupportedOperationException instead.
        for (String bad : new String[]{"{\"data\":{\"username\":\"a\"}}", "{\"type\":\"groupMessage\",\"data\":{}}",
                "{\"type\":\"like\"}"}) {
            try {
                parse(bad);
                fail("parsed " + bad);
            } catch (JSONException expected) {
                // required key missing
            }
        }
        try {
            parse(message("poll", "p", ""));
            fail("parsed an unknown type");
        } catch (UnsupportedOperationException expected) {
            // unknown type
        }
    }

    @Test
    public void publishedJsonReadsBackAsTheSameMessage() throws Exception {
        // A text message with a receiver is published as directMessage; the null profile url
        // leaves profileURL out of data.
        ChatMessage direct = ChatMessage.createTextMessage("alice", null, 1000, "bob", "hi");
        JSONObject json = direct.toJson();
        assertEquals("directMessage", json.getString("type"));
        assertFalse(json.getJSONObject("data").has("profileURL"));
        ChatMessage back = ChatMessage.makeMessageFromJson(json);
        // Equality goes by id, as the next test shows, so this checks that the id survives the
        // round trip.
        assertEquals(direct, back);
        assertEquals("bob", back.getReceiver());
        assertEquals("hi", back.getPayload());

        // The third Emoticon argument becomes emoticonWidth; the count 3 goes out as a string and
        // the width as a number.
        JSONObject emoticon = ChatMessage.createEmoticonMessage("alice", "p", 1000, new Emoticon("u", "28", "30"), 3)
                .toJson();
        assertEquals("emoticon", emoticon.getString("type"));
        assertEquals("3", emoticon.getJSONObject("data").getString("numberOfEmoticons"));
        assertEquals(30, emoticon.getJSONObject("data").getInt("emoticonWidth"));
        try {
            // Control messages cannot be serialized.
            parse(message("control", "c", "\"controlId\":\"g\",\"remove\":\"true\"")).toJson();
            fail("a control message was published");
        } catch (UnsupportedOperationException expected) {
            // only text, emoticon and like messages are sent
        }
    }

    @Test
    public void equalityAndVisibility() throws Exception {
        // Same id means equal even across types; different ids are not equal.
        assertEquals(parse(message("groupMessage", "same", "\"message\":\"a\"")),
                parse(message("like", "same", "\"liked\":\"true\"")));
        assertFalse(parse(message("groupMessage", "one", "\"message\":\"a\"")).equals(
                parse(message("groupMessage", "two", "\"message\":\"a\""))));
        // A clear message without an id does not equal a text message.
        assertFalse(parse("{\"type\":\"clear\"}").equals(ChatMessage.createTextMessage("a", null, 5, null, "x")));

        ChatMessage direct = ChatMessage.createTextMessage("bob", null, 1, "moderator - sam", "q");
        // Visible to the sender with no room or a room equal to the moderator prefix; hidden from
        // a third user, in MAIN_ROOM and in a room named after the sender.
        assertTrue(direct.visibleTo("bob", null));
        assertFalse(direct.visibleTo("carol", null));
        assertFalse(direct.visibleTo("bob", ChatAdapter.MAIN_ROOM));
        assertTrue(direct.visibleTo("bob", "moderator - "));
        assertFalse(direct.visibleTo("bob", "bob"));
    }

    @Test
    public void chatListKeepsDateOrderAndAppliesControls() throws Exception {
        ChatAdapter adapter = new ChatAdapter(RuntimeEnvironment.getApplication(), R.layout.chat_message, null,
                "alice", new Chat("c", true));
        // Added out of date order and sorted by date on display; the second message with id 1 is
        // dropped as a duplicate despite its later date, leaving a b c.
        adapter.addMessage(parse("{\"type\":\"groupMessage\",\"id\":\"3\",\"data\":{\"username\":\"bob\",\"date\":30,\"message\":\"c\"}}"));
        adapter.addMessage(parse("{\"type\":\"groupMessage\",\"id\":\"1\",\"data\":{\"username\":\"bob\",\"date\":10,\"message\":\"a\"}}"));
        adapter.addMessage(parse("{\"type\":\"groupMessage\",\"id\":\"2\",\"data\":{\"username\":\"sam\",\"date\":20,\"message\":\"b\"}}"));
        adapter.addMessage(parse("{\"type\":\"groupMessage\",\"id\":\"1\",\"data\":{\"username\":\"bob\",\"date\":40,\"message\":\"a\"}}"));
        adapter.notifyDataSetChanged();
        assertEquals("a b c", texts(adapter));

        // Removes the named sender's messages dated up to the control's 15: "a" (date 10) goes and
        // "c" (date 30) stays; the upper-case id still matches.
        adapter.addMessage(parse("{\"type\":\"historyControl\",\"data\":{\"username\":\"m\",\"date\":15,"
                + "\"historyControlId\":\"BOB\",\"historyRemove\":\"true\"}}"));
        adapter.notifyDataSetChanged();
        assertEquals("b c", texts(adapter));
        // remove false leaves message 3 in place; remove true drops message 2, leaving only c.
        adapter.addMessage(parse("{\"type\":\"control\",\"data\":{\"username\":\"m\",\"controlId\":\"3\",\"remove\":\"false\"}}"));
        adapter.addMessage(parse("{\"type\":\"control\",\"data\":{\"username\":\"m\",\"controlId\":\"2\",\"remove\":\"true\"}}"));
        adapter.notifyDataSetChanged();
        assertEquals("c", texts(adapter));
        // clear empties the list.
        adapter.addMessage(parse("{\"type\":\"clear\"}"));
        adapter.notifyDataSetChanged();
        assertEquals(0, adapter.getCount());
    }

    /**
     * Payloads joined by single spaces, for compact order assertions.
     */
    private static String texts(ChatAdapter adapter) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.append(i == 0 ? "" : " ").append(adapter.getItem(i).getPayload());
        }
        return texts.toString();
    }
}
