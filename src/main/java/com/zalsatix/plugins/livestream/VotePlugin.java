/*
 * Adds a vote button and a live vote count to a live stream player's media controller bar, and
 * keeps the count fresh by polling the server every 20 seconds. onCreateView inflates the layout,
 * wires the click listener and starts the poll; onResume, onPause, onUpdate and onRemovePlugin
 * stop or restart it. The handler and runnable fields are the poll's shared state; stopVotesChecks
 * clears the runnable, and handlePostExecute checks it before rescheduling. A click sends a free
 * vote first; if the server reports no free vote left, the same vote is sent again as a paid vote.
 */
package com.zalsatix.plugins.livestream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.BalanceConfigUser;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.CreditsResponse;
import com.zalsatix.network.CreditsNetworkResponseHandler;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.view.IliVideoView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class VotePlugin extends LiveStreamBasePlugin implements LiveStreamListener {
  private static final String TAG = VotePlugin.class.getName();
  /**
   * Poll period in milliseconds, used both between count fetches and as the delay after a vote.
   */
  private static final int INTERVAL = 20000; //20 seconds
  protected ImageView voteButton;
  private ViewGroup parentView;
  private TextView numberOfVotes;
  private Handler handler;
  private Runnable fetchCoinsAndVotingStats;
  private LinearLayout votesLayout;
  /**
   * Id of the most recently queued count request, kept so stopVotesChecks can cancel it.
   */
  private int getNumberOfVotesRequestId;
  private LiveStream liveStream;
  private WeakReference<LiveStreamFragment> liveStreamFragmentWeakReference;


  @Override
  public void onCreateView(IliFragment liveStreamFragment, LayoutInflater inflater, View view, Bundle savedInstanceState) {
    // An index of -1 makes the other overload append the layout rather than insert it at a
    // position.
    onCreateView(liveStreamFragment, inflater, view, -1, savedInstanceState);
  }

  @Override
  public void onCreateView(IliFragment liveStreamFragment, LayoutInflater inflater, View view, int index, Bundle savedInstanceState) {
    IliVideoView iliVideoView = (IliVideoView) view.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);
    View mediaController = iliVideoView.getMediaControllers();

    parentView = (ViewGroup) mediaController.findViewById(R.id.mediaControllerViewStubLayout);
    //Check if the view is to be added to a specific position
    if (index > -1) {
      votesLayout = (LinearLayout) inflater.inflate(R.layout.vote_plugin, null);
      parentView.addView(votesLayout, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else {
      inflater.inflate(R.layout.vote_plugin, parentView, true);
      votesLayout = (LinearLayout) parentView.findViewById(R.id.votesLayout);
    }
    numberOfVotes = (TextView) votesLayout.findViewById(R.id.numberOfVotes);

    voteButton = (ImageView) votesLayout.findViewById(R.id.voteButton);
    LiveStreamFragment liveStreamFragmentObj = (LiveStreamFragment) liveStreamFragment;
    liveStream = liveStreamFragmentObj.getLiveStream();

    liveStreamFragmentWeakReference = new WeakReference<>(liveStreamFragmentObj);
    setupVoteListener(liveStreamFragmentObj);
    // A delay of 0 fetches the count at once, and then every INTERVAL after that.
    getNumberOfVotesEveryXamountOfSconds(liveStream.getId(), 0);

    // Posted so it runs after layout, when the button has a real width; before layout the width is
    // 0 and the hit area would not grow.
    parentView.post(new Runnable() {
      @Override
      public void run() {
        View delegate = voteButton;
        Rect rect = new Rect();
        // The hit rectangle is widened by twice the button width on every side, so a 40 px wide
        // button accepts touches up to 80 px beyond each edge.
        int buffer = voteButton.getWidth() * 2;
        delegate.getHitRect(rect);
        rect.top -= buffer;
        rect.bottom += buffer;
        rect.left -= buffer;
        rect.right += buffer;
        parentView.setTouchDelegate(new TouchDelegate(rect, delegate));
      }
    });

    IliApplication.getInstance().loadBalanceConfiguration(null);
  }

  private void setupVoteListener(final LiveStreamFragment liveStreamFragment) {
    voteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Disabled at once so repeated taps cannot send several votes; each outcome path below
        // enables it again.
        voteButton.setEnabled(false);

        voteButton.startAnimation(AnimationUtils.loadAnimation(liveStreamFragment.getContext(), R.anim.button_clicked));

        // If this check returns false the vote is dropped and the button re-enabled.
        if (!IliApplication.getInstance().getDispatcher().getProrofileDataRequired()
            .loginRequired(liveStreamFragment.getContext(), false)) {
          voteButton.setEnabled(true);
          return;
        }
        voteForVideo(liveStreamFragment, liveStream.getId(), false);
      }
    });
  }

  @Override
  public void onResume(IliFragment mediaPlayerFragment) {
    // Stopped first because the poll runnable is reachable only through the fields, which the
    // restart overwrites.
    stopVotesChecks();
    getNumberOfVotesEveryXamountOfSconds(liveStream.getId(), 0);

  }

  @Override
  public void onPause(IliFragment mediaPlayerFragment) {
    stopVotesChecks();
  }


  @Override
  public void onRemovePlugin(IliFragment mediaPlayerFragment) {

    stopVotesChecks();
    parentView.removeView(votesLayout);
  }

  @Override
  public void onUpdate(LiveStream liveStream) {
    // Only a stream with a different id restarts the poll; an update to the same stream leaves it
    // running.
    if (!this.liveStream.getId().equals(liveStream.getId())) {
      this.liveStream = liveStream;
      stopVotesChecks();
      getNumberOfVotesEveryXamountOfSconds(liveStream.getId(), 0);
    }
  }

  public void voteForVideo(final IliFragment iliFragment, final String videoId, final boolean isPaidVote) {
    final WeakReference<IliFragment> fragment = new WeakReference<>(iliFragment);
    // The server's answer decides the path: onSuccess shows the result, a common error re-enables
    // the button, and acceptNoFreeVote sends the vote again with isPaidVote true.
    CreditsNetworkResponseHandler<CreditsResponse<Map>> handler = new CreditsNetworkResponseHandler<CreditsResponse<Map>>(fragment.get().getContext()) {
      @Override
      public void onSuccess(CreditsResponse<Map> jsonResponse) {
        handlePostExecute(iliFragment, videoId, isPaidVote, jsonResponse.getStat());
      }

      @Override
      public void handleCommonErrorBehaviour() {
        super.handleCommonErrorBehaviour();
        voteButton.setEnabled(true);
      }

      @Override
      public void acceptNoFreeVote() {
        super.acceptNoFreeVote();
        voteForVideo(iliFragment, videoId, true);
      }
    };
    IliApplication.getInstance().getIliRequester().voteOnVideo(videoId, isPaidVote, handler);
  }


  /**
   * Runs after a successful vote. It enables the button again, shows the remaining balance in a
   * dialog, adds one to the shown count and restarts the poll timer if the poll is running.
   */
  protected void handlePostExecute(IliFragment iliFragment, String liveStreamId, final boolean isPaidVote, final CoinsStats coinsStats) {
    final WeakReference<IliFragment> fragment = new WeakReference<>(iliFragment);
    voteButton.setEnabled(true);
    // The button is enabled before this check, so it is usable again even when the fragment is
    // gone.
    if (fragment.get() == null) return;

    IliApplication.getInstance().loadBalanceConfiguration(new BalanceConfigUser() {
      @Override
      public void onConfigReady(@Nullable BalanceConfig balanceConfig) {
        // The fragment may be collected and the configuration missing (a failed load) by now.
        Context context = fragment.get() != null ? fragment.get().getContext() : null;
        if (context != null && balanceConfig != null) {
          String coinsForDialog = balanceConfig.getMainPurchasableCurrency().getName();
          int amount = balanceConfig.getMainCurrencyAmount(coinsStats);
          Resources res = context.getResources();
          String remainingCoinsString;
          String sharedVideoMessage;
          if (isPaidVote) {
            BalanceConfig.GoodsItem vote = balanceConfig.getGoods().getVoteItem();
            remainingCoinsString = String.format(res.getString(R.string.paidVote), vote.getValue(), balanceConfig.getCurrency(vote.getCurrency()).getName());
          } else {
            remainingCoinsString = res.getString(R.string.freeVote);
          }
          sharedVideoMessage = String.format(res.getString(R.string.XRemainingCoins), remainingCoinsString, amount, coinsForDialog);
          new AlertDialog.Builder(context, R.style.AppSpecializedDialogs).setMessage(sharedVideoMessage).setNeutralButton(R.string.ok, null).setCancelable(false).show();
        }
      }
    });
    Context context = fragment.get().getContext();

    try {
      // If the shown text is not an integer, such as an empty view before the first fetch, the
      // increment is skipped; "41" becomes "42".
      int votes = Integer.parseInt(numberOfVotes.getText().toString());

      numberOfVotes.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_clicked));

      numberOfVotes.setText(votes + 1 + "");

    } catch (NumberFormatException ignored) {
    }

    // reset the timer, unless the checks were stopped (paused screen or removed plugin)
    if (handler != null && fetchCoinsAndVotingStats != null) {
      handler.removeCallbacks(fetchCoinsAndVotingStats);
      // Starts a new handler and runnable for the given stream, so the next fetch comes INTERVAL
      // after the vote instead of at the old schedule.
      getNumberOfVotesEveryXamountOfSconds(liveStreamId, INTERVAL);
    }
  }

  private void getNumberOfVotes(String... mediaId) {
    // Only the first argument is used, so at least one id must be passed.
    IliApplication.getInstance().getIliRequester().getVideoVoteCount(mediaId[0], new NetworkResponseHandler<String>() {
      @Override
      public void onSuccess(String numberOfVotesStr) {
        numberOfVotes.setText(numberOfVotesStr);
      }

      @Override
      public void onRequestAddedToQueue(int requestId) {
        // Overwritten on every fetch, so only the latest request can be cancelled.
        getNumberOfVotesRequestId = requestId;
      }

      @Override
      public void handleCommonErrorBehaviour() { /*Do nothing here*/ }
    });
  }

  /**
   * Fetch the vote count of the given stream every INTERVAL milliseconds, starting after the given delay
   */
  private void getNumberOfVotesEveryXamountOfSconds(final String id, int startAfter) {
    // A new Handler is bound to the calling thread's looper, and both fields are replaced, so
    // callers stop any previous poll first.
    handler = new Handler();
    fetchCoinsAndVotingStats = new Runnable() {
      @Override
      public void run() {

        if (id != null) {
          getNumberOfVotes(id);
        }

        // The runnable reposts itself after every run, so polling goes on until stopVotesChecks
        // removes it; a null id skips the fetch but keeps the schedule.
        handler.postDelayed(this, INTERVAL);
      }
    };

    handler.postDelayed(fetchCoinsAndVotingStats, startAfter);
  }

  /**
   * Stops both the scheduled poll and any count request still in flight. A vote answered after
   * this does not start the poll again; the next start does (onResume, onUpdate).
   */
  public void stopVotesChecks() {
    if (handler != null) {
      handler.removeCallbacks(fetchCoinsAndVotingStats);
    }
    // Clearing this is the signal handlePostExecute reads to avoid restarting a stopped poll.
    fetchCoinsAndVotingStats = null;
    IliApplication.getInstance().getIliRequester().cancelRequest(getNumberOfVotesRequestId);
  }

}
