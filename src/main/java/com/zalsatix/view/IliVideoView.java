/*
 * Hosts the video surfaces created by MultiVideoManager and lays a media-controller layout over
 * them, with play/pause, mute, fullscreen, exit, a seek bar and a floating chat panel that slides
 * in. Stream data arrives through onUpdate or setLiveStream, which pass the URLs to the manager
 * and refresh the name, the live badge and the countdown state, comparing each against the
 * previous stream. Touches go through a GestureDetector: a tap toggles the controllers, and a
 * runnable posted on a Handler hides them after a timeout; horizontal swipes in fullscreen slide
 * the chat in or out. The owning LiveStreamFragment must be set before stream updates and before
 * any chat or fullscreen action, because those paths call it directly. After destroyThisVideo the
 * manager, the handler and the controller layout are null.
 */
package com.zalsatix.view;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.chat.FloatingChatFragment;
import com.zalsatix.eventbrowser.livestream.LiveStreamAdapter;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.eventbrowser.livestream.VideoUtils.MultiVideoManager;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.LiveStream;
import com.zalsatix.plugins.livestream.LiveStreamListener;
import com.zalsatix.utils.OnSwipeListener;

import java.util.concurrent.TimeUnit;

public class IliVideoView extends FrameLayout implements LiveStreamListener {
    private final static String TAG = "iliVideoView";
    private static final int ANIMATION_DURATION = 700;
    /**
     * Delay for mRunnable, posted both after a tap during playback and after the play button
     * resumes playback while the controllers are shown.
     */
    private final int timeOut = 3000;//3 sec
    /**
     * Created in initializeControllerHandler; removeCallbacks cancels any hide it has pending.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Set while an auto-hide is pending, so repeated taps don't post a second hide; the runnable
     * and removeCallbacks clear it.
     */
    private boolean lock;
    private GestureDetector gestureDetector;
    /**
     * True for the stream given through setLiveStream; onUpdate clears it when a stream with a
     * different id arrives, and the exit button then resets the video instead of leaving.
     */
    protected Boolean onInitialVideo = true;
    //-------------controllers--------------
    private LinearLayout mMediaControllers;
    private ImageView playPause, mDragVideo;
    private LinearLayout playPauseLayout;
    private ImageButton fullSmallScreen, muteUnmute, exitStream;
    private TextView channelName;
    private View progressBar_loadVideo;
    /**
     * Set by fixControllers(false). It gates the chat toggle and swipe-to-chat, and it picks the
     * branch that switchFullScreenAndOrientation takes in portrait fullscreen.
     */
    boolean lockFullScreen;
    private MultiVideoManager mMultiVideoManager;
    private boolean callingActivityStateOnPause;
    private SeekBar seekBar;
    private TextView seekVideoLength;
    private TextView seekCurrentTime;
    private RelativeLayout relativeLayout_chatContainer;
    private FrameLayout frameLayout_floatingView, layout_showChat;
    private ImageView imageView_arrow;
    /**
     * True from the moment displayFloatingView slides the panel in until hideFloatingChat slides
     * it back.
     */
    private boolean floatingChatShowing = false;
    /**
     * Last stream passed to onUpdate; the name and live-badge controllers compare the new stream
     * against it and only update what changed.
     */
    private LiveStream liveStream;
    protected LiveStreamFragment liveStreamFragment;
    private FloatingChatFragment chatFragment;
    /**
     * Mirrors the last argument given to showNonStaticControllers.
     */
    boolean controllersShown;
    /**
     * Result of the fragment's countdown call; showCountDownTimer forwards to the fragment only
     * while this is true.
     */
    boolean counterValid;
    boolean isLandscape;

    public IliVideoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Taps and swipes reach this detector only through onTouchEvent, which forwards every
        // event to it.
        gestureDetector = new GestureDetector(context, new OnSwipeListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap toggles the controllers. When showing them during playback they hide again
                // after timeOut; when paused, or hidden by a tap, any pending hide is cancelled.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    if (controllersShown) {
                        removeCallbacks();
                        showNonStaticControllers(false);
                    } else {
                        if (mMultiVideoManager.getShouldBePlaying()) {
                            showControllersWithAutoHide();
                        } else {
                            removeCallbacks();
                            showNonStaticControllers(true);
                        }
                    }
                    return super.onSingleTapConfirmed(e);
                } else
                    return true;
            }

            @Override
            public boolean onSwipe(Direction direction) {
                // Swipes act on the chat only in fullscreen with chat enabled: left slides the
                // panel in, right slides it out, and other directions fall through to the base
                // listener.
                if (shouldShowFloatingChat() && lockFullScreen) {
                    if (direction == Direction.left) {
                        showFloatingChatWithArrowHandled();
                        return true;
                    } else if (direction == Direction.right) {
                        hideFloatingChatWithArrowHandled();
                        return true;
                    } else {
                        return super.onSwipe(direction);
                    }

                } else
                    return super.onSwipe(direction);
            }
        });
        // The layout is inflated without attaching and is added explicitly later with addView.
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMediaControllers = (LinearLayout) inflater.inflate(R.layout.media_controller, this, false);
        mDragVideo = (ImageView) mMediaControllers.findViewById(R.id.drag_video);
        // createViews runs before addView(mMediaControllers), so any views it adds to this layout
        // come earlier in child order and draw beneath the controllers.
        mMultiVideoManager = new MultiVideoManager(this);
        mMultiVideoManager.createViews(this);
        addView(mMediaControllers);
        // Must run before showNonStaticControllers, which uses the buttons that it looks up.
        initializeControllers();
        // The view starts with the tap-toggled controls hidden.
        showNonStaticControllers(false);
        initializeControllerHandler();
    }

    public void setLiveStreamFragment(LiveStreamFragment liveStreamFragment) {
        this.liveStreamFragment = liveStreamFragment;
    }

    public IliVideoView(final Context context) {
        this(context, null);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The cast requires the parent to supply FrameLayout.LayoutParams; on every pass gravity
        // is forced to centre and the params and bounds go to the manager before the normal child
        // layout.
        FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        params.gravity = Gravity.CENTER;
        mMultiVideoManager.setLayoutParams(params, changed, l, t, r, b);
        super.onLayout(changed, l, t, r, b);
    }

    /*mediacontroller stuff*/

    public void bringControllersToFront() {
        // Raises the controller layout above any children added after it.
        mMediaControllers.bringToFront();
    }

    public void initializeControllerHandler() {
        // The runnable hides the non-static controllers and releases lock. Once destroyThisVideo
        // has nulled the controller layout, a hide that is still queued does nothing.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaControllers != null) {
                    showNonStaticControllers(false);
                    lock = false;
                }
            }
        };
    }

    /**
     * Toggles only the tap-controlled widgets; the channel name, exit button and live badge keep
     * their state. The play icon is refreshed first, so it matches the manager whenever the
     * controls appear.
     */
    public void showNonStaticControllers(boolean b) {
        refreshPauseStartButton();
        playPauseLayout.setVisibility(b ? VISIBLE : INVISIBLE);
        muteUnmute.setVisibility(b ? VISIBLE : INVISIBLE);
        fullSmallScreen.setVisibility(b ? VISIBLE : INVISIBLE);
        // Outside fullscreen, the chat toggle keeps whatever visibility fixControllers or
        // displayFloatingView last gave it.
        if (lockFullScreen && shouldShowFloatingChat()) {
            layout_showChat.setVisibility(b ? VISIBLE : INVISIBLE);
        }
        if (b) {
            // Seek bar and total length appear only for non-live content with a positive length; a
            // length of 0 leaves just the current-time label visible.
            if (mMultiVideoManager.getVideoLength() > 0 && !isLiveStreamLive()) {
                seekBar.setVisibility(VISIBLE);
                seekVideoLength.setVisibility(VISIBLE);
            } else {
                seekBar.setVisibility(INVISIBLE);
                seekVideoLength.setVisibility(INVISIBLE);
            }
            seekCurrentTime.setVisibility(VISIBLE);
            updateSeekbarTiming();
        } else {
            seekBar.setVisibility(INVISIBLE);
            seekVideoLength.setVisibility(INVISIBLE);
            seekCurrentTime.setVisibility(INVISIBLE);
        }
        controllersShown = b;
    }


    public void setLiveStream(LiveStream channel) {
        // onUpdate runs first, then the flag is forced back to true, so this stream becomes the
        // one the exit button treats as initial, even if onUpdate just cleared the flag for a new
        // id.
        onUpdate(channel);
        onInitialVideo = true;
    }


    @Override
    public void onUpdate(LiveStream channel) {
        // Only a change of id marks the view as moved away from its initial video; a first update
        // with no previous stream leaves the flag as it is.
        if (liveStream != null && !liveStream.getId().equals(channel.getId())) {
            onInitialVideo = false;
        }
        videoManagerController(channel);
        nameController(channel);
        liveController(channel);
        timerController(channel);
        // Assigned last, because the name and live-badge controllers compare against the previous
        // stream.
        this.liveStream = channel;
    }

    private void videoManagerController(LiveStream channel) {
        if (channel == null)
            return;
        mMultiVideoManager.setVideosUrls(channel);
    }

    private void nameController(LiveStream channel) {
        if (channel == null)
            return;
        // On the first update the name is always set; after that, setText runs only when the name
        // changes.
        if (liveStream == null || !liveStream.getName().equals(channel.getName()))
            setChannelName(channel.getName());
    }

    private void liveController(LiveStream channel) {
        if (channel == null)
            return;
        // The badge is set on the first stream or when the live state flips, and it is GONE rather
        // than INVISIBLE when the stream isn't live.
        if (liveStream == null || channel.isLive() != liveStream.isLive()) {
            if (mMediaControllers != null) {
                mMediaControllers.findViewById(R.id.liveLogo).setVisibility(channel.isLive() ? VISIBLE : GONE);
            }
        }
    }

    public void pauseVideo() {
        mMultiVideoManager.putOnPause();
    }

    public void startVideo() {
        mMultiVideoManager.putOnPlay();
    }

    private void initializeControllers() {

        playPauseLayout = (LinearLayout) mMediaControllers.findViewById(R.id.playPauseLayout);
        playPause = (ImageView) mMediaControllers.findViewById(R.id.playPause);
        fullSmallScreen = (ImageButton) mMediaControllers.findViewById(R.id.fullSmallScreen);
        muteUnmute = (ImageButton) mMediaControllers.findViewById(R.id.muteUnmute);
        channelName = (TextView) mMediaControllers.findViewById(R.id.channelName);
        progressBar_loadVideo = mMediaControllers.findViewById(R.id.progressBar_loadVideo);
        frameLayout_floatingView = (FrameLayout) mMediaControllers.findViewById(R.id.frameLayout_floatingView);
        layout_showChat = (FrameLayout) mMediaControllers.findViewById(R.id.layout_showChat);
        imageView_arrow = (ImageView) mMediaControllers.findViewById(R.id.imageView_arrow);
        seekBar = (SeekBar) mMediaControllers.findViewById(R.id.seekBar);
        seekVideoLength = (TextView) mMediaControllers.findViewById(R.id.seekVideoLength);
        seekCurrentTime = (TextView) mMediaControllers.findViewById(R.id.seekCurrentTime);
        relativeLayout_chatContainer = (RelativeLayout) mMediaControllers.findViewById(R.id.relativeLayout_chatContainer);
        initializeExitStream();
        initializeControllerListeners();
    }

    protected ImageButton initializeExitStream() {
        exitStream = (ImageButton) mMediaControllers.findViewById(R.id.exitStream);
        return exitStream;
    }


    public void showProgressBar(boolean b) {
        Log.d(TAG, "showProgressBar " + b);
        // While loading, the spinner takes the place of the play/pause icon, and the play/pause
        // click handler ignores taps until the icon is back.
        if (b) {
            progressBar_loadVideo.setVisibility(VISIBLE);
            playPause.setVisibility(GONE);
        } else {
            progressBar_loadVideo.setVisibility(GONE);
            playPause.setVisibility(VISIBLE);
        }
    }


    /**
     * true shows the pause icon, false the play icon.
     */
    public void updatePauseLButtonLayout(boolean pause) {
        if (pause)
            playPause.setImageResource(R.drawable.ic_pause);
        else
            playPause.setImageResource(R.drawable.ic_play);
    }

    private void initializeControllerListeners() {
        Activity activity = (Activity) getContext();

        playPauseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing cancels the auto-hide and keeps the controls on screen. Resuming re-arms
                // the auto-hide only if the controls are already shown, then switches the icon to
                // pause.
                if (playPause.getVisibility() == VISIBLE) {
                    if (mMultiVideoManager.getShouldBePlaying()) {
                        pauseVideo();
                        updatePauseLButtonLayout(false);
                        removeCallbacks();
                        showNonStaticControllers(true);
                    } else {
                        startVideo();
                        if (controllersShown)
                            mHandler.postDelayed(mRunnable, timeOut);
                        updatePauseLButtonLayout(true);
                    }
                }
            }
        });


        fullSmallScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFullScreenAndOrientation();
            }
        });

        setExitStreamOnClickListener();

        muteUnmute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only during playback and changes the device's music stream volume, not the
                // player's. A volume above 1 drops to 0; otherwise it is set to half the maximum
                // by integer division, so a maximum of 15 gives 7, and a volume of exactly 1 is
                // raised, not muted.
                if (mMultiVideoManager.isPlaying()) {
                    AudioManager audioManager = ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE));
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    Log.i("volume", "" + volume);
                    if (volume > 1) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        muteUnmute.setImageResource(R.drawable.ic_unmute);
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
                        muteUnmute.setImageResource(R.drawable.ic_mute);
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, because setProgress calls from updateSeekbarTiming
                // report fromUser as false and don't loop back into setTime.
                if (fromUser && mMultiVideoManager != null) {
                    if (mMultiVideoManager.isSeekable()) {
                        mMultiVideoManager.setTime(progress);
                        updateSeekbarTiming();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // onSeekStart and onSeekEnd bracket the drag, so the manager knows a seek is in
                // progress between the setTime calls.
                if (mMultiVideoManager != null)
                    mMultiVideoManager.onSeekStart();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mMultiVideoManager != null)
                    mMultiVideoManager.onSeekEnd();
            }
        });
        layout_showChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFloatingChat();
            }
        });
    }

    private void handleFloatingChat() {
        if (!floatingChatShowing) {
            showFloatingChatWithArrowHandled();
        } else {
            hideFloatingChatWithArrowHandled();
        }
    }

    private void showFloatingChatWithArrowHandled() {
        // Guarded, so a repeated show doesn't restart the animations; the arrow rotates to 180
        // when the chat opens and back to 0 when it closes.
        if (!floatingChatShowing) {
            animateArrowForShowingChat(180);
            showFloatingChat();
        }
    }

    private void hideFloatingChatWithArrowHandled() {
        if (floatingChatShowing) {
            animateArrowForShowingChat(0);
            hideFloatingChat();
        }

    }

    private void animateArrowForShowingChat(int rotationDegree) {
        imageView_arrow.animate()
                .rotation(rotationDegree)
                .setDuration(ANIMATION_DURATION)
                .start();
    }

    private void hideFloatingChat() {
        // Unlike displayFloatingView(false), this leaves visibility unchanged and only animates
        // both views back to a translation of 0.
        floatingChatShowing = false;
        animateTranslationX(layout_showChat, 0);
        animateTranslationX(frameLayout_floatingView, 0);
    }

    /**
     * Animates to an absolute offset, not by a delta, so repeated calls with the same value leave
     * the view where it is.
     */
    private void animateTranslationX(final View view, int fixedValue) {
        view.animate()
                .translationX(fixedValue)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    private void showFloatingChat() {
        displayFloatingView(true);
    }

    private boolean isLiveStreamLive() {
        return liveStream != null && liveStream.isLive();
    }

    /**
     * Both labels use the hour format when the length or the time is at least one hour, so they
     * line up. For example, length 3,725,000 gives "01:02:05".
     */
    public void updateSeekbarTiming() {
        // Returns early after destroyThisVideo, when the manager is null.
        if (mMultiVideoManager == null)
            return;
        // The long values are narrowed to int, which holds milliseconds up to about 596 hours.
        int time = (int) mMultiVideoManager.getTime();
        int length = (int) mMultiVideoManager.getVideoLength();
        Log.d(TAG, "updateSeekbarTiming length: " + length + " time= " + time);
        boolean hasHour = false;
        // 3,600,000 ms is one hour.
        if (length >= 3600000 || time >= 3600000)
            hasHour = true;
        // For live or unknown-length content only the current-time label changes, and the seek bar
        // keeps its last max and progress.
        if (length > 0 && !isLiveStreamLive()) {
            seekBar.setMax(length);
            seekBar.setProgress(time);
            String videoLength = formatTime(length, hasHour);
            seekVideoLength.setText(videoLength);
        }

        String timeLabel = formatTime(time, hasHour);
        seekCurrentTime.setText(timeLabel);
    }

    /**
     * Minutes are taken modulo 60, so without the hour field 3,725,000 ms would read "02:05"; that
     * is why updateSeekbarTiming picks hasHour from either value. 125,000 ms gives "02:05".
     */
    private String formatTime(long time, boolean hasHour) {
        if (hasHour)
            return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(time),
                    TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1));
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1));
    }

    public void updateSeekViews(boolean enable) {
        // Enables or disables dragging only; visibility stays with showNonStaticControllers.
        seekBar.setEnabled(enable);
    }


    protected void setExitStreamOnClickListener() {
        // The context must be an Activity, because the cast happens when the listener is
        // installed, not on click.
        final Activity activity = (Activity) getContext();
        exitStream.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After moving to another stream, a press asks the fragment to reset and marks the
                // view as initial again. On the initial video, a PageActivity on a later page
                // returns to page 0, on page 0 it exits, and any other activity is finished.
                if (!onInitialVideo) {
                    liveStreamFragment.resetVideo();
                    onInitialVideo = true;
                } else {
                    if (activity instanceof PageActivity) {
                        PageActivity pageActivity = (PageActivity) activity;
                        if (pageActivity.getCurrent() > 0) {
                            pageActivity.openPage(0);
                        } else {
                            pageActivity.exitPageActivity();
                        }
                    } else {
                        activity.finish();
                    }
                }
            }
        });
    }

    private FloatingChatFragment getChatFragment() {
        // Builds the fragment lazily and caches it. It needs the resource flag, a stream with
        // chat, the fragment's adapter and a chat node in that adapter; if any is missing it
        // returns null and tries again on the next call. Once cached, the same instance is
        // returned for any later stream that has chat.
        if (!shouldShowFloatingChat())
            return null;
        if (!liveStream.hasChat())
            return null;
        if (chatFragment == null) {
            LiveStreamAdapter adapter = liveStreamFragment.getLiveStreamAdapter();
            if (adapter != null) {
                Node chatNode = adapter.getChatNodeInAdapter();
                if (chatNode != null) {
                    chatFragment = IliApplication.getInstance().getDispatcher().getFloatingChatFragmentInstance();
                    Bundle bundle = new Bundle();
                    // The chat node reaches the fragment as a serializable argument under the key
                    // "node".
                    bundle.putSerializable("node", chatNode);
                    chatFragment.setArguments(bundle);
                    return chatFragment;
                } else
                    return null;
            } else
                return null;
        } else {
            return chatFragment;
        }

    }

    private boolean shouldShowFloatingChat() {
        // Requires both the showFloatingChat resource flag and a current stream that has chat.
        return getResources().getBoolean(R.bool.showFloatingChat) && liveStream != null && liveStream.hasChat();
    }

    private void displayFloatingView(boolean show) {
        // Showing adds the fragment to the owning fragment's child manager only once, tagged with
        // the class's simple name so later calls find it, then slides the panel and its toggle
        // left. Hiding sets both views to GONE without touching floatingChatShowing, so
        // fixControllers(false) can bring the panel back.
        if (show) {
            FloatingChatFragment chatFragment = getChatFragment();
            if (chatFragment != null) {

                if (liveStreamFragment.getChildFragmentManager().findFragmentByTag(FloatingChatFragment.class.getSimpleName()) == null)
                    liveStreamFragment.getChildFragmentManager()
                            .beginTransaction()
                            .add(R.id.frameLayout_floatingView, chatFragment, FloatingChatFragment.class.getSimpleName())
                            .commit();
                frameLayout_floatingView.setVisibility(VISIBLE);
                if (!floatingChatShowing) {
                    floatingChatShowing = true;
                    // Negative, so the views move left; a floatingChatWidth of 300 px moves both
                    // to -300.
                    int widthChange = -(getResources().getDimensionPixelSize(R.dimen.floatingChatWidth));
                    animateTranslationX(frameLayout_floatingView, widthChange);
                    animateTranslationX(layout_showChat, widthChange);
                }
            }
        } else {
            frameLayout_floatingView.setVisibility(GONE);
            layout_showChat.setVisibility(GONE);
        }
    }


    public void fixControllers(boolean lockOrientation) {
        // true clears lockFullScreen, shows the fullscreen icon and hides the chat views; false
        // sets lockFullScreen, shows the exit-fullscreen icon and makes the panel visible again if
        // the chat was open.
        if (lockOrientation) {
            lockFullScreen = false;
            fullSmallScreen.setImageResource(R.drawable.ic_fullscreen);
            displayFloatingView(false);
        } else {
            lockFullScreen = true;
            fullSmallScreen.setImageResource(R.drawable.ic_fullscreen_exit);
            if (floatingChatShowing) {
                frameLayout_floatingView.setVisibility(VISIBLE);
            }
        }
    }


    public void switchFullScreenAndOrientation() {

        // In portrait fullscreen, the chat container toggles between being placed below
        // playPauseLayout and having no BELOW rule, and the fragment is told the new state;
        // otherwise the fragment is asked to change orientation.
        if (isPortraitFullScreen()) {
            if (lockFullScreen) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout_chatContainer.getLayoutParams();
                // removeRule exists only from API 17, so on older devices the BELOW rule stays
                // even though setFullScreen(false) still runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.removeRule(RelativeLayout.BELOW);
                }
                relativeLayout_chatContainer.setLayoutParams(params);
                liveStreamFragment.setFullScreen(false);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout_chatContainer.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.playPauseLayout);
                relativeLayout_chatContainer.setLayoutParams(params);
                liveStreamFragment.setFullScreen(true);
            }
        } else {
            liveStreamFragment.requestOrientationChange();
        }

    }

    public boolean isPortraitFullScreen() {
        return mMultiVideoManager.isPortraitFullScreen();
    }


    private void showControllersWithAutoHide() {
        // lock blocks a second post while one hide is already pending.
        if (mMediaControllers != null && !lock) {
            lock = true;
            showNonStaticControllers(true);
            mHandler.postDelayed(mRunnable, timeOut);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch is consumed, so the detector gets full gesture sequences; returning false on
        // ACTION_DOWN would stop the later events of that gesture from arriving.
        gestureDetector.onTouchEvent(ev);
        return true;
    }


    public void refreshPauseStartButton() {
        if (mMultiVideoManager == null || playPause == null)
            return;
        // Uses getShouldBePlaying rather than isPlaying, the same test the play/pause click
        // handler makes.
        if (mMultiVideoManager.getShouldBePlaying()) {
            playPause.setImageResource(R.drawable.ic_pause);
        } else {
            playPause.setImageResource(R.drawable.ic_play);
        }
    }

    public boolean isPlaying() {
        return mMultiVideoManager != null && mMultiVideoManager.isPlaying();
    }

    public interface VideoView {
        void onReadyToStartVideo(IliVideoView videoView);
    }

    public interface LockStatus {
        void onLock();

        void onUnLock();

        void requestOrientationChange();
    }

    public static class VideoViewFactory {
        public IliVideoView create(final Context context) {
            return new IliVideoView(context);
        }

        public IliVideoView create(final Context context, @Nullable AttributeSet attrs) {
            return new IliVideoView(context, attrs);
        }
    }

    public void destroyThisVideo() {
        // Pauses if playing, then releases the videos and drops the manager, handler and
        // controller references; any further call that uses the manager would find it null.
        if (mMultiVideoManager.isPlaying())
            mMultiVideoManager.putOnPause();
        mMultiVideoManager.destroyVideos();
        mMultiVideoManager = null;
        mHandler = null;
        mMediaControllers = null;
        System.gc();
    }

    public void setCallingActivityStateOnPause(boolean b) {
        callingActivityStateOnPause = b;
    }

    public boolean isCallingActivityStateOnPause() {
        return callingActivityStateOnPause;
    }

    public void setChannelName(final String channelNameStr) {
        String name = channelNameStr + "   ";
        this.channelName.setText(name);
    }

    private void timerController(LiveStream channel) {
        if (channel == null)
            return;
        // Requires liveStreamFragment to be set; its result decides whether later
        // showCountDownTimer calls are forwarded.
        counterValid = liveStreamFragment.countDownToScheduledStartTime(channel);
    }

    public void setCounterValid(boolean b) {
        counterValid = b;
    }

    public void showCountDownTimer(boolean show) {
        if (liveStreamFragment != null && counterValid) {
            liveStreamFragment.showCountDownTimer(show);
        }
    }

    public ImageView getDragVideo() {
        return mDragVideo;
    }

    public View getStaticControllerView() {
        // Searches this view's whole tree, so it finds ids inside the inflated controller layout.
        return this.findViewById(R.id.bottom_controllers_static);
    }

    public LinearLayout getMediaControllers() {
        return mMediaControllers;
    }

    /**
     * When activity pauses
     */
    public void onActivityPause() {
        // Controls stay visible with no pending auto-hide while the activity is paused.
        mMultiVideoManager.onActivityPause();
        removeCallbacks();
        showNonStaticControllers(true);
    }

    public void onActivityResume() {
        mMultiVideoManager.onActivityResume();
    }

    public String getShareUrl() {
        // Requires a stream to have been set through onUpdate or setLiveStream.
        return this.liveStream.getShareMessage();
    }

    public void removeCallbacks() {
        // When the handler is null, as after destroyThisVideo, nothing is removed; lock is still
        // cleared, so the next tap during playback can post a fresh auto-hide.
        if (mHandler != null && mRunnable != null)
            mHandler.removeCallbacks(mRunnable);
        lock = false;
    }
}
