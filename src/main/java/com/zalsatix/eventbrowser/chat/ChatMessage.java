/*
 * Models one chat event (group or direct text, emoticon burst, like, control, history-control or
 * clear-history), reads it from JSON and writes it back, and binds it to a list row.
 * makeMessageFromJson picks a factory or the constructor from the "type" field, then stamps the
 * wire id over the random one. toJson writes back only text, emoticon and like messages, in the
 * same shape. visibleTo and hasBeenSeen decide who sees a message and whether it counts as unread.
 * fillWrapper draws a message into a MessageWrapper view holder, whose helpers animate the
 * emoticon count.
 */
package com.zalsatix.eventbrowser.chat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Emoticon;
import com.zalsatix.view.Dimension;
import com.squareup.picasso.Picasso;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exactly one content field is expected per message (payload, emoticon, liked, controlId,
 * historyControlId or clearHistory), and toJson and fillWrapper test them in that order.
 */
public class ChatMessage {
    private static final String TAG = "ChatMessage";

    private String id;
    private String sender;
    private double date;
    /**
     * Text of group and direct messages after the bad-words filter; a non-null value makes the
     * message render and serialize as text.
     */
    private String payload;
    /**
     * Drives unread state in hasBeenSeen; it starts true for public messages and becomes true for
     * direct ones only through markViewed.
     */
    private boolean messageViewed;
    private String receiver;
    private String profileURL;
    private boolean error;
    private Emoticon emoticon;
    /**
     * Kept as a string so it serializes as the wire sends it; getEmoticonNumber parses it back.
     */
    private String emoticonNumber;
    /**
     * The string "true" or "false", or null when the message is not a like; a non-null value is
     * what marks it as a like.
     */
    private String liked;
    private String controlId;
    private String removeControlled;
    private String historyControlId;
    private String removeControlledHistory;
    private boolean clearHistory;
    private int dimOfImageCicle = IliActivity.dpToPixels(40);

    /**
     * Used only for clear-history messages, which leave sender and every content field null.
     */
    protected ChatMessage() {
    }

    /**
     * sender must be non-null because it is trimmed at once. One trailing colon is cut off and the
     * result trimmed again, so " bob: " becomes "bob". The long date is kept in a double field.
     */
    protected ChatMessage(String sender, String profileURL, long date, String receiver) {
        this.id = UUID.randomUUID().toString();
        this.sender = sender;
        this.date = date;
        this.profileURL = profileURL;
        this.sender = this.sender.trim();
        if (this.sender.endsWith(":")) {
            this.sender = this.sender.substring(0, this.sender.length() - 1).trim();
        }
        this.receiver = receiver;

        // A null or empty receiver means a public message, which counts as already viewed; direct
        // messages start unread.
        if (receiver == null) {
            messageViewed = true;
        }

        if (receiver != null && receiver.equals("")) {
            messageViewed = true;
        }
    }


    /**
     * Passing a null receiver gives a group message; a non-empty one gives a direct message.
     */
    public static ChatMessage createTextMessage(String sender, String profileURL, long date, String receiver, String payload) {
        ChatMessage ret = new ChatMessage(sender, profileURL, date, receiver);

        // The filter runs once, when the message is built, so both display and toJson use the
        // filtered text.
        ret.payload = IliApplication.getInstance().getBadWords().filterWords(payload);
        return ret;
    }

    /**
     * The count is stored as text, so 3 becomes "3".
     */
    public static ChatMessage createEmoticonMessage(String sender, String profileURL, long date, Emoticon emoticon, int emoticonNumber) {
        ChatMessage ret = new ChatMessage(sender, profileURL, date, null);
        ret.emoticon = emoticon;
        ret.emoticonNumber = emoticonNumber + "";
        return ret;
    }

    public static ChatMessage createLikeMessage(String sender, String profileURL, long date, boolean liked) {
        ChatMessage ret = new ChatMessage(sender, profileURL, date, null);
        ret.liked = liked + "";
        return ret;
    }

    /**
     * Any missing required key (type, data, username, or a per-type field such as message or
     * messageTo) makes the JSON call throw, and the exception goes to the caller. An unknown type
     * throws UnsupportedOperationException.
     */
    public static ChatMessage makeMessageFromJson(JSONObject json) throws Exception {
        // With no "id" key the message ends up with the empty string as its id, not the UUID made
        // in the constructor, because each branch overwrites it with id(id).
        String id = "";
        if (json.has("id")) {
            id = json.getString("id");
        }


        String type = json.getString("type");
        if ("clear".equals(type)) {
            // Returned before "data" is read, so a clear message needs no payload and carries no
            // id, sender or date.
            return new ChatMessage().makeClearHistory();
        }

        JSONObject data = json.getJSONObject("data");

        String sender = data.getString("username");
        String profileURL = "";
        if (data.has("profileURL")) {
            profileURL = data.getString("profileURL");
        }
        // If the sender sent no date, the local receive time is used.
        long date = System.currentTimeMillis();
        if (data.has("date")) {
            date = data.getLong("date");
        }

        if ("groupMessage".equals(type)) {
            return createTextMessage(sender, profileURL, date, null, data.getString("message"))
                    .id(id);
        } else if ("directMessage".equals(type)) {
            String payload = data.getString("message");
            String receiver = data.getString("messageTo");
            return createTextMessage(sender, profileURL, date, receiver, payload).id(id);
        } else if ("emoticon".equals(type)) {
            String url = data.getString("emoticonUrl");
            int number;
            try {
                // The count arrives as a string; an unparseable one such as "x" falls back to 1.
                number = Integer.parseInt(data.getString("numberOfEmoticons"));
            } catch (NumberFormatException ex) {
                Log.e(TAG, "error parsing emoticon count, giving it a default value of 1", ex);
                number = 1;
            }
            String width = null;
            String height = null;
            // Width is read first, so if it is missing, height stays null too; the Emoticon is
            // built anyway with whatever was read.
            try {
                width = data.getString("emoticonWidth");
                height = data.getString("emoticonHeight");
            } catch (JSONException ex) {
                Log.e(TAG, "error parsing emoticon height/width", ex);
            }

            Emoticon emoticon = new Emoticon(url, height, width);

            return createEmoticonMessage(sender, profileURL, date, emoticon, number).id(id);
        } else if ("like".equals(type)) {
            return createLikeMessage(sender, profileURL, date, Boolean.parseBoolean(data.getString("liked"))).id(id);
        } else if ("control".equals(type)) {
            String controlledId = data.getString("controlId");
            // parseBoolean is true only for "true" in any case; any other text, such as "yes",
            // gives false.
            boolean removeControlled = Boolean.parseBoolean(data.getString("remove"));
            ChatMessage message = new ChatMessage(sender, profileURL, date, null);
            message.controlId = controlledId;
            message.removeControlled = removeControlled + "";
            return message.id(id);
        } else if ("historyControl".equals(type)) {
            String historyControlId = data.getString("historyControlId");
            boolean removeControlled = Boolean.parseBoolean(data.getString("historyRemove"));
            ChatMessage message = new ChatMessage(sender, profileURL, date, null);
            message.historyControlId = historyControlId;
            message.removeControlledHistory = removeControlled + "";
            return message.id(id);
        }


        throw new UnsupportedOperationException("Unknown message type: " + type);
    }

    public String getId() {
        return id;
    }

    private ChatMessage id(String id) {
        this.id = id;
        return this;
    }

    private ChatMessage makeClearHistory() {
        clearHistory = true;
        return this;
    }

    public String getSender() {
        return sender;
    }

    public double getDate() {
        return date;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isPublic() {
        return receiver == null || receiver.equals("");
    }

    /**
     * Public messages are visible to everyone. A direct message is hidden unless chatUserName is
     * its sender or receiver. A null filter then shows it, and a filter equal to the user's own
     * name hides it. Otherwise it shows only when the filter names the other party, or when the
     * filter is the moderator prefix and either name starts with it. Example: user "ann" gets a
     * message from "bob"; filter "bob" gives true, filter "ann" gives false.
     */
    public boolean visibleTo(String chatUserName, @Nullable String filter) {

        if (isPublic()) {
            return true;
        }
        if (!receiver.equals(chatUserName) && !sender.equals(chatUserName)) {
            return false;
        }

        if (filter == null) {
            return true;
        }
        if (filter.equals(chatUserName)) {
            return false;
        }

        if (filter.equals(receiver) || filter.equals(sender)) {
            return true;
        }

        final String moderatorString = "moderator - ";
        if (filter.equals(moderatorString)) {
            return receiver.startsWith(filter) || sender.startsWith(filter);
        }

        return false;
    }

    public boolean isControl() {
        return controlId != null;
    }

    public boolean isHistoryControl() {
        return historyControlId != null;
    }

    public boolean isClearHistory() {
        return clearHistory;
    }

    public String getReceiver() {
        return receiver;
    }

    public ChatMessage markViewed() {
        messageViewed = true;
        return this;
    }

    /**
     * A user's own messages always count as seen, whatever messageViewed holds.
     */
    public boolean hasBeenSeen(String chatUserName) {
        return sender.equals(chatUserName) || messageViewed;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public void signalError() {
        error = true;
    }

    public boolean getError() {
        return error;
    }

    public Emoticon getEmoticon() {
        return emoticon;
    }

    /**
     * Returns 0 for a missing, empty or unparseable count, so non-emoticon messages give 0.
     */
    public int getEmoticonNumber() {
        if (emoticonNumber == null || emoticonNumber.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(emoticonNumber);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns false, not null, for a message that is not a like, because parseBoolean(null) is
     * false.
     */
    public Boolean getLiked() {
        return Boolean.parseBoolean(liked);
    }

    public String getControlId() {
        return controlId;
    }

    public boolean shouldRemoveControlled() {
        return Boolean.parseBoolean(removeControlled);
    }

    public String getHistoryControlId() {
        return historyControlId;
    }

    public boolean shouldRemoveControlledHistory() {
        return Boolean.parseBoolean(removeControlledHistory);
    }

    /**
     * Uses the same priority as fillWrapper: text, then emoticon, then like. Control,
     * history-control and clear messages reach the else branch and throw. Returns null if building
     * the JSON fails. The date goes out as a double because of the field type.
     */
    public JSONObject toJson() {
        try {
            JSONObject ret = new JSONObject();
            JSONObject data = new JSONObject();

            data.put("username", sender);
            data.put("profileURL", profileURL);
            data.put("date", date);


            if (payload != null) {
                data.put("message", payload);

                // The receiver is written only for direct messages, matching the "messageTo" key
                // that makeMessageFromJson reads.
                if (isPublic()) {
                    ret.put("type", "groupMessage");
                } else {
                    ret.put("type", "directMessage");
                    data.put("messageTo", receiver);
                }
            } else if (emoticon != null) {
                ret.put("type", "emoticon");
                data.put("emoticonUrl", emoticon.getUrl());
                data.put("emoticonHeight", emoticon.getHeight());
                data.put("emoticonWidth", emoticon.getWidth());
                data.put("numberOfEmoticons", emoticonNumber);
            } else if (liked != null) {
                ret.put("type", "like");
                data.put("liked", this.liked);
            } else {
                throw new UnsupportedOperationException("Weird Chat Message: " + toDebugString());
            }
            ret.put("data", data);
            ret.put("id", id);
            Log.d("PUBNUB OUT", ret.toString());
            return ret;
        } catch (JSONException e) {
            Log.e("CHAT MESSAGE", "TOJSON", e);
            return null;
        }
    }

    /**
     * Gson reflects over every field, this class's own ones included, for use in exception
     * messages.
     */
    public String toDebugString() {
        return new Gson().toJson(this);
    }

    /**
     * Binds this message into a row holder that may be reused. Every branch sets its own
     * visibility for payload and emoticonHolder so leftovers from an earlier message are hidden. A
     * message with no text, emoticon or like throws.
     */
    public void fillWrapper(MessageWrapper wrapper, Bitmap userPlaceHolder, Context context) {
        // A null or blank URL shows the placeholder bitmap instead of asking Picasso to load it.
        if (profileURL == null || profileURL.trim().isEmpty()) {
            wrapper.userProfile.setImageBitmap(userPlaceHolder);
        } else {
            Picasso.with(context).load(profileURL).fit().centerCrop().into(wrapper.userProfile);
        }

        // Stored on the holder so other code can check whether the row is a moderator's.
        wrapper.moderator = sender.startsWith("moderator - ");

        // %X of an opaque ARGB color gives eight hex digits; substring(2) drops the alpha pair and
        // keeps RRGGBB for the font tag.
        String senderColor = String.format("%X", ContextCompat.getColor(context, R.color.chatSenderText)).substring(2);
        String moderatorColor = String.format("%X", ContextCompat.getColor(context, R.color.chatSenderModeratorText)).substring(2);
        // names are escaped so they cannot inject markup into the rendered html
        String senderText = String.format("<font color=\"#%s\">%s</font>", senderColor, TextUtils.htmlEncode(sender));
        if (wrapper.moderator) {
            // Shows only the name after the "moderator - " prefix, so "moderator - sam " is shown
            // as "sam" in the moderator color.
            String justModeratorName = sender.substring("moderator - ".length()).trim();
            senderText = String.format("<font color=\"#%s\">%s</font>", moderatorColor, TextUtils.htmlEncode(justModeratorName));
        }
        wrapper.sender.setText(Html.fromHtml(senderText));
        wrapper.date.setText(PubNubFunctions.formatTimeStamp((long) date));
        wrapper.id = id;

        wrapper.emoticonHolder.setVisibility(View.GONE);
        if (payload != null) {
            wrapper.payload.setText(payload.trim());
            wrapper.payload.setVisibility(View.VISIBLE);
        } else if (emoticon != null) {
            // INVISIBLE rather than GONE keeps the text view's space in the row layout.
            wrapper.payload.setVisibility(View.INVISIBLE);
            wrapper.emoticonHolder.setVisibility(View.VISIBLE);
            Emoticon emoticon = getEmoticon();
            // A count of 1 or less shows no counter. A count above 1 only makes the counter
            // visible; its text is set elsewhere, for example by linkNumberAnimationTo.
            if (getEmoticonNumber() > 1) {
                wrapper.emoticonCount.setVisibility(View.VISIBLE);
            } else {
                wrapper.emoticonCount.setText("");
                wrapper.emoticonCount.setVisibility(View.INVISIBLE);
            }
            // The room for the emoticon is the screen size in dp minus a 40 by 40 dp margin.
            // Emoticons that do not fit are scaled to it with fitIn before conversion with
            // toRealSize.
            Dimension listEntrySpaceDp = Dimension.getScreenDpDimensions(context).minus(new Dimension(40, 40));
            Dimension emoticonDimensions = new Dimension(emoticon.getWidth(), emoticon.getHeight());
            if (!emoticonDimensions.smallerThan(listEntrySpaceDp)) {
                // oversized emoticon has been posted
                Log.i(TAG, "Emoticon overSize " + emoticon.getUrl());
                emoticonDimensions = emoticonDimensions.fitIn(listEntrySpaceDp);
            }

            Dimension resize = emoticonDimensions.toRealSize();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(resize.getWidth(), resize.getHeight());
            wrapper.emoticonView.setLayoutParams(layoutParams);
            // Tap-to-retry lets the user reload a failed image, and auto-play starts animated
            // images as soon as they load.
            AbstractDraweeController c = Fresco.newDraweeControllerBuilder()
                    .setUri(emoticon.getUrl())
                    .setTapToRetryEnabled(true)
                    .setAutoPlayAnimations(true)
                    .build();
            wrapper.emoticonView.setController(c);
        } else if (liked != null) {
            // A like shows a fixed string resource instead of text from the sender.
            wrapper.payload.setText(Boolean.parseBoolean(liked) ? R.string.likes_this_channel : R.string.dislikes_this_channel);
            wrapper.payload.setVisibility(View.VISIBLE);
        } else {
            throw new UnsupportedOperationException("Weird Chat Message: " + toDebugString());
        }
    }

    /**
     * Messages with the same id are equal; when neither has an id, their dates are compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ChatMessage)) {
            return false;
        }

        ChatMessage comrade = (ChatMessage) obj;

        // Two messages with no id are equal when their dates match. If only this one has no id,
        // the result is false; if only the other has none, id.equals(null) also gives false.
        if (comrade.id == null && id == null) {
            return comrade.date == date;
        }

        if (id == null) {
            return false;
        }

        return id.equals(comrade.getId());
    }

    /**
     * View holder for one chat row. Its fields are filled once from the row layout, and
     * fillWrapper overwrites them on each bind.
     */
    public static class MessageWrapper {
        public boolean moderator;
        public ImageView userProfile;
        public TextView sender;
        public TextView payload;
        public TextView date;
        public View presence;
        public String id;
        public LinearLayout emoticonHolder;
        public SimpleDraweeView emoticonView;
        public TextView emoticonCount;

        /**
         * The holder is set as the tag of both the row and the sender view, so code holding either
         * view can get back to it.
         */
        public MessageWrapper(View base) {
            userProfile = (ImageView) base.findViewById(R.id.user_profile);
            sender = (TextView) base.findViewById(R.id.message_sender);
            payload = (TextView) base.findViewById(R.id.message_text_inList);
            date = (TextView) base.findViewById(R.id.time_text);
            presence = base.findViewById(R.id.user_presence);
            emoticonHolder = (LinearLayout) base.findViewById(R.id.emoticon_holder);
            emoticonView = (SimpleDraweeView) base.findViewById(R.id.drawee_view);
            emoticonCount = (TextView) base.findViewById(R.id.emoticon_count);
            base.setTag(this);
            sender.setTag(this);
        }

        /**
         * Loads two separate Animation objects so the image and the counter each get their own
         * instance. Either view may be missing from the layout, so each one is null-checked.
         */
        public void animateEmoticon(Context context) {

            Animation riseAndShineAnimation = AnimationUtils.loadAnimation(context, R.anim.emoticon_animation);
            Animation riseAndShineAnimation2 = AnimationUtils.loadAnimation(context, R.anim.emoticon_animation);

            if (emoticonView != null)
                emoticonView.setAnimation(riseAndShineAnimation);

            if (emoticonCount != null) {
                emoticonCount.setAnimation(riseAndShineAnimation2);
            }
        }

        /**
         * Returns an animator from 1 to number that has not been started; the caller starts it and
         * links it with linkNumberAnimationTo. The duration grows with the natural log of the
         * count, so 2 gives about 693 ms and 10 about 2302 ms. A count of 1 or less clears the
         * counter and returns null.
         */
        public ValueAnimator animateIncreasingNumber(int number) {
            if (emoticonCount == null) {
                return null;
            }

            if (number <= 1) {
                emoticonCount.setText("");
                return null;
            }

            ValueAnimator anim = ValueAnimator.ofInt(1, number);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration((int) (1000 * Math.log(number)));
            return anim;
        }

        /**
         * Old listeners are removed first so a reused row follows only the animator given here. If
         * that animator is not running, the final count is written at once, for example "X5".
         * Otherwise each animation frame writes the current value.
         */
        public void linkNumberAnimationTo(ValueAnimator emote, int totalNumber) {
            if (emote == null) {
                return;
            }
            emote.removeAllUpdateListeners();

            if (!emote.isRunning()) {
                emoticonCount.setText("X" + totalNumber);
            } else {
                emote.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        emoticonCount.setText("X" + animation.getAnimatedValue());
                    }
                });
            }
        }
    }
}
