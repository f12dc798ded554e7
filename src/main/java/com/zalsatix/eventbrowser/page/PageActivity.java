/*
 * Runs the main paged screen. onCreate takes the home node and the visible page nodes from the
 * application's cached tree, picks a layout with the tabs above or below the content, and builds
 * the side drawer, the toolbar burger icon, swipe-to-refresh and a ViewPager before jumping to any
 * page named by the launching intent. configurePage is the central step, run on each page
 * selection and after each tree reload: it styles the action bar and tab strip, switches search,
 * refresh and the toolbar on or off, starts or pauses a live stream and clears badges.
 * visiblePagesNodes, node, mViewPager and pagesAdapter come from the base class. setUpContent must
 * run after the views are found and before openHomePage.
 */
package com.zalsatix.eventbrowser.page;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.eventbrowser.notifications.NotificationsActivity;
import com.zalsatix.eventbrowser.page.sidebar.FavoritesItem;
import com.zalsatix.eventbrowser.page.sidebar.FollowingItem;
import com.zalsatix.eventbrowser.page.sidebar.ProfilePicture;
import com.zalsatix.eventbrowser.page.sidebar.SideBarAdapter;
import com.zalsatix.eventbrowser.page.sidebar.SideBarItem;
import com.zalsatix.eventbrowser.splash.TreeLoaded;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.model.Page;
import com.zalsatix.model.Square;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkConnectionResponseError;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.view.SlidingTabLayout;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PageActivity extends BasePageActivity implements TreeLoaded, ProfilePicture {

    /**
     * Intent extra holding a Node. If that node is already a visible tab, onCreate opens the
     * notifications list; otherwise it opens the node as a hidden page.
     */
    public static final String FROM_NOTIFICATION_STATUS_BAR = "fromStatusBar";
    /**
     * Intent extra holding a Node to show directly. It is marked visited, then selected in the
     * pager if it is a visible tab, or opened as a hidden page if not.
     */
    public static final String FROM_OUTSIDE = "fromOutside";
    protected Toolbar myToolbar;
    protected ImageView toolbarIcon;
    /**
     * Created in setupNavigationIcon and passed to the side bar adapter, so it must exist before
     * setupNavigationMenu runs inside setUpContent.
     */
    protected DrawerArrowDrawable burgerDrawable;
    /**
     * Rebuilt by updateItemList each time favorites or follows change and on every resume;
     * onProfilePictureChange forwards pictures to the items in it.
     */
    private ArrayList<SideBarItem> itemList;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private Bitmap profilePictureCircular, profilePictureSquare;
    private Target sideProfilePicture;
    private SideBarAdapter drawerAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LiveStreamFragment liveStreamFragment;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * Set whenever refresh is switched off, so that the pager's scroll-state listener does not
     * switch it back on when a swipe ends.
     */
    private boolean pullToRefreshDisabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A locked app shows the lock screen instead, unless this start comes from unlocking.
        if (!checkIfShouldLockApp()) {
            return;
        }
        IliApplication app = IliApplication.getInstance();
        // Without a cached tree, no content view is set, and none of the view fields or
        // onCreateEnd run: the activity finishes without being shown.
        if(app.getCacheTree() == null) {
            finish();
            return;
        }
        // The side bar items are built before any layout exists, because setupNavigationMenu hands
        // this list to the adapter.
        itemList = app.getDispatcher().getGenerateSideBarItems().create().populateSettingsAdapter(PageActivity.this);
        node = app.getCacheTree().getHomeNode();
        // The cast assumes the home node's model is always a Page. Its layout settings decide
        // which content view is used below.
        Page homePage = (Page) node.getModel();

        // Both layouts must contain every view id looked up next; only the position of the tab
        // strip differs.
        if (!homePage.getPageLayout().getNavigationTabOnBottom(this))
            setContentView(R.layout.page_activity_slide);
        else
            setContentView(R.layout.page_activity_slide_below);

        mViewPager = (ViewPager) findViewById(R.id.content_pager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbarIcon = (ImageView) findViewById(R.id.toolbar_icon_image_view);

        // Each tab is inflated from this layout, and the tab strip looks up its text, notification
        // and icon views by these ids.
        mSlidingTabLayout.setCustomTabView(R.layout.tab_view_layout, R.id.tab_view_text_view, R.id.tab_view_notification_view, R.id.tab_view_icon_view);

        initializePullToRefresh();

        // The toolbar must be the support action bar before getSupportActionBar is read.
        // setupNavigationIcon needs myToolbar and toolbarIcon, which were found above.
        setSupportActionBar(myToolbar);
        setToolbar(myToolbar);
        setupNavigationIcon();

        ActionBar abar = getSupportActionBar();

        if (abar != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        getWindow().setBackgroundDrawableResource(android.R.color.background_dark);
        // The bar is first styled from the home page; configurePage restyles it for each page
        // selected later.
        super.styleActionBar(homePage);

        // The fromNotification extra is only logged; nothing else here reads it.
        Intent intent = getIntent();
        if(intent != null){
            if(intent.getExtras() != null){
                if(intent.getExtras().containsKey("fromNotification")){
                    String from = intent.getExtras().getString("fromNotification");
                    if(from != null)Log.d("RIAD", from);
                }
            }
        }

        // setUpContent fills visiblePagesNodes and creates the adapter, which openHomePage needs
        // before it can look up the home index.
        setUpContent();
        openHomePage();

        if(getIntent() != null){
            Intent toOpen = getIntent();
            if(toOpen.getSerializableExtra(FROM_OUTSIDE) != null){
                Node fromNode = (Node) toOpen.getSerializableExtra(FROM_OUTSIDE);
                IliApplication.getInstance().getNotificationTracker().markVisited(fromNode);
                // The loop has no break, so if the node matches several entries, the last matching
                // index ends up selected.
                if(visiblePagesNodes.contains(fromNode)){
                    for(int i = 0; i < visiblePagesNodes.size(); i++)
                       if(fromNode.equals(visiblePagesNodes.get(i)))
                           mViewPager.setCurrentItem(i);
                }else{
                    openHiddenPage(fromNode);
                }
            }else{
                // FROM_OUTSIDE takes precedence: this branch runs only when that extra is absent,
                // and it does not mark the node visited.
                if (toOpen.getSerializableExtra(FROM_NOTIFICATION_STATUS_BAR) != null) {
                    Node fromNode = (Node) toOpen.getSerializableExtra(FROM_NOTIFICATION_STATUS_BAR);
                    if(visiblePagesNodes.contains(fromNode)){
                        Intent intentToOpen = new Intent(this, NotificationsActivity.class);
                        startActivity(intentToOpen);
                    }else{
                        openHiddenPage(fromNode);
                    }
                }
            }
        }

        // Favorites and follows are fetched from the server only while the stored set is empty;
        // each response is stored and then rebuilds the drawer.
        if(IliApplication.getInstance().getPreferencesManager().getFavorites().size() == 0 ) {
            updateFavorites();
        }
        if(IliApplication.getInstance().getPreferencesManager().getFollowing().size() == 0){
            updateFollows();
        }
        super.onCreateEnd(savedInstanceState);
    }

    /**
     * The target activity class comes from the dispatcher. The page's title and the node itself
     * travel as extras, and the cast requires the node's model to be a Page.
     */
    private void openHiddenPage(Node node){
        String title = ((Page)node.getModel()).getTitle();
        Intent toHiddenPage = new Intent();
        toHiddenPage.setClass(this, IliApplication.getInstance().getDispatcher().getHiddenPageActivity());
        toHiddenPage.putExtra("hiddenTitle", title);
        toHiddenPage.putExtra("hiddenNode", node);
        startActivity(toHiddenPage);
    }

    /**
     * Hook that subclasses can override, for example to call enablePullToRefresh(false) and keep
     * refresh off.
     */
    protected void initializePullToRefresh() {
        enablePullToRefresh(true);
    }

    /**
     * The layout is looked up again on every call. Enabling only installs the listener and leaves
     * pullToRefreshDisabled and the enabled state unchanged; configurePage sets both for each
     * page.
     */
    protected void enablePullToRefresh(boolean enable) {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        if (enable) {
            setUpSwipeRefreshLayout();
        } else {
            swipeRefreshLayout.setEnabled(false);
            pullToRefreshDisabled = true;
        }
    }

    private void setUpSwipeRefreshLayout() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh goes to the favorites or following fragment when one is visible.
                // Otherwise it forces a tree reload with this activity as the TreeLoaded listener,
                // and onTreeLoaded later stops the spinner.
                Fragment favoritesFragment = getSupportFragmentManager().findFragmentByTag(FavoritesItem.FavoritesItemTag);
                Fragment followingFragment = getSupportFragmentManager().findFragmentByTag(FollowingItem.FollowingItemTag);

                if (favoritesFragment != null && favoritesFragment.isVisible()) {
                    ((FavoritesFragment) favoritesFragment).onPullToRefresh();
                } else if (followingFragment != null && followingFragment.isVisible()) {
                    ((FollowingFragment) followingFragment).onPullToRefresh();
                } else {
                    IliApplication.getInstance().loadTree(PageActivity.this, true);
                }
            }
        });
    }


    /**
     * drawerAdapter must already exist, so this works only after setupNavigationMenu has run in
     * onCreate.
     */
    public void updateItemList() {
        itemList = IliApplication.getInstance().getDispatcher().getGenerateSideBarItems().create().populateSettingsAdapter(PageActivity.this);
        drawerAdapter.updateSettingsAdapter(itemList);
    }

    /**
     * Only a successful response is acted on. The common error handler does nothing, so a failed
     * request leaves the stored favorites unchanged.
     */
    public void updateFavorites(){
        IliApplication.getInstance().getIliRequester().getFavorites(new NetworkResponseHandler<List<String>>() {
            @Override
            public void onRequestAddedToQueue(int queueSize) {

            }

            @Override
            public void onSuccess(List<String> response) {
                handleUpdateFavoritesResponse(response);
            }

            @Override
            public void handleCommonErrorBehaviour() {
                // something went wrong
            }
        });
    }

    /**
     * Same flow as updateFavorites; the failure overrides only pass to the parent handler, and the
     * common error step is empty.
     */
    private void updateFollows(){
        IliApplication.getInstance().getIliRequester().getFollows(new NetworkResponseHandler<List<String>>() {
            @Override
            public void onRequestAddedToQueue(int queueSize) {

            }

            @Override
            public void onSuccess(List<String> response) {
                handleUpdateFollowingResponse(response);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError error) {
                super.onConnectionFailed(error);
            }

            @Override
            public void handleCommonErrorBehaviour() {

            }
        });
    }

    /**
     * Duplicate ids collapse in the HashSet. An empty response stores an empty set, so the next
     * onCreate fetches again.
     */
    public void handleUpdateFavoritesResponse(List<String> response){
        Set<String> favorites = new HashSet<>(response);
        IliApplication.getInstance().getPreferencesManager().setFavorites(favorites);
        updateItemList();
    }

    private void handleUpdateFollowingResponse(List<String> response){
        Set<String> pagesFollowing = new HashSet<>(response);
        IliApplication.getInstance().getPreferencesManager().setFollowingPages(pagesFollowing);
        updateItemList();
    }


    /**
     * The view tree is torn down after super.onDestroy, and an explicit collection is requested
     * before the base class's final step.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An activity that finished in onCreate has no content view.
        if (drawerLayout != null)
            unbindDrawables(drawerLayout);
        System.gc();
        super.onDestroyEnd();


    }

    /**
     * Walks the view tree depth-first. It detaches background callbacks, clears ImageView bitmaps
     * and empties each ViewGroup after its children are done. AdapterView is skipped for
     * removeAllViews because that method throws UnsupportedOperationException on it.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = ((ViewGroup) view);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawables(viewGroup.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Back is handled in a fixed order: open drawer, fragment back stack, emoticon bar, empty page
     * list, non-home page back to home, and only then the default back action.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
            return;
        }

        if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }

        // if we have opened the emoticon bar then close it first
        if(closeEmoticons())
            return;

        if (visiblePagesNodes == null || visiblePagesNodes.size() == 0) {
            super.onBackPressed();
            return;
        }

        // Going home also resets the node field to the home node. If home is not a visible tab,
        // indexOf returns -1, which ViewPager clamps to the first page.
        if ( !((Page) visiblePagesNodes.get(mViewPager.getCurrentItem()).getModel()).isHome() && visiblePagesNodes.size() > 1) {
            node = IliApplication.getInstance().getCacheTree().getHomeNode();
            int itemPosition = visiblePagesNodes.indexOf(node);
            mViewPager.setCurrentItem(itemPosition);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The adapter is null when onCreate finished early, so the drawer toggle is synced only when
     * it exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerAdapter != null)
            drawerAdapter.getToggle().onConfigurationChanged(newConfig);
    }

    /**
     * Drawers are closed on pause so the activity never comes back with a drawer left open.
     */
    @Override
    protected void onPause() {
        closeDrawers();
        super.onPause();
    }

    /**
     * Each resume rebuilds the drawer items and asks for a tree load with false, the value the
     * refresh listener replaces with true for a forced reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateItemList();
        IliApplication.getInstance().loadTree(this, false);

        super.onResumeEnd();
    }

    /**
     * The drawer arrow points toward the side the drawer opens from (right in right-to-left mode).
     * The icon is added at index 0 so it comes first among the toolbar's children, and it shares
     * one click listener with toolbarIcon.
     */
    protected void setupNavigationIcon() {
        burgerDrawable = new DrawerArrowDrawable(this);
        burgerDrawable.setSpinEnabled(false);

        ImageView burgerIcon = new ImageView(this);
        burgerIcon.setImageDrawable(burgerDrawable);
        Toolbar.LayoutParams layoutParams;

        if(IliApplication.getInstance().getPreferencesManager().isRightToLeft()) {
            burgerDrawable.setDirection(DrawerArrowDrawable.ARROW_DIRECTION_RIGHT);
            layoutParams = new Toolbar.LayoutParams(Gravity.RIGHT);
        } else {
            burgerDrawable.setDirection(DrawerArrowDrawable.ARROW_DIRECTION_LEFT);
            layoutParams = new Toolbar.LayoutParams(Gravity.LEFT);
        }

        burgerIcon.setLayoutParams(setBurgerIconLayoutParams(layoutParams));
        burgerIcon.setScaleType(ImageView.ScaleType.CENTER);

        View.OnClickListener burgerIconListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSideDrawer();
            }
        };
        toolbarIcon.setOnClickListener(burgerIconListener);
        burgerIcon.setOnClickListener(burgerIconListener);
        myToolbar.addView(burgerIcon, 0);
    }

    /**
     * Overridable hook; the width is in pixels, and the gravity chosen by the caller is kept.
     */
    protected Toolbar.LayoutParams setBurgerIconLayoutParams(Toolbar.LayoutParams defaultLayoutParams) {
        defaultLayoutParams.width = 15;
        return defaultLayoutParams;
    }

    /**
     * The drawer edge follows the same right-to-left preference that setupNavigationMenu used to
     * place the list.
     */
    public void toggleSideDrawer() {
        if (IliApplication.getInstance().getPreferencesManager().isRightToLeft()) {
                    if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        } else {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        }
    }


    /**
     * A null intent means the tile points to a node that is already a tab: its badge is cleared,
     * the tab strip is rebuilt with that index and the pager moves there; if the node is not a
     * tab, nothing happens. A non-null intent opens another screen unless its "tile" extra is
     * "emptyLink".
     */
    @Override
    void handleOnItemSelected(Intent intentOfTile, Node nodeToOpen, Square clickedSquare) {

        String type = clickedSquare.getLinkto();
        String linkId = clickedSquare.getLinkId();
        Log.e("type", type);
        if (intentOfTile == null) {
            Log.e("default", "haha");
            for(int i = 0; i < visiblePagesNodes.size(); i++){
              if(nodeToOpen.equals(visiblePagesNodes.get(i))){
                  removeNotificationMark(type, linkId);
                  mSlidingTabLayout.populateTabStrip(i);
                  mViewPager.setCurrentItem(i);
                  break;
              }
            }
        }else{
            if("emptyLink".equals(intentOfTile.getExtras().getString("tile"))){
                Log.d("empty", "pressed on tile with empty link");
            }else{
                IliActivity.addNotificationMark(intentOfTile, type, linkId);
                IliApplication.getInstance().getNotificationTracker().markVisited(nodeToOpen);
                Log.e("called", type);
                startActivity(intentOfTile);
            }
        }
    }

    /**
     * Used during the first setup, before the adapter exists.
     */
    private void setVisiblePages(){
        visiblePagesNodes = IliApplication.getInstance().getCacheTree().getVisiblePagesNodes();
    }

    /**
     * Used after a reload: the adapter gets the new list and is told to rebuild its pages.
     */
    private void updateVisiblePages(){
        visiblePagesNodes = IliApplication.getInstance().getCacheTree().getVisiblePagesNodes();
        pagesAdapter.updateNodes(visiblePagesNodes);
        pagesAdapter.notifyDataSetChanged();
    }


    /**
     * Only TileList and Page nodes turn on the toolbar search; every other node type turns it off.
     */
    public void detectSearchOnNode(Node node){
        if(node.getType() == NodeType.TileList || node.getType() == NodeType.Page){
            toolBarController(true);
        }else{
            toolBarController(false);
        }
    }

    /**
     * connectPager false makes configurePage attach the tab strip to the pager on first setup.
     */
    private void setUpTabLayout(){
        configurePage(mViewPager.getCurrentItem(), false);
    }

    /**
     * Two pages on each side stay alive off screen. The pager calls configurePage with true, so
     * selections do not re-attach the strip. Refresh stays off during a swipe so a horizontal drag
     * does not start a pull-to-refresh.
     */
    private void setUpViewPager(){
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setPageTransformer(true, new DepthPageTransformer());
        pagesAdapter = new PagesAdapter(getSupportFragmentManager(), visiblePagesNodes);
        mViewPager.setAdapter(pagesAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                configurePage(i, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if(swipeRefreshLayout != null && !pullToRefreshDisabled) {
                    swipeRefreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
                }
            }
        });
    }


    /**
     * The order matters: the menu needs itemList and burgerDrawable, the pager needs the visible
     * pages, and the tab step needs the adapter.
     */
    @Override
    void setUpContent() {
        setupNavigationMenu();
        setVisiblePages();
        setUpViewPager();
        setUpTabLayout();
    }

    private void detectSearch(Fragment fragment){
        if(fragment != null && fragment instanceof TileListFragment){
            activateSearchFeature(true);
            ((TileListFragment)fragment).clearSearch();
        }else if(fragment != null && fragment instanceof IliFragment){
                IliFragment clickedFragment = (IliFragment) fragment;
                activateSearchFeature(clickedFragment.supportsSearch());
                clickedFragment.clearSearch();
        }else{
            activateSearchFeature(false);
        }
        invalidateOptionsMenu();
    }

    /**
     * The list keeps its current layout params but takes the gravity matching the reading
     * direction. A divider height of 0 hides the dividers. The adapter is created once and later
     * only updated with new colors and items.
     */
    private void setupNavigationMenu() {
        DrawerLayout.LayoutParams sideMenuLayoutParams = new DrawerLayout.LayoutParams(drawerList.getLayoutParams());
        if(IliApplication.getInstance().getPreferencesManager().isRightToLeft()) {
            sideMenuLayoutParams.gravity = Gravity.RIGHT;
        } else {
            sideMenuLayoutParams.gravity = Gravity.LEFT;
        }
        drawerList.setLayoutParams(sideMenuLayoutParams);
        drawerList.setDivider(new ColorDrawable(getActionbarTextColor()));
        drawerList.setDividerHeight(0);

        if (drawerAdapter == null) {
            drawerAdapter = IliApplication.getInstance().getDispatcher().getSideBarAdapter(this, drawerList, myToolbar, drawerLayout, itemList, burgerDrawable);
            drawerList.setAdapter(drawerAdapter);
            } else {
                drawerAdapter.updateSettingsAdapter(getActionbarBackgroundColor(),getActionbarTextColor(), itemList);
            }

        // A background color of 0 is treated as unset, and the dark system color is used instead.
        int background = getActionbarBackgroundColor();
        if (background == 0)
            drawerList.setBackgroundResource(android.R.color.background_dark);
        else
            drawerList.setBackgroundColor(background);
    }


    public void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    /**
     * Pages are matched by id rather than equals. Returns the selected index, or -1 with the pager
     * unchanged when no page has that id.
     */
    public int openPage(Node node) {
        for (int i = 0; i < visiblePagesNodes.size(); i++) {
            if (visiblePagesNodes.get(i).getId().equals(node.getId())) {
                mViewPager.setCurrentItem(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: selecting position 2 pauses any playing stream, styles the bar from page 2, and
     * applies page 2's toolbar, tab strip, search and refresh settings. With an empty list, a
     * dialog that cannot be cancelled appears, and its OK runs onBackPressed, which then reaches
     * the default back action.
     */
    public void configurePage(int position, boolean connectPager) {

        if (liveStreamFragment != null) {
            liveStreamFragment.pauseVideo();
            liveStreamFragment = null;
        }

        if (visiblePagesNodes == null || visiblePagesNodes.size() == 0) {
            //  something is wrong
            AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppSpecializedDialogs)
                    .setTitle(getResources().getString(R.string.actionRequired))
                    .setMessage(getResources().getString(R.string.cannotAccessApp))
                    .setCancelable(false);

                    alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface sweetAlertDialog, int which) {
                            onBackPressed();
                        }
                    });
            alert.show();
            return;
        }

        // position must be within visiblePagesNodes; both callers pass pager indexes or an index
        // found in the list.
        final Node currentNode = visiblePagesNodes.get(position);
        Page currentPage = (Page) currentNode.getModel();

        Fragment fragment = pagesAdapter.getFragmentInstaceAt(position);
        if( fragment instanceof TileFragment)
            ((TileFragment)fragment).onTileFocused(true);

        // A single-item page is judged by its first child, which must exist, and refresh is kept
        // off there.
        if (currentPage.isSingleItemPage()) {
            detectSearchOnNode(currentNode.getChildren().get(0));
            swipeRefreshLayout.setEnabled(false);
            pullToRefreshDisabled = true;
        } else {
            detectSearchOnNode(currentNode);
            swipeRefreshLayout.setEnabled(true);
            pullToRefreshDisabled = false;
        }

         super.styleActionBar(currentPage);
         mSlidingTabLayout.setSelectedIndicatorColors(getActionbarTextColor());
         mSlidingTabLayout.setParameters(getActionbarBackgroundColor(), getActionbarTextColor(), getTypeFace(), 12, 10);

         // Only setup and tree reloads re-attach the strip to the pager; selections made from the
         // pager listener pass true and skip it.
         if(!connectPager)
             mSlidingTabLayout.setViewPager(mViewPager);
         // The strip is hidden when there is just one page or the page asks to hide its nav bar.
         if(visiblePagesNodes.size() == 1)
            mSlidingTabLayout.updateTabsStripVisibility(false);
         else
            if (currentPage.hideNavBar())
                mSlidingTabLayout.updateTabsStripVisibility(false);
            else
                mSlidingTabLayout.updateTabsStripVisibility(true);

            // The grayed-out tab style is used only for a single-item page that also hides the
            // toolbar.
            if (currentPage.isSingleItemPage() && currentPage.hideToolbar()) {
                mSlidingTabLayout.changeStyle(SlidingTabLayout.TabStyle.GRAYEDOUT, getActionbarTextColor());
            } else
                mSlidingTabLayout.changeStyle(SlidingTabLayout.TabStyle.NORMAL, getActionbarTextColor());


            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (currentPage.hideToolbar())
                    actionBar.hide();
                else
                    actionBar.show();
            }

            // The cast assumes the fragment at that position is a LiveStreamFragment. It is kept
            // so the next configurePage can pause it.
            if(currentPage.isSingleItemPage() && currentNode.getChildren().get(0).getType() == NodeType.LiveStream){
                liveStreamFragment = ((LiveStreamFragment) pagesAdapter.getFragmentInstaceAt(position));
                if(liveStreamFragment != null){
                    liveStreamFragment.startVideo();
                }
            }

            // A page's own badge is stored under the "menu" type with the page id; clearing it
            // also marks the node visited.
            if(IliApplication.getInstance().getPreferencesManager().hasBadge("menu", currentPage.getId())) {
                removeNotificationMark("menu", currentPage.getId());
                IliApplication.getInstance().getNotificationTracker().markVisited(currentNode);
            }

            if(currentPage.isSingleItemPage()){
                // A single-item page also clears the badge of its first square.
                Square only = currentPage.getAllSquares().get(0);
                if( IliApplication.getInstance().getPreferencesManager().hasBadgeForSquare(only))
                    removeNotificationMark(only.getLinkto(),only.getLinkId());
            }
            // track where the user has just gone to
            IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().trackPageView(this, position, currentPage);

        }


    /**
     * node holds the home node set in onCreate. If it is not a tab, right-to-left starts at the
     * last index, for example 3 of 4 pages, otherwise at 0. An empty list gives -1 or 0, which
     * openPage ignores.
     */
    public void openHomePage() {
        int home = visiblePagesNodes.indexOf(node);
        if(home != -1) {
            openPage(home);
        } else {
            if(IliApplication.getInstance().getPreferencesManager().isRightToLeft())
                openPage(visiblePagesNodes.size() - 1);
            else
                openPage(0);
        }
    }

    /**
     * Positions of -1 or past the end are ignored, leaving the pager where it is.
     */
    public void openPage(int position) {
        if (position != -1 && position < visiblePagesNodes.size()) {
            mViewPager.setCurrentItem(position);
        }
    }


    @Override
    public void onTreeLoaded() {
        // prepareTabStripUpdate runs before the list changes, and updateTabStrip runs after, with
        // the pager's current item.
        mSlidingTabLayout.prepareTabStripUpdate();
        Fragment fragment = pagesAdapter.getCurrentFragment();
        // Before the pager's first layout there is no current fragment yet.
        Node lastVisitedNode = fragment == null ? null : pagesAdapter.getNodeFromFragment(fragment);
        updateVisiblePages();
        int indexOfLastNode = lastVisitedNode == null ? -1 : visiblePagesNodes.indexOf(lastVisitedNode);
        // The current node is captured before updateVisiblePages replaces the list, so the page
        // can be found again by node and is reconfigured; a page that disappeared (-1) keeps
        // whatever the pager shows. An empty list still calls configurePage(0), which shows the
        // blocking dialog before anything is indexed.
        if( indexOfLastNode >= 0)
                configurePage(indexOfLastNode, false);
        else if(visiblePagesNodes.size() == 0)
                configurePage(0, false);

        mSlidingTabLayout.updateTabStrip(mViewPager.getCurrentItem());
        stopRefreshLayout();
    }

    public void stopRefreshLayout() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Only side bar items that also implement ProfilePicture receive the new picture.
     */
    @Override
    public void onProfilePictureChange(Bitmap newImg) {
        for (SideBarItem item : itemList) {
            if (item instanceof ProfilePicture) {
                ((ProfilePicture) item).onProfilePictureChange(newImg);
            }
        }
    }


    public int getCurrent() {
        return mViewPager.getCurrentItem();
    }


    /**
     * Clears the framework fragment back stack (not the support one), finishes, then ends the
     * whole process.
     */
    public void exitPageActivity() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        finish();
        System.exit(0);
    }

    /**
     * Search goes to the same fragment the refresh listener would pick. Otherwise the pager's
     * current fragment gets the query, if it is a TileListFragment or IliFragment.
     */
    @Override
    protected void search(String query) {

        Fragment favoritesFragment = getSupportFragmentManager().findFragmentByTag(FavoritesItem.FavoritesItemTag);
        Fragment followingFragment = getSupportFragmentManager().findFragmentByTag(FollowingItem.FollowingItemTag);

        if (favoritesFragment != null && favoritesFragment.isVisible()) {
            ((FavoritesFragment) favoritesFragment).search(query);
        } else if (followingFragment != null && followingFragment.isVisible()) {
            ((FollowingFragment) followingFragment).search(query);
        } else {
            Fragment fragment = pagesAdapter.getCurrentFragment();

            if(fragment instanceof  TileListFragment){
                ((TileListFragment)fragment).search(query);
            }else if(fragment instanceof  IliFragment){
                ((IliFragment) fragment).search(query);
            }
        }
    }

    /**
     * Used with reverse drawing order. Example at position 0.5: alpha is 0.5, translationX is
     * minus half the width, which cancels the slide so the page stays in place, and the scale is
     * 0.75 + 0.25 × 0.5 = 0.875. The page on the left moves normally.
     */
    private static class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                view.setAlpha(1 - position);
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                view.setAlpha(0);
            }
        }

    }

}
