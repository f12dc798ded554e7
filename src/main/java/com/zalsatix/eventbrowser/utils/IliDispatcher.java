/*
 * Acts as a replaceable registry of the concrete Activity classes, Fragment classes, utility
 * classes and factory objects that the app uses, starting from built-in defaults set in the field
 * initializers. A client can swap any of them through the setters. Most Fragment and utility
 * setters first test that the new class can be built by reflection, and keep the old value if it
 * cannot. Activity classes are only stored and handed back as Class objects. Fragment and utility
 * getters build a new object on every call with Class.newInstance, and the factory-object fields
 * are called through their create methods. All values live in plain instance fields, so every
 * caller that shares one IliDispatcher instance sees the latest replacement.
 */
package com.zalsatix.eventbrowser.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.authentication.AppLockActivity;
import com.zalsatix.eventbrowser.authentication.AuthenticationActivity;
import com.zalsatix.eventbrowser.authentication.CancelAccountActivity;
import com.zalsatix.eventbrowser.authentication.LoginFragment;
import com.zalsatix.eventbrowser.authentication.SignUpFragment;
import com.zalsatix.eventbrowser.authentication.utils.UserDataRequired;
import com.zalsatix.eventbrowser.authentication.verification.smsvalidation.SMSVerificationFragment;
import com.zalsatix.eventbrowser.balance.BalanceActivity;
import com.zalsatix.eventbrowser.balance.BalanceFragment;
import com.zalsatix.eventbrowser.balance.RechargeFragment;
import com.zalsatix.eventbrowser.balance.subscription.PhoneSubscriptionFragment;
import com.zalsatix.eventbrowser.balance.subscription.SubscriptionFragment;
import com.zalsatix.eventbrowser.balance.subscription.SubscriptionLockActivity;
import com.zalsatix.eventbrowser.chat.ChatActivity;
import com.zalsatix.eventbrowser.chat.ChatFragment;
import com.zalsatix.eventbrowser.chat.FloatingChatFragment;
import com.zalsatix.eventbrowser.livestream.AnimationFragment;
import com.zalsatix.eventbrowser.livestream.EmoticonsFragment;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.eventbrowser.livestream.VideoUtils.BaseVideoPlayer;
import com.zalsatix.eventbrowser.livestream.VideoUtils.MultiVideoManager;
import com.zalsatix.eventbrowser.livestream.VideoUtils.NativeMediaPlayer;
import com.zalsatix.eventbrowser.page.FavoritesFragment;
import com.zalsatix.eventbrowser.page.FollowingFragment;
import com.zalsatix.eventbrowser.page.HiddenPageActivity;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.PageFragment;
import com.zalsatix.eventbrowser.page.SquaresComparator;
import com.zalsatix.eventbrowser.page.SquaresComparatorFactory;
import com.zalsatix.eventbrowser.page.sidebar.GenerateSideBarItems;
import com.zalsatix.eventbrowser.page.sidebar.SideBarAdapter;
import com.zalsatix.eventbrowser.page.sidebar.SideBarItem;
import com.zalsatix.eventbrowser.profile.ProfileActivity;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.eventbrowser.tiledetail.TileActivity;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListActivity;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.model.Page;
import com.zalsatix.network.IliWebRequester;
import com.zalsatix.network.RequestMethods;
import com.zalsatix.utils.AnalyticsTracker;
import com.zalsatix.utils.IliColorUtil;
import com.zalsatix.utils.IliLogger;
import com.zalsatix.utils.IliLoggerMethods;
import com.zalsatix.view.IliVideoView;

import java.util.ArrayList;

/**
 * Holds no logic beyond storage, validation by trial instantiation and delegation, so the field
 * values decide which implementation every part of the app gets.
 */
public final class IliDispatcher {
    //Activity classes
    private Class<? extends SplashActivity> splashActivityClass = SplashActivity.class;
    /**
     * Like every Activity field here, this holds a Class object rather than an instance; the
     * matching getter returns it unchanged and no check is made when it is replaced.
     */
    private Class<? extends PageActivity> pageActivityClass = PageActivity.class;
    private Class<? extends AuthenticationActivity> authActivityClass = AuthenticationActivity.class;
    private Class<? extends BalanceActivity> balanceActivityClass = BalanceActivity.class;
    private Class<? extends ChatActivity> chatActivityClass = ChatActivity.class;
    private Class<? extends LiveStreamActivity> liveStreamActivityClass = LiveStreamActivity.class;
    private Class<? extends ProfileActivity> profileActivityClass = ProfileActivity.class;
    private Class<? extends TileActivity> tileActivityClass = TileActivity.class;
    private Class<? extends TileListActivity> tileListActivityClass = TileListActivity.class;
    /**
     * Read only through getCancelAccountActivityClass; no setter in this class assigns it, so the
     * default set here is what callers receive.
     */
    private Class<? extends CancelAccountActivity> cancelAccountActivityClass = CancelAccountActivity.class;
    private Class<? extends SubscriptionLockActivity> subscriptionLockActivityClass = SubscriptionLockActivity.class;
    /**
     * Unlike its neighbours, this field's name has no Class suffix; setAppLockActivity and
     * getAppLockActivityClass are its accessors.
     */
    private Class<? extends AppLockActivity> appLockActivity = AppLockActivity.class;
    /**
     * Accessed through the one-line setHiddenPageActivity and getHiddenPageActivity pair, which
     * store and return it without any validation.
     */
    private Class<? extends HiddenPageActivity> hiddenPageActivity = HiddenPageActivity.class;

    //Fragment classes
    private Class<? extends PageFragment> pageFragmentClass = PageFragment.class;
    /**
     * Read by getFavoritesInstance; no setter in this class assigns it, so every favorites
     * fragment comes from the default class given here.
     */
    private Class<? extends FavoritesFragment> favoritesPageFragmentClass = FavoritesFragment.class;
    /**
     * Replaced through setFollowingPageFragmentClass, which, unlike most Fragment setters, stores
     * the class without a trial instantiation.
     */
    private Class<? extends FollowingFragment> followingPageFragmentClass = FollowingFragment.class;
    private Class<? extends LoginFragment> loginFragmentClass = LoginFragment.class;
    private Class<? extends SignUpFragment> signUpFragmentClass = SignUpFragment.class;
    private Class<? extends BalanceFragment> balanceFragmentClass = BalanceFragment.class;
    private Class<? extends ChatFragment> chatFragmentClass = ChatFragment.class;
    /**
     * Named without a Class suffix; only getFloatingChatFragmentInstance reads it, and no setter
     * in this class assigns it.
     */
    private Class<? extends FloatingChatFragment> floatingChatFragment = FloatingChatFragment.class;
    private Class<? extends LiveStreamFragment> liveStreamFragmentClass = LiveStreamFragment.class;
    private Class<? extends AnimationFragment> animationFragmentClass = AnimationFragment.class;
    private Class<? extends EmoticonsFragment> emoticonsFragmentClass = EmoticonsFragment.class;
    private Class<? extends TileFragment> tileFragmentClass = TileFragment.class;
    private Class<? extends TileListFragment> tileListFragmentClass = TileListFragment.class;
    private Class<? extends RechargeFragment> rechargeFragmentClass = RechargeFragment.class;
    private Class<? extends SMSVerificationFragment> smsVerificationFragmentClass = SMSVerificationFragment.class;
    private Class<? extends SubscriptionFragment> subscriptionFragmentClass = SubscriptionFragment.class;
    private Class<? extends PhoneSubscriptionFragment> phoneSubscriptionFragmentClass = PhoneSubscriptionFragment.class;

    //Util classes
    private Class<? extends IliColorUtil> colorUtilClass = IliColorUtil.class;
    /**
     * A factory class rather than the view class itself: getVideoViewInstance instantiates this
     * factory on every call and then asks it to create the view.
     */
    private Class<? extends IliVideoView.VideoViewFactory> videoViewFactoryClass = IliVideoView.VideoViewFactory.class;
    /**
     * The declared bound is the base VideoPlayerFactory, but the default is the native media
     * player's factory, so players come from that implementation until setVideoPlayerFactory
     * replaces it.
     */
    private Class<? extends BaseVideoPlayer.VideoPlayerFactory> videoPlayerFactoryClass = NativeMediaPlayer.NativeMediaPlayerFactory.class;
    /**
     * Unlike the Class fields above, this is a ready-made factory object; getSideBarAdapter calls
     * it directly and setSideBarAdapter swaps the object without any check.
     */
    private SideBarAdapter.SideBarAdapterFactory sideBarAdapterFactory = new SideBarAdapter.SideBarAdapterFactory();
    /**
     * Stored as a Class so that getAnalyticsTrackerInstance can build a fresh tracker on each
     * call; setAnalyticsTrackerClass validates a replacement first.
     */
    private Class<? extends AnalyticsTracker> analyticsTracker = AnalyticsTracker.class;

    //Factory classes
    private SquaresComparatorFactory squaresComparatorFactory = new SquaresComparatorFactory();
    /**
     * getIliWebRequester calls create() on this object; callers see it through the RequestMethods
     * type, not the concrete requester.
     */
    private IliWebRequester.IliWebRequesterFactory iliWebRequesterFactory = new IliWebRequester.IliWebRequesterFactory();
    private IliLogger.IliLoggerFactory iliLoggerFactory = new IliLogger.IliLoggerFactory();

    //Other classes
    private UserDataRequired prorofileDataRequired = new UserDataRequired();
    /**
     * Returned as the factory itself by getGenerateSideBarItems; replaced through
     * setGenerateSideBarItems.
     */
    private GenerateSideBarItems.GenerateSideBarItemsFactory generateSideBarItemsFactory = new GenerateSideBarItems.GenerateSideBarItemsFactory();


    /**
     * Setter Methods
     */

    public void setSplashActivityClass(Class<? extends SplashActivity> splashActivityClass) {
        // Stored as given: Activity setters perform no trial instantiation, so any subclass, or
        // null, is accepted and later returned by the getter.
        this.splashActivityClass = splashActivityClass;
    }

    /**
     * Validates by building one throwaway instance with Class.newInstance before storing the
     * class. For example, passing a subclass whose only constructor takes arguments raises
     * InstantiationException, logs two lines and returns false, and the previous pageFragmentClass
     * stays in place. A constructor that throws anything else lets that exception escape this
     * method, and a null argument raises NullPointerException.
     */
    public boolean setPageFragmentClass(Class<? extends PageFragment> pageFragmentClass) {
        try {
            // The result is discarded; the call exists only to prove that getPageFragmentInstance
            // will later succeed, and any side effects of the constructor run once here.
            pageFragmentClass.newInstance();
            // Assigned only after the trial instance succeeds, so a failed call never leaves the
            // field pointing at a class that cannot be built.
            this.pageFragmentClass = pageFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            // IllegalAccessException from Class.newInstance means the nullary constructor or the
            // class is not accessible from here, for example when it is private.
            Log.e("DISPATCHER SETTER", "PAGE FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            // The second log line carries the rejected class name and the stack trace under the
            // same tag.
            Log.e("DISPATCHER SETTER", pageFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            // InstantiationException covers an abstract class, an interface or a class with no
            // nullary constructor.
            Log.e("DISPATCHER SETTER", "PAGE FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", pageFragmentClass.getName(), e);
        }

        // Reached only through one of the two catch blocks; callers can use the false result to
        // fall back to the default class.
        return false;
    }


    /**
     * Stored without validation; getAuthenticaitonActivityClass returns exactly this value.
     */
    public void setAuthenticationActivityClass(Class<? extends AuthenticationActivity> authActivityClass) {
        this.authActivityClass = authActivityClass;
    }

    /**
     * Same validate-then-store pattern as setPageFragmentClass: the field changes only if one
     * LoginFragment instance can be built with the nullary constructor.
     */
    public boolean setLoginFragmentClass(Class<? extends LoginFragment> loginFragmentClass) {
        try {
            loginFragmentClass.newInstance();
            this.loginFragmentClass = loginFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "LOGIN FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", loginFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "LOGIN FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", loginFragmentClass.getName(), e);
        }

        return false;
    }


    /**
     * Trial-instantiates the sign-up fragment class; on either reflection failure it logs under
     * the shared setter tag and keeps the previous class.
     */
    public boolean setSignUpFragmentClass(Class<? extends SignUpFragment> signUpFragmentClass) {
        try {
            signUpFragmentClass.newInstance();
            this.signUpFragmentClass = signUpFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "SIGNUP FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", signUpFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "SIGNUP FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", signUpFragmentClass.getName(), e);
        }

        return false;
    }

    /**
     * Activity classes are only stored, so a wrong class here is noticed only when something later
     * uses getBalanceActivityClass.
     */
    public void setBalanceActivityClass(Class<? extends BalanceActivity> balanceActivityClass) {
        this.balanceActivityClass = balanceActivityClass;
    }

    /**
     * Returns true and replaces the field only when a BalanceFragment subclass instance can be
     * created with no arguments.
     */
    public boolean setBalanceFragmentClass(Class<? extends BalanceFragment> balanceFragmentClass) {
        try {
            balanceFragmentClass.newInstance();
            this.balanceFragmentClass = balanceFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "BALANCE FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", balanceFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "BALANCE FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", balanceFragmentClass.getName(), e);
        }

        return false;
    }

    /**
     * Stored without validation.
     */
    public void setChatActivityClass(Class<? extends ChatActivity> chatActivityClass) {
        this.chatActivityClass = chatActivityClass;
    }

    /**
     * Validate-then-store: one ChatFragment is built and thrown away before the field is replaced.
     */
    public boolean setChatFragmentClass(Class<? extends ChatFragment> chatFragmentClass) {
        try {
            chatFragmentClass.newInstance();
            this.chatFragmentClass = chatFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "CHAT FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", chatFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "CHAT FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", chatFragmentClass.getName(), e);
        }

        return false;
    }

    /**
     * Stored without validation; getLiveStreamActivityClass returns it unchanged.
     */
    public void setLiveStreamActivityClass(Class<? extends LiveStreamActivity> liveStreamActivityClass) {
        this.liveStreamActivityClass = liveStreamActivityClass;
    }

    /**
     * Keeps the old live stream fragment class unless the new one can be created with no
     * arguments.
     */
    public boolean setLiveStreamFragmentClass(Class<? extends LiveStreamFragment> liveStreamFragmentClass) {
        try {
            liveStreamFragmentClass.newInstance();
            this.liveStreamFragmentClass = liveStreamFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "LIVESTREAM FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", liveStreamFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "LIVESTREAM FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", liveStreamFragmentClass.getName(), e);
        }

        return false;
    }

    /**
     * Same trial instantiation as the other Fragment setters, so getAnimationFragmentInstance can
     * rely on the stored class being buildable.
     */
    public boolean setAnimationFragmentClass(Class<? extends AnimationFragment> animationFragmentClass) {
        try {
            animationFragmentClass.newInstance();
            this.animationFragmentClass = animationFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "ANIMATION FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", animationFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "ANIMATION FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", animationFragmentClass.getName(), e);
        }

        return false;
    }

    /**
     * Returns false and leaves the emoticons fragment class unchanged when the new class has no
     * accessible nullary constructor.
     */
    public boolean setEmoticonsFragmentClass(Class<? extends EmoticonsFragment> emoticonsFragmentClass) {
        try {
            emoticonsFragmentClass.newInstance();
            this.emoticonsFragmentClass = emoticonsFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "EMOTICONS FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", emoticonsFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "EMOTICONS FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", emoticonsFragmentClass.getName(), e);
        }

        return false;
    }

    /**
     * Writes the appLockActivity field that getAppLockActivityClass below reads.
     */
    public void setAppLockActivity(Class<? extends AppLockActivity> appLockActivity){
        this.appLockActivity = appLockActivity;
    }

    /**
     * Returns whichever AppLockActivity subclass was set last, or the default.
     */
    public Class<? extends AppLockActivity> getAppLockActivityClass(){
        return appLockActivity;
    }
    public void setHiddenPageActivity(Class<? extends HiddenPageActivity> hiddenPageActivity){this.hiddenPageActivity = hiddenPageActivity;}
    public Class<? extends HiddenPageActivity> getHiddenPageActivity(){return hiddenPageActivity;}

    /**
     * Stored without validation.
     */
    public void setProfileActivityClass(Class<? extends ProfileActivity> profileActivityClass) {
        this.profileActivityClass = profileActivityClass;
    }

    /**
     * Stored without validation.
     */
    public void setTileActivityClass(Class<? extends TileActivity> tileActivityClass) {
        this.tileActivityClass = tileActivityClass;
    }

    /**
     * Validates with one throwaway TileFragment before replacing the class used by
     * getTileFragmentInstance.
     */
    public boolean setTileFragmentClass(Class<? extends TileFragment> tileFragmentClass) {
        try {
            tileFragmentClass.newInstance();
            this.tileFragmentClass = tileFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "TILE FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", tileFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "TILE FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", tileFragmentClass.getName(), e);
        }

        return false;
    }

    /**
     * Stored without validation.
     */
    public void setTileListActivityClass(Class<? extends TileListActivity> tileListActivityClass) {
        this.tileListActivityClass = tileListActivityClass;
    }

    /**
     * Validate-then-store for the tile list fragment; false means the previous class is still in
     * use.
     */
    public boolean setTileListFragmentClass(Class<? extends TileListFragment> tileListFragmentClass) {
        try {
            tileListFragmentClass.newInstance();
            this.tileListFragmentClass = tileListFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "TILELIST FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", tileListFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "TILELIST FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", tileListFragmentClass.getName(), e);
        }

        return false;
    }

    /**
     * Trial-instantiates the recharge fragment class and logs with the class name on failure.
     */
    public boolean setRechargeFragmentClass(Class<? extends RechargeFragment> rechargeFragmentClass) {
        try {
            rechargeFragmentClass.newInstance();
            this.rechargeFragmentClass = rechargeFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "RechargeFragment FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", rechargeFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "RechargeFragment FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", rechargeFragmentClass.getName(), e);
        }

        return false;
    }

    /**
     * Validates by instantiation like the others, but reports failures through printStackTrace
     * instead of the tagged Log.e lines, so nothing appears under the setter tag.
     */
    public boolean setSubscriptionFragmentClass(Class<? extends SubscriptionFragment> subscriptionFragmentClass) {
        try {
            subscriptionFragmentClass.newInstance();
            this.subscriptionFragmentClass = subscriptionFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same pattern for the phone subscription fragment: store only after a successful trial
     * instance, otherwise print the stack trace and return false.
     */
    public boolean setPhoneSubscriptionFragment(Class<? extends PhoneSubscriptionFragment> phoneSubscriptionFragmentClass){
        try {
            phoneSubscriptionFragmentClass.newInstance();
            this.phoneSubscriptionFragmentClass = phoneSubscriptionFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stored without validation.
     */
    public void setSubscriptionLockActivityClass(Class<? extends SubscriptionLockActivity> subscriptionLockActivityClass){
        this.subscriptionLockActivityClass = subscriptionLockActivityClass;
    }

    /**
     * Validate-then-store for the SMS verification fragment.
     */
    public boolean setSMSVerificationFragmentClass(Class<? extends SMSVerificationFragment> smsVerificationFragmentClass) {
        try {
            smsVerificationFragmentClass.newInstance();
            this.smsVerificationFragmentClass = smsVerificationFragmentClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "SMSVERIFICATION FRAGMENT CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", smsVerificationFragmentClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "SMSVERIFICATION FRAGMENT CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", smsVerificationFragmentClass.getName(), e);
        }

        return false;
    }

    /**
     * Validates the factory class, not the video view: only the factory's nullary constructor is
     * run here, so an exception inside its create method surfaces later, in getVideoViewInstance.
     */
    public boolean setVideoView(Class<? extends IliVideoView.VideoViewFactory> videoViewFactoryClass) {
        try {
            videoViewFactoryClass.newInstance();
            this.videoViewFactoryClass = videoViewFactoryClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "VIDEO VIEW FACTORY CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", videoViewFactoryClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "VIDEO VIEW FACTORY CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", videoViewFactoryClass.getName(), e);
        }
        return false;
    }

    /**
     * Trial-instantiates the player factory only; create is not called, so its arguments and
     * behaviour are exercised first in getVideoPlayerInstance.
     */
    public boolean setVideoPlayerFactory(Class<? extends BaseVideoPlayer.VideoPlayerFactory> videoPlayerFactoryClass) {
        try {
            videoPlayerFactoryClass.newInstance();
            this.videoPlayerFactoryClass = videoPlayerFactoryClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "VIDEO PLAYER FACTORY CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", videoPlayerFactoryClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "VIDEO PLAYER FACTORY CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", videoPlayerFactoryClass.getName(), e);
        }

        return false;
    }

    /**
     * The color utility is a plain class, not a Fragment, but follows the same validate-then-store
     * rule so getColorUtilInstance can build it.
     */
    public boolean setColorUtilClass(Class<? extends IliColorUtil> colorUtilClass) {
        try {
            colorUtilClass.newInstance();
            this.colorUtilClass = colorUtilClass;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "COLOR UTIL CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", colorUtilClass.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "COLOR UTIL CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", colorUtilClass.getName(), e);
        }

        return false;
    }

    /**
     * Validates the tracker class by building one instance; a failed check leaves the current
     * tracker class in place.
     */
    public boolean setAnalyticsTrackerClass(Class<? extends AnalyticsTracker> analyticsTracker) {
        try {
            analyticsTracker.newInstance();
            this.analyticsTracker = analyticsTracker;
            return true;
        } catch (IllegalAccessException e) {
            Log.e("DISPATCHER SETTER", "ANALYTICS TRACKER CLASS DOES NOT HAVE PUBLIC CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", analyticsTracker.getName(), e);
        } catch (InstantiationException e) {
            Log.e("DISPATCHER SETTER", "ANALYTICS TRACKER CLASS DOES NOT HAVE ZERO-ARGUMENT CONSTRUCTOR");
            Log.e("DISPATCHER SETTER", analyticsTracker.getName(), e);
        }

        return false;
    }

    /**
     * Replaces the single shared object that getProrofileDataRequired hands out; stored as given,
     * with no check.
     */
    public void setProrofileDataRequired(UserDataRequired prorofileDataRequired) {
        this.prorofileDataRequired = prorofileDataRequired;
    }

    /**
     * Getter methods
     */

    public Class<? extends SplashActivity> getSplashActivityClass() {
        // Returns the stored class without creating anything; the same applies to every Activity
        // getter below.
        return splashActivityClass;
    }

    public Class<? extends PageActivity> getPageActivityClass() {
        return pageActivityClass;
    }

    /**
     * Returns authActivityClass, which setAuthenticationActivityClass writes.
     */
    public Class<? extends AuthenticationActivity> getAuthenticaitonActivityClass() {
        return authActivityClass;
    }

    public Class<? extends BalanceActivity> getBalanceActivityClass() {
        return balanceActivityClass;
    }

    public Class<? extends ChatActivity> getChatActivityClass() {
        return chatActivityClass;
    }

    public Class<? extends LiveStreamActivity> getLiveStreamActivityClass() {
        return liveStreamActivityClass;
    }

    public Class<? extends ProfileActivity> getProfileActivityClass() {
        return profileActivityClass;
    }

    public Class<? extends TileActivity> getTileActivityClass() {
        return tileActivityClass;
    }

    public Class<? extends TileListActivity> getTileListActivityClass() {
        return tileListActivityClass;
    }

    /**
     * Always the default set in the field initializer, since nothing in this class reassigns it.
     */
    public Class<? extends CancelAccountActivity> getCancelAccountActivityClass() {
        return cancelAccountActivityClass;
    }

    /**
     * Returns whichever class setSubscriptionLockActivityClass stored last, or the default.
     */
    public Class<? extends SubscriptionLockActivity> getSubscriptionLockActivityClass(){
        return subscriptionLockActivityClass;
    }

    @Nullable
    public PageFragment getPageFragmentInstance() {

        try {
            // A class accepted by setPageFragmentClass has already passed this same call once, so
            // null here mostly concerns a default class or a constructor that fails only
            // sometimes.
            return pageFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * Builds a new following fragment each call from followingPageFragmentClass, which
     * setFollowingPageFragmentClass stores without a trial instance, so null is returned if that
     * class cannot be built.
     */
    @Nullable
    public FollowingFragment getFollowingInstance() {

        try {
            return followingPageFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * Sets a custom fragment class used for the following page
     */
    public void setFollowingPageFragmentClass(Class<? extends FollowingFragment> followingPageFragmentClass){
        this.followingPageFragmentClass = followingPageFragmentClass;
    }

    /**
     * Always instantiates the default favorites class, since this class offers no setter for it;
     * returns null on reflection failure.
     */
    @Nullable
    public FavoritesFragment getFavoritesInstance() {

        try {
            return favoritesPageFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * New LoginFragment on each call; null only if reflection fails.
     */
    @Nullable
    public LoginFragment getLoginFragmentInstance() {

        try {
            return loginFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * New SignUpFragment on each call; null only if reflection fails.
     */
    @Nullable
    public SignUpFragment getSignUpFragmentInstance() {

        try {
            return signUpFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * New BalanceFragment on each call; null only if reflection fails.
     */
    @Nullable
    public BalanceFragment getBalanceFragmentInstance() {

        try {
            return balanceFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * New ChatFragment on each call; null only if reflection fails.
     */
    @Nullable
    public ChatFragment getChatFragmentInstance() {

        try {
            return chatFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }


    /**
     * Builds from floatingChatFragment, which only the field initializer assigns.
     */
    @Nullable
    public FloatingChatFragment getFloatingChatFragmentInstance() {

        try {
            return floatingChatFragment.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * New LiveStreamFragment on each call; null only if reflection fails.
     */
    @Nullable
    public LiveStreamFragment getLiveStreamFragmentInstance() {

        try {
            return liveStreamFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * New AnimationFragment on each call; null only if reflection fails.
     */
    @Nullable
    public AnimationFragment getAnimationFragmentInstance() {

        try {
            return animationFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * New EmoticonsFragment on each call; null only if reflection fails.
     */
    @Nullable
    public EmoticonsFragment getEmoticonsFragmentInstance() {

        try {
            return emoticonsFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * New TileFragment on each call; null only if reflection fails.
     */
    @Nullable
    public TileFragment getTileFragmentInstance() {

        try {
            return tileFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * New TileListFragment on each call; null only if reflection fails.
     */
    @Nullable
    public TileListFragment getTileListFragmentInstance() {

        try {
            return tileListFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    public RechargeFragment getRechargeFragmentInstance() {

        try {
            return rechargeFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * Returns a fresh SubscriptionFragment, or null when the stored class cannot be instantiated.
     */
    public SubscriptionFragment getSubscriptionFragmentInstance() {

        try {
            return subscriptionFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * Returns a fresh PhoneSubscriptionFragment each call, or null on reflection failure.
     */
    public PhoneSubscriptionFragment getPhoneSubscriptionFragment(){
        try {
            return phoneSubscriptionFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        return null;
    }

    /**
     * Returns a fresh SMSVerificationFragment, or null on reflection failure.
     */
    public SMSVerificationFragment getSMSVerificationFragmentInstance() {

        try {
            return smsVerificationFragmentClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * Builds a new color utility object per call rather than caching one, so any state it keeps is
     * not shared between callers.
     */
    public IliColorUtil getColorUtilInstance() {

        try {
            return colorUtilClass.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }

    /**
     * A new AnalyticsTracker is created on every call; null is returned if the stored class cannot
     * be instantiated.
     */
    public AnalyticsTracker getAnalyticsTrackerInstance() {

        try {
            return analyticsTracker.newInstance();
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        return null;
    }


    /**
     * Two steps per call: instantiate the stored factory class, then let that factory create the
     * view from the context and optional attributes. Only the two reflection exceptions are turned
     * into null; anything thrown by create propagates to the caller.
     */
    @Nullable
    public IliVideoView getVideoViewInstance(Context context, @Nullable AttributeSet attrs) {
        try {
            return videoViewFactoryClass.newInstance().create(context, attrs);
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Builds a new factory each call and forwards the manager, the target view, the position and
     * the autoplay flag unchanged to its create method; null is returned only when the factory
     * itself cannot be instantiated.
     */
    public BaseVideoPlayer getVideoPlayerInstance(MultiVideoManager multiVideoManager, IliVideoView iliVideoView, int position, boolean autoplay) {
        try {
            return videoPlayerFactoryClass.newInstance().create(multiVideoManager, iliVideoView, position, autoplay);
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Returns the factory object, not generated items; callers invoke it themselves, and the same
     * object is returned until setGenerateSideBarItems replaces it.
     */
    public GenerateSideBarItems.GenerateSideBarItemsFactory getGenerateSideBarItems (){
        return generateSideBarItemsFactory;
    }

    /**
     * Allow the client application to replace the default SideBarAdapater
     */
    public void setSideBarAdapter(SideBarAdapter.SideBarAdapterFactory sideBarAdapterFactory) {
        this.sideBarAdapterFactory = sideBarAdapterFactory;
    }

    /**
     * Allow the client application to replace the default IliWebRequester
     */
    public void setIliWebRequesterFactory(IliWebRequester.IliWebRequesterFactory iliWebRequesterFactory) {
        this.iliWebRequesterFactory = iliWebRequesterFactory;
    }

    /**
     * Allow the client application to replace the default SquaresComparator
     */
    public void setSquaresComparatorFactory(SquaresComparatorFactory squaresComparatorFactory) {
        this.squaresComparatorFactory = squaresComparatorFactory;
    }

    /**
     * Allow the client application to replace the default GenerateSideBarItems
     */
    public void setGenerateSideBarItems(GenerateSideBarItems.GenerateSideBarItemsFactory generateSideBarItemsFactory) {
        this.generateSideBarItemsFactory = generateSideBarItemsFactory;
    }

    /**
     * Factory methods
     */

    public SideBarAdapter getSideBarAdapter(PageActivity pageActivity, ListView listView, Toolbar toolbar, DrawerLayout drawerLayout, ArrayList<SideBarItem> sideBarItems, DrawerArrowDrawable arrow) {
        // Delegates every argument to the current factory, so a factory set through
        // setSideBarAdapter decides how the adapter wires the list, toolbar, drawer, items and
        // arrow.
        return sideBarAdapterFactory.create(pageActivity, listView, toolbar, drawerLayout, sideBarItems, arrow);
    }

    public RequestMethods getIliWebRequester() {
        // Whether each call yields a new requester depends on the current factory's create method;
        // this method adds nothing of its own.
        return iliWebRequesterFactory.create();
    }

    public SquaresComparator getSquareComparator(Node node, Page page) {
        // Passes the node and page to the current factory, so a replaced factory fully decides how
        // squares are compared.
        return squaresComparatorFactory.create(node, page);
    }

    /**
     * Stored without validation; takes effect on the next getIliLogger call.
     */
    public void setIliLoggerFactory(IliLogger.IliLoggerFactory iliLoggerFactory) {
        this.iliLoggerFactory = iliLoggerFactory;
    }

    public IliLoggerMethods getIliLogger() {
        // Each call asks the current logger factory for a logger, so a factory swapped in later
        // affects only loggers obtained afterwards.
        return iliLoggerFactory.create();
    }

    /**
     * Stored without validation; getPageActivityClass returns this value.
     */
    public void setPageActivityClass(Class<? extends PageActivity> pageActivityClass) {
        this.pageActivityClass = pageActivityClass;
    }

    /**
     * Returns the shared object itself, not a copy, so mutations are seen by every other caller.
     */
    public UserDataRequired getProrofileDataRequired() {
        return prorofileDataRequired;
    }
}
