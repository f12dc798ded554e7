/*
 * Shows one live stream as a video player above a swipeable set of tabs, and builds those tabs
 * from the chat flag and squares of the LiveStream model held by the fragment's Node. Streams that
 * are not static are polled every QUERY_SERVER_FOREGROUND milliseconds by a Timer. Each fetched
 * node updates the plugins and the video and then rebuilds the tabs, but while the pager is
 * scrolling the rebuild is held in mUpdateNode until the next page selection. The fragment also
 * runs the gift purchase dialog, the countdown to a scheduled start, and the fullscreen and
 * drag-to-resize layout of the video. onCreate reads the node and reports presence. onResume
 * starts the tabs or the polling, onPause stops polling and pauses playback, and onDestroy
 * releases the video view.
 */
package com.zalsatix.eventbrowser.livestream;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.BalanceConfigUser;
import com.zalsatix.eventbrowser.chat.ChatFragment;
import com.zalsatix.eventbrowser.page.PageFragment;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.model.Chat;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Square;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.network.AuthErrorCode;
import com.zalsatix.network.CreditsNetworkResponseHandler;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.plugins.IFragmentPlugin;
import com.zalsatix.plugins.livestream.LifeStreamViewersPlugin;
import com.zalsatix.plugins.livestream.LiveStreamListener;
import com.zalsatix.plugins.livestream.SharePlugin;
import com.zalsatix.plugins.livestream.VotePlugin;
import com.zalsatix.utils.AnalyticsTracker;
import com.zalsatix.view.IliVideoView;
import com.zalsatix.view.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveStreamFragment extends IliFragment
		implements TileListFragment.Callback, PageFragment.Callback,
		EmoticonsFragment.Callback, IliVideoView.LockStatus,
		TileFragment.LiveStreamListener, ChatFragment.GiftOpener
{
	/**
	 * Last scroll state reported by InternalPageChangeListener. handleGetLiveStream compares it
	 * with SCROLL_STATE_IDLE to decide whether a fetched stream is applied now or deferred.
	 */
	private int mScrollState;
	/**
	 * Server time of the most recently applied refresh, set in doSetupPagesUnderSquare after
	 * setNode has swapped in the new stream.
	 */
	private Date lastUpdate;
	/**
	 * Pending refresh saved while the pager is not idle. It is cleared in the finally block of
	 * doSetupPagesUnderSquare, whether or not applying it succeeded.
	 */
	private Node mUpdateNode;
	/**
	 * True while mUpdateNode holds a refresh that onPageSelected must apply.
	 */
	private boolean mUpdateWhenIdle;

	protected IliVideoView videoView;	
	private ViewPager secondView;
	protected SlidingTabLayout slidingTabLayout;
	private LinearLayout container, secondViewContainer, rootView;
	private ImageView dragVideo;
	public static String INTENT_TILE_NODE;
	/**
	 * Set once in the static block, so every instance gives its video view the same id.
	 */
	public static int VIDEO_PLAYER_ID;
	public static final String EMOTICONS_FRAGMENT_TAG = "EMOTICONS_FRAG";
	private int screenHeight;
	private LiveStream liveStream;
	/**
	 * Polling period in milliseconds passed to startTimer, so live streams are fetched every 10
	 * seconds while the fragment is resumed.
	 */
	public static final int QUERY_SERVER_FOREGROUND = 10000;
	private static final String TAG = "com.zalsatix.eventbrowser.livestream.LiveStreamFragment";	
	protected int slidingTabsBackgroundColor = Color.WHITE;
	protected int slidingTabsTextColor = Color.BLACK;
	public static final int EMOTICON_WIDTH = 30;
	public static final int EMOTICON_HEIGHT = 28;
	private LiveStreamAdapter liveStreamAdapter;
	private LinearLayout counterView;
	private TextView daysView;
	private TextView hoursView;
	private TextView minutesView;
	private TextView secondsView;
	private CountDownTimer countDownTimerForNextLive;
	private IliActivity callingActivity;
	/**
	 * Set by onClickStreamListener and cleared by resetVideo. While it is true, updateLiveStream
	 * drops any stream that has no Vimeo id.
	 */
	private boolean onVimeo = false;
	/**
	 * Weak, so a TileFragment the pager has destroyed can still be collected; updateLastFragment
	 * unfocuses it only if it is still alive.
	 */
	private WeakReference<TileFragment> lastFragment;
	private Timer timer;
	/**
	 * Counter behind generateViewId on older API levels; it starts at 1 so that 0 is never handed
	 * out.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	static
	{
		// View.generateViewId exists only from API 17 (JELLY_BEAN_MR1), so earlier devices use the
		// local copy below.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			VIDEO_PLAYER_ID = generateViewId();
		else
			VIDEO_PLAYER_ID = View.generateViewId();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The host activity must be an IliActivity; the cast reference is used later for window
		// flags, orientation flips and screen dimensions.
		callingActivity = (IliActivity) getActivity();
		// Keeps the display awake while the stream is shown. onPause clears the flag and onResume
		// adds it again.
		callingActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		Bundle args = getArguments();
		// The arguments must carry a Serializable Node under "node" whose model is a LiveStream,
		// otherwise the cast on the next line fails.
		node = (Node) args.getSerializable("node");

		liveStream = (LiveStream) node.getModel();

		// screen parameters
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Used only by the drag listener to clamp the video height between 20% and 98% of the
		// screen.
		screenHeight = displayMetrics.heightPixels;

		addPlugins();

		// Presence and the analytics view are sent once per creation; later refreshes send them
		// again only when the stream id changes.
		sendLiveStreamOpened(liveStream);
	}

	/**
	 * Chooses the hit endpoint by whether the stream has a Vimeo id, and sends nothing when the
	 * stream id is null. Every response callback is empty, so failures are silently ignored.
	 */
	public void sendPresence(LiveStream stream)
	{

		if (stream.getId() != null)
		{
			if (stream.getVimeoId() != null)
			{
				IliApplication.getInstance().getIliRequester().
						sendVideoHit(stream.getId(), new NetworkResponseHandler<JsonNull>()
						{
							@Override
							public void onSuccess(JsonNull result)
							{

							}

							@Override
							public void handleCommonErrorBehaviour()
							{

							}

							@Override
							public void onRequestAddedToQueue(int i)
							{

							}
						});
			}
			else
			{
				IliApplication.getInstance().getIliRequester().
						sendLivestreamViewHit(stream.getId(), new NetworkResponseHandler<JsonNull>()
				{
					@Override
					public void onSuccess(JsonNull result)
					{

					}

					@Override
					public void handleCommonErrorBehaviour()
					{

					}

					@Override
					public void onRequestAddedToQueue(int i)
					{

					}
				});
			}
		}
	}

	/**
	 * Base plugin set; the VotePlugin is added or removed later by manageVotePlugin, depending on
	 * each refreshed stream.
	 */
	protected void addPlugins()
	{
		addPlugin(new LifeStreamViewersPlugin());
		addPlugin(new SharePlugin());
	}

	@Override
	public void setNode(Node node)
	{
		super.setNode(node);
		// Keeps liveStream in step with the node, so a refresh applied through
		// doSetupPagesUnderSquare replaces the stream the tabs are built from.
		liveStream = (LiveStream) node.getModel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.e("live stream", "fragment on create view");
		rootView = (LinearLayout)inflater.inflate(R.layout.livestream_fragment, container, false);

		initializeCounterViews();

		// The dispatcher supplies the concrete player. Adding it at index 0 of the placeholder
		// puts it beneath the placeholder's other children.
		videoView = IliApplication.getInstance().getDispatcher().getVideoViewInstance(getContext(), null);

		videoView.setLiveStreamFragment(this);
		// The 200dp height is provisional; setDefaultVideoPortraitDimensions replaces it with a
		// width-based height further down this method.
		videoView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, IliActivity.dpToPixels(200)));
		videoView.setLiveStream(liveStream);
		videoView.setCallingActivityStateOnPause(false);
		videoView.setBackgroundColor(getResources().getColor(R.color.black));
		videoView.setId(VIDEO_PLAYER_ID);
		((FrameLayout) rootView.findViewById(R.id.video_view_placeHolder)).addView(videoView, 0);
		dragVideo = videoView.getDragVideo();

		slidingTabLayout = rootView.findViewById(R.id.stream_sliding_tabs);
		slidingTabsBackgroundColor = ((IliActivity) getActivity()).getActionbarBackgroundColor();

		secondViewContainer = rootView.findViewById(R.id.second_view_container);
		secondView = rootView.findViewById(R.id.second_view);
		// Keeps three pages on each side of the current one alive, so swiping between chat and
		// tile tabs does not recreate them.
		secondView.setOffscreenPageLimit(3);

		// Playback starts automatically only when the fragment is visible to the user;
		// setUserVisibleHint pauses it again when it is hidden.
		if (getUserVisibleHint())
			startVideo();

		setDefaultVideoPortraitDimensions();
		initializeDragVideo();



		super.onCreateViewEnd(inflater, rootView, savedInstanceState);
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			Log.d("LiveStreamFragment", "setUserVisibleHint is visible now");
		}
		else
		{
			Log.d("LiveStreamFragment", "setUserVisibleHint is not visible anymore");
			// Only the hidden case acts; becoming visible again does not restart the video here.
			pauseVideo();
		}
	}

	private void initializeDragVideo()
	{

		dragVideo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The listener returns true for every event, including ACTION_DOWN, so it keeps
				// the whole gesture and receives the MOVE events that resize the video.
				int action = event.getAction();
				switch (action){
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_MOVE:
						int y = (int) event.getRawY();
						// Clamps the finger position to the middle band of the screen. With
						// screenHeight 2000, y stays between 400 and 1960, so a touch at y=100
						// resizes the video to 400.
						y = Math.max(y, screenHeight * 20/100);
						y = Math.min(y, screenHeight * 98/100);
						moveVideoAlongTheYAxis(y);
						break;
				}
				return true;
			}
		});
	}

	public void animateSecondView()
	{
		 // Starts the container higher by the screen height minus the video height and slides it
		 // into place over two seconds. For example, with a 1920 px screen and a 608 px video it
		 // starts 1312 px up.
		 TranslateAnimation animate = new TranslateAnimation(
				0,                 // fromXDelta
				0,                 // toXDelta
				-(callingActivity.getScreenDimensions().y - videoView.getHeight()),  // fromYDelta
				0);                // toYDelta
		animate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		animate.setDuration(2000);
		secondViewContainer.startAnimation(animate);

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes the current node, which after a refresh may differ from the one in the arguments,
		// under the same key onCreate reads.
		outState.putSerializable("node", node);
		super.onSaveInstanceStateEnd(outState);
	}

	@Override
	public void onResume()
	{
		Log.e("live stream", "fragment resumed");
		callingActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Builds the tabs or starts polling. openDefaultTab does nothing until an adapter exists,
		// so on a first polling resume the default tab is chosen later, when setupPagesUnderSquare
		// creates the adapter.
		triggeringController();
		openDefaultTab();

		videoView.setLiveStreamFragment(this);
		videoView.setCallingActivityStateOnPause(false);
		videoView.refreshPauseStartButton();
		videoView.onActivityResume();
		// Reapplies the fullscreen or portrait layout in case the orientation changed while the
		// fragment was paused.
		setFullScreen(callingActivity.isScreenLandscape());
		super.onResume();
		super.onResumeEnd();
	}

	protected void triggeringController()
	{
		// Static streams build their tabs once from the current model. Live streams are polled,
		// and the first fetch runs immediately because the Timer delay is 0.
		if (liveStream.isStatic())
		{
			setupPagesUnderSquare(null);
		}
		else
		{
			startTimer(QUERY_SERVER_FOREGROUND);
		}

	}

	@Override
	public void onPause()
	{
		// Polling stops first, so no fetch can update the UI while the fragment is paused.
		stopTimer();
		if (videoView.isPlaying())
			videoView.pauseVideo();
		videoView.onActivityPause();

		callingActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Tells the player its host is paused; onResume and onCreateView set this back to false.
		videoView.setCallingActivityStateOnPause(true);
		super.onPause();
		super.onPauseEnd();
	}

	@Override
	public void onDestroy()
	{
		Log.e("live stream", "fragment destroyed");
		stopTimer();

		// The player is released and nulled here; pauseVideo, startVideo and updateLiveStream all
		// tolerate a null videoView afterwards.
		if (videoView != null) {
			videoView.destroyThisVideo();
			videoView = null;
			System.gc();
		}
		// Cancelling stops countdown ticks from writing into destroyed text views.
		if (countDownTimerForNextLive != null)
			countDownTimerForNextLive.cancel();

		try {
			if (secondView != null)
				secondView.removeAllViews();
		} catch (Exception skip) {}

		try
		{
			super.onDestroy();
		}
		catch (Exception e) {}
		super.onDestroyEnd();
	}

	public void startTimer(int milliseconds)
	{
		// Cancelling any running Timer first means repeated onResume calls never leave two polling
		// timers alive.
		stopTimer();
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// TimerTask runs on the Timer's own thread; this call only issues the network
				// request.
				LiveStreamFragment.this.handleGetLiveStream();
			}
		}, 0, milliseconds);
	}

	public void stopTimer()
	{
		if (timer != null)
		{
			try
			{
				timer.cancel();
			}
			catch (Throwable e)
			{

			}
		}
		// Always nulled, because a cancelled java.util.Timer cannot schedule again, so startTimer
		// must create a new one.
		timer = null;
	}

	/*****************************************************************************************
	 * 
	 * 
	 * Below are implementations of abstract methods of EmoticonsFragment.Callback interface.
	 * 
	 * 
	 *****************************************************************************************/

	public void setCredits(int credits)
	{
		// Updates the balance only while the emoticon panel added by showGiftFragment is present
		// under its tag.
		Fragment fragment = getChildFragmentManager().findFragmentByTag(EMOTICONS_FRAGMENT_TAG);
		if (fragment != null)
		{
			((EmoticonsFragment) fragment).setViewCoins(credits);
		}
	}

	@Override
	public void clickedEmoticon(final Emoticon emot)
	{
		// Gifts go into chat, so a click is ignored unless the page currently shown is a
		// ChatFragment.
		Fragment fragment = liveStreamAdapter.getCurrentFragment();

		String name = emot.getName();

		final int price = emot.getPrice();

		if (fragment == null || !(fragment instanceof ChatFragment))
		{
			return;
		}

		// The dialog is built only when the login check returns true.
		if (!IliApplication.getInstance().getDispatcher().getProrofileDataRequired().loginRequired(getContext(), false))
			return;

		final Dialog dialog = new Dialog(callingActivity, R.style.AppSpecializedDialogs);
		dialog.setContentView(R.layout.buy_emoticons_dialog);

		final NumberPicker picker = dialog.findViewById(R.id.emoticons_dialog_number_picker);

		final TextView nameView = dialog.findViewById(R.id.emoticons_dialog_name);
		final TextView totalValueView = dialog.findViewById(R.id.emoticons_dialog_total_value);
		final TextView view = dialog.findViewById(R.id.currency_name);
		final Button positiveButton = dialog
				.findViewById(R.id.emoticons_dialog_positive_button);
		final Button negativeButton = dialog
				.findViewById(R.id.emoticons_dialog_negative_button);

		dialog.setTitle(R.string.sendGift);

		picker.setFormatter(new NumberPicker.Formatter()
		{
			@Override
			public String format(int value)
			{
				// Formats with the English locale so picker digits do not change with the device
				// language.
				return String.format(Locale.ENGLISH, "%d", value);
			}
		});
		// The count runs from 1 to 100 and stops at both ends instead of wrapping.
		picker.setMinValue(1);
		picker.setMaxValue(100);
		picker.setWrapSelectorWheel(false);

		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				// Total is count times unit price; for example, 3 gifts at price 25 show 75.
				totalValueView.setText(newVal * price + "");
			}
		});

		// A null name leaves the label empty; otherwise the name is followed by the forWord
		// string.
		name = name == null ? "" : name + " " + getString(R.string.forWord);
		nameView.setText(name);
		totalValueView.setText("" + picker.getValue() * price);
		IliApplication.getInstance().loadBalanceConfiguration(new BalanceConfigUser()
		{

			@Override
			public void onConfigReady(@Nullable BalanceConfig config)
			{
				// Without a balance configuration the label falls back to the credits string;
				// otherwise it shows the main purchasable currency name plus the question mark
				// string.
				if (config == null)
				{
					view.setText(R.string.credits);
					return;
				}

				String purchacableCurency = config.getMainPurchasableCurrency().getName();

				view.setText(purchacableCurency
						+ " " + getString(R.string.questionMark));
			}
		});


		negativeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// A dismissal is tracked with a count of 0, because nothing was bought.
				IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().trackLivestreamGiftDismiss(getContext(), liveStream, emot, 0);
			}
		});

		positiveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int number = picker.getValue();
				ChatFragment chatFragment = (ChatFragment) fragment;

				// The purchase runs only when a billing manager exists, but the dialog is
				// dismissed and the send is tracked in either case.
				if (IliApplication.getInstance().getBillingManager() != null)
				{
					new BuyEmoticansTask(number, emot, chatFragment).butEmoticans();
				}

				if (dialog != null)
				{
					dialog.dismiss();
				}
				IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().trackLivestreamGiftSend(getContext(), liveStream, emot, number);
			}
		});

		dialog.show();
	}

	private void setDividerColor(NumberPicker picker, ColorDrawable color)
	{

		if (picker == null)
			return;

		final int count = picker.getChildCount();
		for (int i = 0; i < count; i++)
		{
			try
			{
				Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
				dividerField.setAccessible(true);
				dividerField.set(picker, color);
				picker.invalidate();
			}
			catch (Exception e)
			{
				Log.w("setDividerColor", e);
			}
		}
	}

	protected void hideDragVideo()
	{
		dragVideo.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean closeEmoticons()
	{
		// Returns false when no panel is showing, so the caller can handle back itself. Popping
		// inclusively removes the back stack entry that showGiftFragment added under this tag.
		if (getChildFragmentManager().findFragmentByTag(EMOTICONS_FRAGMENT_TAG) == null)
			return false;

		getChildFragmentManager().popBackStack(EMOTICONS_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		return true;
	}

	@Override
	public void onLock()
	{
		// Locking, as in fullscreen, hides the drag handle so the video cannot be resized, and
		// passes false to fixControllers; onUnLock reverses both.
		hideDragVideo();
		videoView.fixControllers(false);
	}

	@Override
	public void onUnLock()
	{
		dragVideo.setVisibility(View.VISIBLE);
		videoView.fixControllers(true);
	}

	//from not fullscreen to fullscreen and fullscreen to not fullscreen
	@Override
	public void requestOrientationChange()
	{
		// Flipping the orientation leads to onConfigurationChanged, which switches the fullscreen
		// layout.
		callingActivity.flipOrientation();
	}

	@Override
	public void onClickStreamListener(LiveStream liveStream)
	{
		// The flag is set before the update, so the clicked stream must itself carry a Vimeo id to
		// be applied.
		onVimeo = true;
		updateLiveStream(liveStream);
	}

	private void updateLiveStream(LiveStream liveStream)
	{
		// While on Vimeo, any stream without a Vimeo id, including a polled one, leaves plugins,
		// video and presence unchanged.
		if (onVimeo && liveStream.getVimeoId() == null)
			return;
		managePlugins(liveStream, onVimeo);
		if (videoView != null)
			videoView.onUpdate(liveStream);
		// Compares against the field, which handleGetLiveStream has not yet replaced, so a
		// different incoming id triggers new presence and analytics.
		if (!this.liveStream.getId().equals(liveStream.getId()))
			sendLiveStreamOpened(liveStream);
	}

	private void sendLiveStreamOpened(LiveStream liveStream)
	{
		sendPresence(liveStream);
		AnalyticsTracker analyticsTrackerInstance =
				IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance();
		if (analyticsTrackerInstance != null)
			analyticsTrackerInstance.trackLivestreamView(getContext(), liveStream);
	}

	private void fixTabColors(LiveStream liveStream)
	{
		int selectedTextColor;
		int unselectedTextColor;
		int indicatorColor;
		// The nav background color becomes the selected tab text color and the nav font color the
		// unselected one. Null or empty values fall back to the protected defaults.
		String tempColor = liveStream.getNavBgColor();
		if (tempColor != null && !tempColor.isEmpty())
			selectedTextColor = Color.parseColor(liveStream.getNavBgColor());
		else
			selectedTextColor = slidingTabsBackgroundColor;

		tempColor = liveStream.getNavFontColor();
		if (tempColor != null && !tempColor.isEmpty())
			unselectedTextColor = Color.parseColor(liveStream.getNavFontColor());
		else
			unselectedTextColor = slidingTabsTextColor;

		tempColor = liveStream.getNavLineColor();
		// The indicator color is set only when the stream supplies one; otherwise the layout keeps
		// whatever it already had.
		if (tempColor != null && !tempColor.isEmpty())
		{
			indicatorColor = Color.parseColor(liveStream.getNavLineColor());
			slidingTabLayout.setSelectedIndicatorColors(indicatorColor);
		}
		customizeSlidingTabLayout(selectedTextColor, unselectedTextColor);
	}

	protected void customizeSlidingTabLayout(int selectedTextColor, int unSelectedTextColor)
	{
		slidingTabLayout.setParameters(selectedTextColor, unSelectedTextColor,
				IliActivity.getTypeFace(), 10, 7);
	}

	protected void managePlugins(LiveStream liveStream, boolean onVimeo)
	{
		// Runs the vote check first, then passes the new stream to every plugin that implements
		// LiveStreamListener.
		manageVotePlugin(liveStream);
		for (IFragmentPlugin plugin : getPluginList())
		{
			if (plugin instanceof LiveStreamListener)
				((LiveStreamListener) plugin).onUpdate(liveStream);
		}
	}

	/**
	 * A stream with voting enabled gets the vote plugin in its controller bar; one without loses it.
	 */
	private void manageVotePlugin(LiveStream liveStream)
	{
		// Finds the attached VotePlugin, if any. A new one is created only when a view exists,
		// because its view is built into getView().
		VotePlugin votePlugin = null;
		for (IFragmentPlugin plugin : getPluginList())
		{
			if (plugin instanceof VotePlugin)
				votePlugin = (VotePlugin) plugin;
		}
		if (liveStream.hasVotingEnabled() && votePlugin == null && getView() != null)
		{
			votePlugin = new VotePlugin();
			addPlugin(votePlugin);
			votePlugin.onCreateView(this, LayoutInflater.from(getContext()), getView(), null);
		}
		else if (!liveStream.hasVotingEnabled() && votePlugin != null)
		{
			removePlugin(votePlugin);
		}
	}

	public void resetVideo()
	{
		// Leaves Vimeo mode and reapplies the current stream, so the player returns to it.
		onVimeo = false;
		updateLiveStream(liveStream);
	}

	void handleGetLiveStream()
	{
		if (liveStream != null)
		{
			IliApplication.getInstance().getIliRequester().
					getLiveStream(liveStream.getId(), new NetworkResponseHandler<Node>()
							{
								@Override
								public void onSuccess(Node node)
								{

									// updateLiveStream runs before setNode so the id comparison
									// sees the old stream. Tabs are then rebuilt now if the pager
									// is idle, or deferred until the next page selection.
									LiveStream liveStream = (LiveStream) node.getModel();
									updateLiveStream(liveStream);
									if (mScrollState == ViewPager.SCROLL_STATE_IDLE)
										doSetupPagesUnderSquare(node, null);
									else
										setupPagesUnderSquareWhenIdle(node);
								}

								@Override
								public void handleCommonErrorBehaviour()
								{

								}

								@Override
								public void onRequestAddedToQueue(int i)
								{

								}
							}
					);
		}
	}

	public LiveStreamAdapter getLiveStreamAdapter()
	{
		return liveStreamAdapter;
	}

	protected void setupPagesUnderSquare(Integer restoreIndex)
	{
		// The tab order is: a chat tab first when the stream has chat, then one entry per square,
		// with the whole list reversed for right-to-left layouts.
		ArrayList<Node> children = new ArrayList<>();

		if (liveStream.hasChat())
		{
			Chat chat = new Chat(liveStream.getId(), liveStream.getPrivateChat());
			chat.setShowChattersCount(liveStream.getShowChattersCount());
			Node chatNode = new Node("chat-" + liveStream.getId(), NodeType.Chat.name(), chat);
			children.add(chatNode);
		}

		Square[] squares = liveStream.getStreamSquares();

		for (Square square : squares)
		{
			String squareId = square.getId();
			// Square ids are cut at the first underscore before the child lookup, so "12_3" looks
			// up child "12".
			if (squareId.indexOf('_') != -1)
			{
				squareId = squareId.substring(0, squareId.indexOf('_'));
			}

			String linkto = square.getLinkto();

			Node childNode = node.getChild(squareId, linkto);

			if ("livestream-event".equals(square.getLinkto()))
			{
				// For event squares, tiles marked inNewtab are removed from the list that
				// getTilesList returns. Each becomes its own tab after the list tab, and the list
				// tab is dropped if no tiles remain.
				ArrayList<Tile> tiles = ((Tiles) childNode.getModel()).getTilesList();
				ArrayList<Tile> tilesForNewTabs = new ArrayList<>();
				for (int idx = 0; idx < tiles.size(); idx++)
				{
					Tile tile = tiles.get(idx);
					if (tile.inNewtab())
					{
						// Stepping idx back re-checks the element that shifted into the removed
						// slot. With [A, B*, C*], B is removed at index 1, then C, which moved to
						// index 1, is checked next.
						tilesForNewTabs.add(tiles.remove(idx--));
					}
				}

				if (tiles.size() > 0)
				{
					children.add(childNode);
				}

				// Add fragments for tiles in a new tab
				for (Tile tile : tilesForNewTabs)
				{
					Node tileNode = new Node("tile-" + tile.getId(), NodeType.Tile.name(), tile);
					children.add(tileNode);
				}
			}
			else
			{
				children.add(childNode);
			}
		}

		if (IliApplication.getInstance().getPreferencesManager().isRightToLeft())
		{
			Collections.reverse(children);
		}

		// The first build creates the adapter and wires the pager, page listener, tab strip,
		// colors and default tab. Later builds update the existing adapter in place.
		if (liveStreamAdapter == null)
		{
			liveStreamAdapter = new LiveStreamAdapter(getChildFragmentManager(), liveStream, children);
			secondView.setAdapter(liveStreamAdapter);
			secondView.addOnPageChangeListener(new InternalPageChangeListener());
			slidingTabLayout.bringToFront();
			fixTabColors(liveStream);
			slidingTabLayout.setViewPager(secondView);
			openDefaultTab();
		}
		else
		{
			// Update data
			Fragment current = restoreIndex == null ? null : liveStreamAdapter.getFragmentInstaceAt(restoreIndex);
			// restoreIndex comes from onPageSelected and points at the page the user just chose.
			// Without it, or if that page has no instance, the current fragment is used.
			if (current == null)
			{
				current = liveStreamAdapter.getCurrentFragment();
			}

			Node currentNode = liveStreamAdapter.getNodeFromFragment(current);

			// The strip is prepared before the adapter data changes and updated after it, with the
			// index of the page to show.
			slidingTabLayout.prepareTabStripUpdate();

			liveStreamAdapter.updateNodes(children);
			liveStreamAdapter.notifyDataSetChanged();

			// Finds where the previously shown node sits in the new list so the same tab stays
			// selected.
			int updatedIndex = node == null ? -1 : children.indexOf(currentNode);

			if (updatedIndex < 0)
			{
				// Restore UI state
				updatedIndex = secondView.getCurrentItem();

				// If that node is gone, the pager position is kept but clamped to the new size;
				// for example, page 4 with only 3 new children becomes 2.
				if (updatedIndex >= children.size())
				{
					updatedIndex = children.size() - 1;
				}
			}

			// The tile on the restored page gets focus and becomes the one later unfocused on a
			// page change.
			current = liveStreamAdapter.getFragmentInstaceAt(updatedIndex);
			if (current instanceof TileFragment)
			{
				TileFragment tileFragment = (TileFragment) current;
				tileFragment.onTileFocused(true);
				lastFragment = new WeakReference<>(tileFragment);
			}

			fixTabColors(liveStream);
			slidingTabLayout.updateTabStrip(updatedIndex);
		}
	}

	private void openDefaultTab()
	{

		if (liveStream == null || liveStreamAdapter == null)
			return;

		boolean rightToLeft = IliApplication.getInstance().getPreferencesManager().isRightToLeft();
		int position = liveStream.getDefaultTabIndex();
		int count = liveStreamAdapter.getCount();
		if (position>= count)
			return;
		// In right-to-left order the default index is mirrored; with 4 tabs, default 1 becomes
		// position 2. An index at or past the count leaves the pager unchanged.
		position = rightToLeft ? count - (liveStream.getDefaultTabIndex() + 1) : position;
		secondView.setCurrentItem(position);
	}

	private void setupPagesUnderSquareWhenIdle(Node node)
	{
		// Only the latest deferred node is kept; a newer fetch overwrites an older one that has
		// not been applied yet.
		mUpdateWhenIdle = true;
		mUpdateNode = node;
	}

	private void doSetupPagesUnderSquare(Node node, Integer restoreIndex)
	{
		try
		{
			// setNode also replaces liveStream, so the server time and tabs come from the new
			// stream. Exceptions are logged, and the finally block ensures a failed refresh is not
			// retried on the next selection.
			setNode(node);
			lastUpdate = liveStream.getServerTime();
			setupPagesUnderSquare(restoreIndex);
		}
		catch (Exception e)
		{
			Log.e("Exception", e.toString(), e);
		}
		finally
		{
			mUpdateWhenIdle = false;
			mUpdateNode = null;
		}
	}

	class InternalPageChangeListener extends ViewPager.SimpleOnPageChangeListener
	{
		/**
		 * onPageScrolled fires many times during a swipe; remembering the position marks each page
		 * visited once per change.
		 */
		private Integer lastPosition;

		@Override
		public void onPageScrollStateChanged(int state)
		{
			mScrollState = state;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);

			if (lastPosition != null && position == lastPosition)
			{
				return;
			}

			lastPosition = position;
			Node node = liveStreamAdapter.getNodeAt(position);
			IliApplication.getInstance().getNotificationTracker().markVisited(node);
		}

		@Override
		public void onPageSelected(int position)
		{
			// A refresh deferred during scrolling is applied here, with the selected position as
			// restoreIndex so that page stays selected.
			if (mUpdateWhenIdle)
			{
				doSetupPagesUnderSquare(mUpdateNode, position);
			}

			Fragment next = liveStreamAdapter.getFragmentInstaceAt(position);

			// The previously focused tile is unfocused before the newly selected one is focused.
			updateLastFragment(false);

			if (next instanceof TileFragment)
			{
				TileFragment tileFragment = (TileFragment) next;
				tileFragment.onTileFocused(true);
				lastFragment = new WeakReference<>(tileFragment);
			}

			// Instrumentation
            Node node = liveStreamAdapter.getNodeAt(position);
            // The tab title is passed to analytics along with the position and node.
            CharSequence title = liveStreamAdapter.getPageTitle(position);
            IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().
					trackLivestreamChildPageView(getContext(), liveStream, position, node, title.toString());

		}
	}

	private void updateLastFragment(boolean focused)
	{
		// The reference is cleared only when the fragment is still alive and has been told its new
		// focus state.
		if (lastFragment != null)
		{
			TileFragment tileFragment = lastFragment.get();
			if (tileFragment != null)
			{
				tileFragment.onTileFocused(focused);
				lastFragment = null;
			}
		}
	}

	@Override
	public void onItemSelected(Node node, String filterId) {
		if (liveStreamAdapter != null) {
			// Tile selections are ignored until setupPagesUnderSquare has created the adapter.
			liveStreamAdapter.openTile(node, filterId);
		}
	}

	/**
	 * Called when a square (square/tile) is clicked.
	 *
	 * @param node the page or tile that square links to
	 * @param square the square properties
	 */
	@Override
	public void onItemSelected(Node node, Square square)
	{
		IliActivity activity = (IliActivity) getActivity();

			// The activity's common handling may build the intent. A null result opens the
			// dispatcher's page activity for the node, while an "emptyLink" tile opens nothing.
			Intent intent = activity.onItemSelectedCommonBehaviour(node,square);

			String linkto = square.getLinkto();
			String title = square.getTitle();
			String linkId = square.getLinkId();
		if (null == intent)
		{
			intent = new Intent();
			Class<?> cls = IliApplication.getInstance().getDispatcher()
					.getPageActivityClass();
			intent.setClass(getActivity(), cls);
			intent.putExtra("node", node);
		}
//			if it is a tile and the link is empty, don't open a new activity
		else if ("emptyLink".equals(intent.getExtras().getString("tile")))
		{
			Log.d("empty", "pressed on tile with empty link");
			return;
		}

		// Every intent that is started carries the notification mark built from the square's
		// linkto and linkId.
		IliActivity.addNotificationMark(intent, linkto, linkId);
		startActivity(intent);
	}

	@Override
	public void onItemDeactivated(Node node, String widgetId)
	{

	}

	@Override
	public void onItemTriggered(Node node, String widgetId) {
 	}

	@Override
	public void onUpdate(int focusIndex, String widgetId)
	{
 	}

	public void setCounterToNextLive(long millis)
	{
		// Any running countdown is cancelled first, so at most one exists. A non-positive duration
		// leaves none running.
		if (countDownTimerForNextLive != null)
		{
			countDownTimerForNextLive.cancel();
			countDownTimerForNextLive = null;
		}

		if (millis <= 0)
			return;

		countDownTimerForNextLive = new CountDownTimer(millis, 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				// Ticks every second and converts the remaining milliseconds to whole seconds for
				// display.
				upDateGui(millisUntilFinished / 1000);
			}

			@Override
			public void onFinish()
			{
				// At the end the counter is hidden and the player is told the counter is no longer
				// valid.
				showCountDownTimer(false);
				videoView.setCounterValid(false);
			}
		};

		countDownTimerForNextLive.start();
	}

	private void upDateGui(long secondsUntilDone) {

		int days, hours, minutes, seconds;

		// Splits the seconds into days, hours, minutes and seconds. For example, 93784 s gives 1
		// day with 7384 left, then 2 h with 184 left, then 3 min and 4 s.
		days = (int) secondsUntilDone/(24*60*60);
		secondsUntilDone -= days*(24*60*60);

		hours = (int) secondsUntilDone/(60*60);
		secondsUntilDone -= hours*60*60;

		minutes = (int) (secondsUntilDone/60);
		seconds = (int) (secondsUntilDone - minutes*60);

		daysView.setText(days + "");
		hoursView.setText(hours + "");
		minutesView.setText(minutes + "");
		secondsView.setText(seconds + "");
	}

	/**
	 * Runs one gift purchase: shows a progress dialog, sends the purchase request with the stream
	 * id, the count and the emoticon's url, name and price, then updates the balance and posts the
	 * gift to chat on success.
	 */
	private class BuyEmoticansTask
	{
		private ProgressDialog progress;
		private Emoticon emot;
		private ChatFragment chatFragment;
		private int count;

		public BuyEmoticansTask(int num, Emoticon emot, ChatFragment chatFragment)
		{
			this.count = num;
			this.emot = emot;
			this.chatFragment = chatFragment;
		}

		private void preExecute()
		{
			progress = new ProgressDialog(getContext(), R.style.AppSpecializedDialogs);
			progress.setTitle(R.string.loadingMessage);
			progress.show();
		}

		void butEmoticans()
		{
			// With no stream there is no request and no progress dialog.
			if (liveStream != null)
			{
				preExecute();
				IliApplication.getInstance().getIliRequester().
						buyEmoticons(liveStream.getId(), count, emot.getUrl(), emot.getName(),
								Integer.toString(emot.getPrice()),
								new CreditsNetworkResponseHandler<CoinsStats>(getContext())
								{
									@Override
									public void onSuccess(CoinsStats coinsStats)
									{
										handleResult(coinsStats);
									}

									@Override
									public void handleCommonErrorBehaviour()
									{
										// The common error path closes the progress dialog after
										// the base handler has run; a denied error dialog is
										// instead tracked as a gift dismissal with the chosen
										// count.
										super.handleCommonErrorBehaviour();
										cancelProgressDialog();
									}

									@Override
									public void denyErrorDialog(AuthErrorCode recievedCode)
									{
										super.denyErrorDialog(recievedCode);
										IliApplication.getInstance().getDispatcher()
												.getAnalyticsTrackerInstance().trackLivestreamGiftDismiss(LiveStreamFragment.this.getContext(), liveStream, emot, count);
									}
								});
			}
		}

		private void handleResult(final CoinsStats coinsStats)
		{
			// The progress dialog closes first. The gift is sent to chat even when coinsStats is
			// null; only the balance update is skipped in that case.
			cancelProgressDialog();

			// The gift panel shows the balance left after the purchase.
			if (coinsStats != null)
			{
				IliApplication.getInstance().loadBalanceConfiguration(new BalanceConfigUser()
				{
					@Override
					public void onConfigReady(@Nullable BalanceConfig config)
					{
						// The shown balance is the main currency amount from the configuration, or
						// the raw coin count when no configuration is available.
						setCredits(config == null ? coinsStats.getCoins() : config.getMainCurrencyAmount(coinsStats));
					}
				});
			}

			chatFragment.sendEmoticon(emot, count);
		}

		private void cancelProgressDialog()
		{
			// progress is created in preExecute before the request is sent, so it is already set
			// when any callback runs.
			progress.cancel();
		}
	}

	public void setFullScreen(boolean fullScreen)
	{
		// In fullscreen, a portrait-fullscreen video fills the height and wraps its width, while
		// any other video fills the width. Either way it is centered and locked.
		FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();

		if (fullScreen)
		{
			if (videoView.isPortraitFullScreen())
			{
				videoParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				videoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				videoParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			videoParams.gravity = Gravity.CENTER;
			onLock();
		} else {
			// setDefaultVideoPortraitDimensions edits this same params object, which is then
			// reapplied below.
			setDefaultVideoPortraitDimensions();
			onUnLock();
		}

		videoView.setLayoutParams(videoParams);
		videoView.invalidate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Any orientation change switches to fullscreen in landscape and back to the portrait
		// layout otherwise.
		setFullScreen(callingActivity.isScreenLandscape());
	}

	public void setDefaultVideoPortraitDimensions()
	{
		int width = callingActivity.getScreenDimensions().x;
		FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
		videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Height is 0.5625 of the screen width; 1080 px gives 607 px after truncation. The params
		// are changed in place without setLayoutParams, so callers apply them.
		videoParams.height = (int) (width * 0.5625);
	}

	private void initializeCounterViews()
	{
		counterView = rootView.findViewById(R.id.counter_livestream);
		daysView = rootView.findViewById(R.id.days);
		hoursView = rootView.findViewById(R.id.hours);
		minutesView = rootView.findViewById(R.id.minutes);
		secondsView = rootView.findViewById(R.id.seconds);
	}

	public boolean countDownToScheduledStartTime(LiveStream liveStream)
	{
		// A null argument means the current stream. With no scheduled time or no view, nothing
		// changes and the result is false.
		if (liveStream == null)
			liveStream = this.liveStream;
		String scheduledStartTime = liveStream.getScheduledStartTime();
		if (scheduledStartTime != null && !scheduledStartTime.isEmpty() && getView() != null)
		{

			long currentTime = System.currentTimeMillis();
			// The time is parsed as epoch milliseconds and compared with the clock. A future start
			// starts the countdown and returns true; a past one hides the counter and returns
			// false.
			long scheduledTime = Long.parseLong(scheduledStartTime);
			long timeToStartOfStream = scheduledTime - currentTime;
			setCounterToNextLive(timeToStartOfStream);
			if (timeToStartOfStream > 0)
				return true;
			showCountDownTimer(false);
		}
		return false;
	}

	public void showCountDownTimer(boolean isShow)
	{
		if (counterView != null)
		{
			// Brought to the front so the counter draws over the video.
			counterView.setVisibility(isShow ? View.VISIBLE : View.GONE);
			counterView.bringToFront();
		}
	}

	public void moveVideoAlongTheYAxis(int y)
	{
		FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
		// Keeps the current width and sets the height to the dragged position. When the video is
		// visible, the counter receives the same params so it keeps covering the video.
		videoParams.width = videoView.getWidth();
		videoParams.height = y;
		videoView.setLayoutParams(videoParams);
		videoView.invalidate();
		if (videoView.getVisibility() == View.VISIBLE)
		{
			counterView.setLayoutParams(videoParams);
			counterView.invalidate();
		}
	}

	public void pauseVideo()
	{
		if (videoView != null)
			videoView.pauseVideo();
	}

	public void startVideo()
	{
		startVideo(videoView);
	}

	public void startVideo(IliVideoView videoView)
	{
		// Only this fragment's current player is started; a stale or null view is ignored.
		if (this.videoView != videoView || videoView == null)
			return;
		videoView.startVideo();
	}

	@Override
	public void showGiftFragment()
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable("node", node);
		EmoticonsFragment emoticonsFragment = IliApplication.getInstance().getDispatcher().getEmoticonsFragmentInstance();
		emoticonsFragment.setArguments(bundle);
		// The panel's tag and back stack name are both EMOTICONS_FRAGMENT_TAG, which
		// closeEmoticons pops and setCredits looks up.
		getChildFragmentManager().beginTransaction().
				setCustomAnimations(R.anim.slide_in_up,
						R.anim.slide_out_down, R.anim.slide_in_up,
						R.anim.slide_out_down).add(R.id.fragment_container,
				emoticonsFragment, EMOTICONS_FRAGMENT_TAG).addToBackStack(EMOTICONS_FRAGMENT_TAG).commit();

		IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().
				trackLivestreamGiftOpen(getContext(), liveStream);
	}

	/**
	 * Generate a value suitable for use in {@link View#setId(int)}.
	 * This value will not collide with ID values generated at build time by aapt for R.id.
	 *
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		// A compare-and-set loop retries until no other thread has moved the counter in between.
		// At 0x00FFFFFF it returns that value and stores 1 as the next one.
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	public LiveStream getLiveStream()
	{
		return liveStream;
	}

	public void sendLikeThroughChat(boolean like)
	{
		// Likes go only through the chat page currently shown; otherwise nothing is sent.
		if (liveStreamAdapter == null)
			return;
		Fragment fragment = liveStreamAdapter.getCurrentFragment();
		if (fragment != null && fragment instanceof ChatFragment)
		{
			ChatFragment chatFragment = (ChatFragment) fragment;
			chatFragment.sendVideoLike(like);
		}
	}
}
