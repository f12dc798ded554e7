/*
 * Base activity that the app's screens extend, holding the logic they share. On create it applies
 * the saved language, clears a push-notification badge named in the launch intent and starts a
 * location tracker that registers stored geofences once Google Play services connects. Subclasses
 * call initNode to get the navigation node, which drives background images and colours by walking
 * up its parents. The class also builds toolbar shortcuts and search, maps nodes to target
 * activities, runs photo and video picking through runtime permissions into uploads, and opens
 * registration forms in turn with request code 99. Subclasses invoke the *End hooks to forward
 * their lifecycle to attached plugins.
 */
package com.zalsatix.eventbrowser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.gson.JsonObject;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.authentication.AuthenticationActivity;
import com.zalsatix.eventbrowser.authentication.verification.IliVerificationActivity;
import com.zalsatix.eventbrowser.exceptions.ImageProcessingException;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.sidebar.ProfilePicture;
import com.zalsatix.eventbrowser.page.toolbar.ToolbarTileItem;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.eventbrowser.tiledetail.TileActivity;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tiledetail.TileOnActivityResult;
import com.zalsatix.eventbrowser.tiledetail.TileRegister;
import com.zalsatix.eventbrowser.utils.IliLanguageManager;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.eventbrowser.utils.LocationTracker;
import com.zalsatix.eventbrowser.utils.RuntimePermissionsUtil;
import com.zalsatix.model.CalendarEvent;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Locations;
import com.zalsatix.model.Page;
import com.zalsatix.model.Setting;
import com.zalsatix.model.Square;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.plugins.IActivityPlugin;
import com.zalsatix.utils.IliAlertDialogUtils;
import com.zalsatix.utils.IliCalendarManager;
import com.zalsatix.utils.IliHelperMethods;
import com.zalsatix.utils.IliPhotoUploader;
import com.zalsatix.utils.IliProperties;
import com.zalsatix.utils.vimeo.IliVimeoUploader;
import com.zalsatix.view.IliProgressBar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Several flows keep their state in fields across asynchronous steps. jsonDataToServer, imageId,
 * isProfilePicture and pickingVideo must be set before a permission dialog or media chooser is
 * shown, because the result callbacks read them later. Subclasses are expected to call one
 * initNode variant and setToolbar before toolBarController, styleActionBar or addPlugin, since
 * those read node and myToolbar. Lifecycle overrides here call super, but plugin forwarding
 * happens only through the *End methods that subclasses call themselves.
 */
public abstract class IliActivity extends AppCompatActivity
        implements IliVimeoUploader.Caller, TileRegister, ResultCallback<Status>, LocationTracker.OnGoogleClientConnected {
    //////////////////////// Static Fields ////////////////////////

    public static final int DEFAULT_BACKGROUND = android.R.color.background_dark;

    /**
     * Extras put on the tile activity intent for a registration form. SETTING_INDEX carries the
     * form's position in settingNodesToShow and is read back from the result in onActivityResult.
     */
    public static final String   SETTING_TILE   = "settingTile";
    public static final String   SETTING_INDEX  = "settingIndex";

    /**
     * Key under which a serialized Node travels, both as an intent extra and in a saved-state
     * bundle read by initNode(Bundle).
     */
    public static final String INTENT_NODE = "node";

    /**
     * Extra holding "type_id", written by addNotificationMark and split apart again in onCreate.
     */
    private static final String notification_key = "notification_key";

    //Upload Image
    public static final int TAKE_PHOTO_CODE = 52;
    /**
     * Activity request code for picking an image from the gallery. Along with TAKE_PHOTO_CODE and
     * TAKE_PHOTO_CODE + 1, it is recognised in onActivityResult through
     * IliPhotoUploader.isPhotoResult or IliVimeoUploader.isVideoResult.
     */
    public static final int GALLERY_CODE = 46;
    /**
     * Permission request code used instead of WRITE_EXTERNAL_STORAGE when isProfilePicture is set.
     * Granting it goes straight to the gallery rather than reopening the take/choose dialog.
     */
    public static final int REQ_GALLERY_PERMISSION = 75;
    /**
     * Handled in onRequestPermissionsResult by adding the stored geofences. No request with this
     * code is made in this class.
     */
    public static final int REQ_LOCATION_PERMISSION = 448;
    /**
     * A request code only, unrelated in value to the Manifest permission string of the same name.
     * Granting it reopens either the video or the image chooser, depending on pickingVideo.
     */
    public static final int WRITE_EXTERNAL_STORAGE = 1;

    //REGEX
    private static String COLOR_HEX_REGEX = "^#[A-Fa-f0-9]{6}$";
    static {
        /* Enable vector drawables from resources via AppCompat */
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    //fonts
    public static final String fontArabic = IliHelperMethods.getFontName(false);
    /**
     * Asset path handed to Typeface.createFromAsset in getTypeFace when the language is
     * left-to-right.
     */
    public final static String fontEnglish = "fonts/Roboto-Medium.ttf";

    ///////////////////////////////////////////////////////////////////////////
    // Instance Fields
    ///////////////////////////////////////////////////////////////////////////

    private static final String TAG = IliActivity.class.getSimpleName();

    /**
     * Stays null until setToolbar is called. toolBarController and styleActionBar skip the toolbar
     * work while it is null.
     */
    private Toolbar myToolbar;
    /**
     * Created lazily on the first Vimeo progress update and closed in onVimeoUploadDone.
     */
    private IliProgressBar progressBar;
    /**
     * The navigation node this screen shows. setupBackgrounds starts its parent walk here,
     * toolBarController uses it to avoid a shortcut to itself, and addPlugin passes it to each
     * plugin.
     */
    protected Node node;
    /**
     * Extra data passed to the photo or video uploader. It is kept in a field so the upload can
     * still use it after a permission dialog or an external picker returns.
     */
    protected String jsonDataToServer;
    /**
     * When not null, a picked photo's file path goes to the registered tile through
     * tile.onActivityResult instead of being uploaded. The upload entry points reset it to null.
     */
    private String imageId;
    // True while the pending storage permission request came from selectAndUploadVideo.
    private boolean pickingVideo;
    /**
     * Set by register and cleared by unregister. It must be set whenever imageId is non-null and a
     * photo result arrives.
     */
    private TileOnActivityResult tile;
    /**
     * Created on the first video upload that already has storage permission, registered with
     * LocalBroadcastManager, and unregistered in onDestroy.
     */
    private BroadcastReceiver uploadVimeoReceiver;
    private TextView toolbarTextView;
    private ImageView toolbarBackImage;
    protected boolean isProfilePicture;
    private SearchView searchView;
    /**
     * Only created when isInstanceOfUnwantedActivity is false. onResume and onStop repeat that
     * check before using it, so for the excluded activity types it stays null.
     */
    private LocationTracker locationTracker;

    /**
     * Snapshot taken in onCreate from the cache tree, so it stays null if no tree existed then.
     * getLinkedIntent and onItemSelectedCommonBehaviour use it to tell hidden pages from visible
     * ones.
     */
    public List<Node> visiblePagesNodes;

    private int alertDialogTheme;
    private boolean showProgress;
    /**
     * Set once a registration form result arrives. After that, onResume stops restarting the form
     * sequence at index 0, because onActivityResult drives it instead.
     */
    private boolean fromActivityResult = false;

    protected boolean searchFeature = true;

    /*************Background*****************/
    private String textBackgroundColor;
    /**
     * Hex colour strings taken from a Page by setupBackgrounds or styleActionBar. The getters
     * below turn them into colour ints, with defaults.
     */
    private String textColor;
    private String actionbarBackgroundColor;
    private String actionbarTextColor;

    /*************Plugin Support**************/
    private ArrayList<IActivityPlugin> pluginList = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy replace fonts on the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The locale is applied before super.onCreate, so resources loaded while the activity is
     * created use the saved language.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        updateLocale();

        // Launch intents built with addNotificationMark carry the badge to clear as a single
        // "type_id" extra.
        if (getIntent().hasExtra(notification_key)) {
            removeNotificationMark(getIntent().getStringExtra(notification_key));
        }

        // Without a cache tree the field stays null. Navigation through getLinkedIntent to a page
        // node then relies on it being set.
        if(IliApplication.getInstance().getCacheTree()!=null)
          visiblePagesNodes = (IliApplication.getInstance().getCacheTree().getVisiblePagesNodes());

        // Splash, authentication, verification and tile screens get no tracker. Every other use of
        // locationTracker in this class goes through the same test or a null check.
        if (!isInstanceOfUnwantedActivity())
            locationTracker = new LocationTracker(this, this, this);

        super.onCreate(savedInstanceState);
    }


    /**
     * Nothing is shown when the stored location id equals the new one or when either id is null.
     * On OK the cached tree is deleted, the new id is saved and the splash activity from the
     * dispatcher starts in a fresh task, so the content reloads for that location. Cancel only
     * dismisses the dialog.
     */
    public void showSwitchLocationDialog(final Activity activity , final String locationId , final String locationTitle , final String defaultLocationTitle){
        final IliApplication iliApplication = IliApplication.getInstance();
        final IliPreferencesManager pm = iliApplication.getPreferencesManager();
        String oldLocationId  = pm.getLocationId();
        if ((oldLocationId != null && locationId != null) && !oldLocationId.equals(locationId)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getResources().getString(R.string.changeLocationDialog,locationTitle,defaultLocationTitle));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //when user press on ok
                    iliApplication.deleteCacheTree();
                    pm.saveLocationId(locationId);
                    Intent intent = new Intent();
                    intent.setClass(activity, iliApplication.getDispatcher().getSplashActivityClass());
                    // CLEAR_TASK together with NEW_TASK removes every activity of the old location
                    // from the back stack before the splash starts.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|
                            Intent.FLAG_ACTIVITY_CLEAR_TOP|
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });
            alertDialog.setNegativeButton(R.string.cancel,null);
            alertDialog.create().show();
        }
    }

    /**
     * Lists the activity types that run without location tracking. onCreate, onResume and onStop
     * all use it.
     */
    private boolean isInstanceOfUnwantedActivity() {
        return (this instanceof SplashActivity)
                || (this instanceof AuthenticationActivity)
                || (this instanceof IliVerificationActivity)
                || (this instanceof TileActivity)
                ;
    }


    /**
     * On Add geo-fences complete
     * @param status
     */
    @Override
    public void onResult(@NonNull Status status) {
        // Called when geofence registration finishes. Both outcomes are only logged, with the
        // status code turned into text by getErrorString.
        if (status.isSuccess()) {
            Log.d(TAG, "Success creating geofence");
        }
        else {
            String errorString = getErrorString(status.getStatusCode());
            Log.d(TAG, "Error creating geofence: " + errorString);
        }
    }

    /**
     * On google location api client successfully started
     * @param bundle
     */

    @Override
    public void onGoogleClientConnected(Bundle bundle) {
        // The tracker calls this once its Google API client connects. Geofences stored in
        // preferences are registered then, with this activity receiving the outcome in onResult.
        if (locationTracker != null){
            Locations geoFencesLocations = IliApplication.getInstance()
                    .getPreferencesManager().getGeoFencesLocations();

            if (geoFencesLocations != null)
                locationTracker.addNewGeoFences(geoFencesLocations, this);
            else
                Log.d(TAG, "locations list was null");
        }
        else {
            Log.d(TAG, "location tracker was null");
        }
    }

    @Override
    protected void onStop() {
        // Pairs with connectGoogleApiClient in onResume, so the client is connected only while the
        // activity is visible.
        super.onStop();

        if (!isInstanceOfUnwantedActivity())
            locationTracker.disconnectGoogleApiClient();
    }

    /**
     * Asks the server to drop the notification and clears the local badge only when that succeeds.
     * Errors and queueing are ignored, so a failed request leaves the badge in place.
     */
    protected void removeNotificationMark(final String type , final String id){
        IliApplication.getInstance().getIliRequester().removePushNotification(type, id, new NetworkResponseHandler<JsonObject>(){
            @Override
            public void onSuccess(JsonObject result) {
                IliApplication.getInstance().getPreferencesManager().removeBadge(type,id);
            }

            @Override
            public void handleCommonErrorBehaviour() {}

            @Override
            public void onRequestAddedToQueue(int id) {}
        });

    }

    /**
     * Splits on underscores and takes the first two parts. For example "news_12" becomes type
     * "news" and id "12", while "a_b_c" gives type "a" and id "b". The value needs at least one
     * underscore.
     */
    private void removeNotificationMark(String notKey) {
        String[] splitNotKey = notKey.split("_");
        removeNotificationMark(splitNotKey[0], splitNotKey[1]);
    }

    /**
     * Counterpart of the parsing in onCreate. The extra is read when the target activity, also an
     * IliActivity, is created.
     */
    public static Intent addNotificationMark(Intent intent, String type, String id){
        String extra = type + "_" + id;
        intent.putExtra(notification_key, extra);
        return intent;
    }

    /**
     * Registers the current uploadVimeoReceiver, so initializeVimeoUploadListener has to run
     * first. Both actions feed the same receiver.
     */
    private void setupIntentReceivingFromVimeoUploader(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalsatix.utils.vimeo_upload.IliVimeoUploader.DONE");
        intentFilter.addAction("com.zalsatix.utils.vimeo_upload.IliVimeoUploader.UPDATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadVimeoReceiver, intentFilter);
    }

    /**
     * Takes the node from the intent and sets backgrounds, except in TileActivity. With no node it
     * launches the page activity but does not finish this one, so the caller must stop its own
     * setup.
     */
    protected void initNode() {
        if (getIntent().hasExtra(INTENT_NODE)) {
            node = (Node) getIntent().getSerializableExtra(INTENT_NODE);
            if (!(this instanceof TileActivity)) {
                setupBackgrounds();
            }
        }  else {
            Intent intent = new Intent();
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getPageActivityClass());
            startActivity(intent);
        }
    }

    /**
     * An intent node wins over defaultNode. Backgrounds are set either way, and setupBackgrounds
     * falls back to the default background when the resulting node is null.
     */
    protected void initNode(Node defaultNode) {
        node = null;

        if (getIntent().hasExtra(INTENT_NODE)) {
            node = (Node) getIntent().getSerializableExtra(INTENT_NODE);
        }

        if (node == null) node = defaultNode;

        setupBackgrounds();
    }

    /**
     * Looks in saved state first, then in the intent. If both lack a node, it opens the page
     * activity and returns before setupBackgrounds, leaving node unchanged.
     */
    protected void initNode(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getSerializable(INTENT_NODE) != null) {
            node = (Node) savedInstanceState.getSerializable(INTENT_NODE);
        } else if (getIntent().hasExtra(INTENT_NODE)) {
            node = (Node) getIntent().getSerializableExtra(INTENT_NODE);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getPageActivityClass());
            startActivity(intent);
            return;
        }

        setupBackgrounds();
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onResume() {
        // The locale is reapplied on every resume because another screen may have changed the
        // language setting. The application is told which activity is in front before the tracker
        // connects.
        updateLocale();
        IliApplication.getInstance().setCurrentActivity(this);

        if (!isInstanceOfUnwantedActivity())
            locationTracker.connectGoogleApiClient();

        super.onResume();

        // Registration forms are only checked from page activities, and only until a form result
        // has come back to this activity.
        if (!(this instanceof SplashActivity)
                && !(this instanceof AuthenticationActivity)
                && !(this instanceof IliVerificationActivity)
                && (this instanceof PageActivity)
                && !fromActivityResult)
            checkAndOpenRegistration(0);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale is set again before super because a configuration change can reset it.
        // Backgrounds are reloaded so the portrait or landscape image fits the new orientation.
        updateLocale();
        super.onConfigurationChanged(newConfig);

        setupBackgrounds();
        invalidateOptionsMenu();

        // In landscape the soft keyboard is closed, using the window's decor view token.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * A null or blank language code leaves the current locale unchanged.
     */
    public void updateLocale() {
        String lang = IliApplication.getInstance().getPreferencesManager().getLanguageCode();

        if (lang == null || lang.trim().isEmpty()) return;

        IliLanguageManager.setLanguage(this, lang);
    }

    @Override
    public void onBackPressed() {
        // A registered back handler gets the first chance. Default back navigation runs only when
        // there is no handler or it returns false.
        if (mBackHandler == null || !mBackHandler.onBackPressed())
            super.onBackPressed();
    }

    /**
     * Rebuilt by each call to checkAndOpenRegistration and indexed by the SETTING_INDEX value sent
     * to and returned from the form activity.
     */
    List<Node> settingNodesToShow;

    /**
     * Builds one tile node for each setting with showOnRegistration set. Each URL gets "/true"
     * before its "?lang" query: "/form/5/?lang=en" becomes "/form/5/true?lang=en", with one
     * trailing slash dropped. Each URL must contain "?lang". If any form exists, the one at index
     * is opened.
     */
    public void checkAndOpenRegistration(int index){
        // Inside TileActivity, a link already carrying "/true?lang=" marks a form opened by this
        // sequence, so no further forms are started from it.
        if (this instanceof TileActivity) {
            Tile tile = (Tile) this.node.getModel();
            if (tile.getLinkTo().contains("/true?lang="))
            {
                Log.d(TAG, "Not showing terms anymore");
                return;
            }
        }

        List<Setting> settings = IliApplication.getInstance().getCacheTree().getSettings().getXSettings();
        settingNodesToShow = new ArrayList<>();
        for (Setting setting : settings) {
            if(!setting.showOnRegistration()){
                // This means the setting doesn't need user registration
                continue;
            }

            String url = setting.getUrl();
            url = url.trim();
            int indexOfQueryString = url.indexOf("?lang");
            String urlNoQueryString = url.substring(0,indexOfQueryString);

            if (urlNoQueryString.endsWith("/")) {
                urlNoQueryString = urlNoQueryString.substring(0,urlNoQueryString.length() - 1);
            }

            String urlApproved = urlNoQueryString + "/true" + url.substring(indexOfQueryString, url.length());

            Tile newTile = new Tile();
            newTile.setLinkTo(urlApproved);
            newTile.setId("Settings" + setting.getTitle());
            newTile.setTitle(setting.getTitle());
            // The id doubles as the node id, so each setting's form node is named from its title.
            Node node = new Node(newTile.getId(), "tile", newTile);
            node.setDefaultParent();

            settingNodesToShow.add(node);
        }

        if(settingNodesToShow.size()>0){
            showSettingIntent(index);
        }
    }

    /**
     * A negative or out-of-range index, or an empty list, starts nothing. Otherwise the form opens
     * for a result with request code 99, which onActivityResult handles.
     */
    private void showSettingIntent(final int index){
        if(index < 0){
            return;
        }

        if(settingNodesToShow !=null && settingNodesToShow.size()>0 && index < settingNodesToShow.size()){
            Intent settingIntent = new Intent(this, IliApplication.getInstance().getDispatcher().getTileActivityClass());
            Node node =  settingNodesToShow.get(index);
            settingIntent.putExtra(INTENT_NODE, node);
            settingIntent.putExtra(SETTING_TILE, true);
            settingIntent.putExtra(SETTING_INDEX, index);
            startActivityForResult(settingIntent, 99);
        }
    }

    public void setToolbar(Toolbar toolbar){
        this.myToolbar = toolbar;
    }

    /**
     * The title view takes getTextBackgroundColor and getTextColor, so the colour fields must
     * already be filled by setupBackgrounds or styleActionBar. Otherwise they fall back to 0,
     * which is transparent, and white.
     */
    public void setToolbar(Toolbar toolbar, String title){
        this.myToolbar = toolbar;
        toolbarTextView = (TextView) myToolbar.findViewById(R.id.toolbar_title_text_view);
        if(toolbarTextView !=null){
            toolbarTextView.setText(title);
            toolbarTextView.setBackgroundColor(getTextBackgroundColor());
            toolbarTextView.setTextColor(getTextColor());
        }

        // The toolbar icon routes through onBackPressed, so a registered OnBackHandler also
        // intercepts it.
        toolbarBackImage = (ImageView) myToolbar.findViewById(R.id.toolbar_icon_img_view);

        if(toolbarBackImage != null){
            toolbarBackImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Adds a shortcut view for each setting not hidden from the toolbar, then shows, creates or
     * hides the search view according to status. Shortcuts are tagged with their node id, and a
     * tag already present or equal to the current node is skipped. Repeated calls therefore add no
     * duplicates.
     */
    public void toolBarController(boolean status) {

        if(myToolbar == null){
            return;
        }

        //create params for toolbar items
        Toolbar.LayoutParams params = IliApplication.getInstance().getPreferencesManager().isRightToLeft() ?
                new Toolbar.LayoutParams(Gravity.LEFT) : //in case language is Arabic
                new Toolbar.LayoutParams(Gravity.RIGHT);

        if(IliApplication.getInstance().getCacheTree() != null ) {
            //calling shortcuts from tile setting....
            List<Setting> settings = IliApplication.getInstance().getCacheTree().getSettings().getXSettings();
            if (settings.size() > 0) {
                for (Setting setting : settings) {
                    if (!setting.hideFromToolbar()) {
                        String newId = ToolbarTileItem.getSettingId(setting);
                        String nodeId = Node.getNodeId(NodeType.Tile, newId);
                        if ((node != null && nodeId.equals(node.getId())) || myToolbar.findViewWithTag(nodeId) != null)
                            continue;

                        ToolbarTileItem item = new ToolbarTileItem(this, setting);
                        View view = item.getView();
                        view.setTag(nodeId);
                        view.setLayoutParams(params);
                        myToolbar.addView(view);
                    }
                }
            }
        }

         /*    search handle*/
        if(status) {
            // Only one search view is created per activity. Later calls toggle its visibility.
            if (searchView == null) {
                searchView = new SearchView(this);
                searchView.setLayoutParams(params);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Both submit and every text change run search. Returning false leaves the
                        // SearchView's default handling in place.
                        if (query == null) return false;
                        search(query);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (newText == null) return false;
                        search(newText);
                        return false;
                    }
                });

                myToolbar.addView(searchView);
            } else {
                searchView.setVisibility(View.VISIBLE);
            }
        } else  if (!status && searchView!= null) {
            searchView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing here. Subclasses that show searchable content override it.
     */
    protected void search(String input){}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action_icon item is consumed with no action. The home arrow calls backToParent,
        // which subclasses can override.
        if(item.getItemId()==R.id.action_icon){
            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            backToParent();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes straight through to toolBarController, so the settings shortcuts are added again as
     * well.
     */
    public void activateSearchFeature(boolean status){
        //HELPER METHOD TO ACTIVATE SEARCH VIEW
        toolBarController(status);
    }


    public void setCalendarEvent(String jsonCalendarEvent) {
        // The JSON text is parsed with the application's Gson into a CalendarEvent before it is
        // handed to the calendar manager.
        IliCalendarManager.setCalendarEvent(this, IliApplication.gson().fromJson(jsonCalendarEvent, CalendarEvent.class));
    }

    /*************************** Media handling *********************************/
    /**
     * Handles picked media, billing results and registration form results
     *
     * @param requestCode refers to which request the result belongs to
     * @param resultCode  to check if an error occurred
     * @param data        the result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //listener for activity results
        if (IliVimeoUploader.isVideoResult(requestCode) && resultCode == Activity.RESULT_OK) {

            // The uploader reports back through the broadcast receiver set up in
            // selectAndUploadVideo.
            IliVimeoUploader.uploadVideo(this, requestCode, data, jsonDataToServer, true );

        } else if (IliPhotoUploader.isPhotoResult(requestCode) && resultCode == Activity.RESULT_OK) {

            // A non-null imageId means the image was requested by a tile through
            // selectAndInjectImage. The local file path goes to that tile, and nothing is uploaded
            // here.
            if (imageId != null) {
                try {
                    File imageFile = IliPhotoUploader.extractFileFromIntent(this, data, requestCode);
                    String imageUrl = imageFile.getAbsolutePath();
                    tile.onActivityResult(imageUrl);
                } catch (ImageProcessingException e) {
                    e.printStackTrace();
                    handleImageProcessingException(e);
                }
            } else {
                try {
                    IliPhotoUploader.uploadPhoto(this, requestCode, jsonDataToServer, data, isProfilePicture);
                } catch (ImageProcessingException e) {
                    e.printStackTrace();
                    handleImageProcessingException(e);
                }
            }
        } else if (IliApplication.getInstance().getBillingManager().billingOnActivityResult(requestCode, resultCode, data)) {

            //iab Purchase Result
            return;
        } else if(99 == requestCode){
            // Marks that the form sequence is now driven from here, so onResume no longer restarts
            // it at index 0.
            fromActivityResult = true;
            // A form counts as done only when the result is OK and the data carries
            // form="submitted". The sequence then continues with the returned index. A result with
            // no index stops the sequence.
            if (data != null && "submitted".equals(data.getStringExtra("form")) && resultCode == Activity.RESULT_OK) {
                Integer index = (Integer) data.getSerializableExtra(SETTING_INDEX);
                if(index!= null) {
                    checkAndOpenRegistration(index);
                }
            } else {
                //USER didn't make entry
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,R.style.AppSpecializedDialogs)
                        .setTitle(R.string.actionRequired)
                        .setMessage(R.string.needFormSubmit)
                        .setCancelable(false);
                // Any other outcome shows a dialog that cannot be cancelled, and its button
                // restarts the sequence at the first form.
                IliAlertDialogUtils.setPositiveButton(alertDialog,new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkAndOpenRegistration(0);
                    }
                });
                alertDialog.show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The failure is always logged. The toast is skipped when the activity is finishing, because
     * it is going away.
     */
    private void handleImageProcessingException(ImageProcessingException e) {
        IliApplication.getInstance().getIliLogger().log(e);
        if (!isFinishing())
            Toast.makeText(this, R.string.uploadFailed, Toast.LENGTH_LONG).show();
    }

    /**
     * Default up navigation just finishes. Subclasses override it to go somewhere else.
     */
    protected void backToParent() {
        finish();
    }

    /**
     * Returns true when the app has no lock feature, when it is not locked, or when the intent
     * carries unlockSuccess=true. Otherwise it opens the lock screen, which finishes this
     * activity, and returns false. For example, a locked app with no extras returns false, and
     * callers then stop setting up.
     */
    public boolean checkIfShouldLockApp() {
        if (IliProperties.getInstance().getHasLockAbility()) {
            if (IliApplication.getInstance().getPreferencesManager().getIsAppLocked()) {
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    if (!bundle.getBoolean("unlockSuccess")) {
                        startAppLockActivity();
                    } else {
                        return true;
                    }
                } else {
                    startAppLockActivity();
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * The lock screen opens without asking for a new password, and this activity finishes so that
     * returning needs a fresh launch.
     */
    private void startAppLockActivity() {
        final Intent intent = new Intent(this, IliApplication.getInstance().getDispatcher().getAppLockActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("shouldAddNewPassword", false);
        startActivity(intent);
        finish();
    }

    /**
     * Registered with setBackHandler. Returning true tells onBackPressed the event was handled.
     */
    public interface OnBackHandler {
        boolean onBackPressed();
    }

    private IliActivity.OnBackHandler mBackHandler;

    public void setBackHandler(OnBackHandler mBackHandler) {
        this.mBackHandler = mBackHandler;
    }

    /**
     * Starts from the display metrics, which can leave out system decorations. It then prefers the
     * raw size on API 14–16 and the real size on API 17+, both fetched by reflection. A failed
     * reflection call keeps the earlier values. For example, 1080×1920 gives false and 1920×1080
     * gives true.
     */
    public boolean isScreenLandscape(){
        boolean isLandscape = false;

        Point screenSize = new Point();

        final Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics ();
        defaultDisplay.getMetrics(outMetrics);

        screenSize.x = outMetrics.widthPixels;
        screenSize.y = outMetrics.heightPixels;

        //Least API needed (api 14 or 4.0)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //Complimentary help getting Screen Dimensions on Jelly Bean
            try {
                Method mRawWidth = Display.class.getMethod("getRawWidth");
                Method mRawHeight = Display.class.getMethod("getRawHeight");
                screenSize.x = (Integer) mRawWidth.invoke(defaultDisplay);
                screenSize.y = (Integer) mRawHeight.invoke(defaultDisplay);
            } catch (Exception e) { }
        }

        //Least API needed (api 17 or 4.2)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //Complimentary help getting Screen Dimensions on Jelly Bean mr1 and above.
            try {
                Point realSize = new Point();
                android.view.Display.class.getMethod("getRealSize", Point.class).invoke(defaultDisplay, realSize);
                screenSize.x = realSize.x;
                screenSize.y = realSize.y;
            } catch (Exception e) {  }
        }

        isLandscape = screenSize.x > screenSize.y;

        return isLandscape;
    }

    public void flipOrientation(){
        flipOrientation (isScreenLandscape());
    }

    /**
     * Leaving landscape clears fullscreen, forces portrait and then hands control back to the
     * sensor. Entering landscape turns on fullscreen and locks landscape.
     */
    public void flipOrientation(boolean landscape){
        if(landscape){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // switch the screen to portrait first and then let's sensor decides what to pick.
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Following the forced portrait with SENSOR lets the device rotate again afterwards.
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * On the reflection paths the width and height are swapped when the screen is sideways, so x
     * is the shorter side. A 1920×1080 landscape screen gives (1080, 1920), the same as in
     * portrait. If reflection fails, the unswapped metrics values remain.
     */
    public Point getScreenDimensions (){
        Point p = new Point();
        Boolean sideways = isScreenLandscape();

        final Display defaultDisplay = getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics ();
        defaultDisplay.getMetrics(outMetrics);

        p.x = outMetrics.widthPixels;
        p.y = outMetrics.heightPixels;

        //Least API needed (api 14 or 4.0)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //Complementary help getting Screen Dimensions on Jelly Bean
            try {
                Method mRawWidth = null;
                if (!sideways) {
                    mRawWidth = Display.class.getMethod("getRawWidth");
                    Method mRawHeight = Display.class.getMethod("getRawHeight");
                    p.x = (Integer) mRawWidth.invoke(defaultDisplay);
                    p.y = (Integer) mRawHeight.invoke(defaultDisplay);
                } else {
                    mRawWidth = Display.class.getMethod("getRawWidth");
                    Method mRawHeight = Display.class.getMethod("getRawHeight");
                    p.y = (Integer) mRawWidth.invoke(defaultDisplay);
                    p.x = (Integer) mRawHeight.invoke(defaultDisplay);
                }
            } catch (Exception e) {
            }
        }

        //Least API needed (api 17 or 4.2)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //Complementary help getting Screen Dimensions on Jelly Bean mr1 and above
            try {
                Point realSize = new Point();
                android.view.Display.class.getMethod("getRealSize", Point.class).invoke(defaultDisplay, realSize);
                if (!sideways) {
                    p.x = realSize.x;
                    p.y = realSize.y;
                }else{
                    p.y = realSize.x;
                    p.x = realSize.y;

                }
            } catch (Exception e) {}

        }

        return p;
    }

    /**
     * Kept in a field because Picasso holds a Target only weakly. Without this strong reference,
     * the loader could be garbage collected before the bitmap arrives.
     */
    private BackGroundLoaderIntoActivity mBackGroundLoaderIntoActivity ;
    /**
     * Walks from the current node up through its parents, stopping before the root. It stops at
     * the first Page, TileList or LiveStream whose images apply to the current orientation. Each
     * Page passed on the way overwrites the four colour fields, so the colours come from the last
     * page examined. Without a match, the default dark background is used.
     */
    public void setupBackgrounds() {
        Node currentActivityNode = this.node;
        Node nodeLeadsToBackgroundInfo = currentActivityNode;
        while (nodeLeadsToBackgroundInfo != null && nodeLeadsToBackgroundInfo.getType() != NodeType.Root){
            String backgroundPortrait = "";
            String backgroundLandscape = "";
            String background = "";

            if (nodeLeadsToBackgroundInfo.getType() == NodeType.Page) {
                Page page = (Page) nodeLeadsToBackgroundInfo.getModel();
                background = page.getBackground();
                backgroundPortrait = page.getBackgroundPortrait();
                backgroundLandscape = page.getBackgroundLandscape();

                this.textBackgroundColor = page.getBackgroundColor();
                this.textColor = page.getFontColor();
                this.actionbarBackgroundColor = page.getActionBarBackgroundColor();
                this.actionbarTextColor = page.getActionBarFontColor();
            } else if (nodeLeadsToBackgroundInfo.getType() == NodeType.TileList) {
                Tiles tiles = (Tiles) nodeLeadsToBackgroundInfo.getModel();
                background = tiles.getBackground();
                backgroundPortrait = tiles.getBackgroundPortrait();
                backgroundLandscape = tiles.getBackgroundLandscape();
            } else if (nodeLeadsToBackgroundInfo.getType() == NodeType.LiveStream) {
                LiveStream liveTile = (LiveStream) nodeLeadsToBackgroundInfo.getModel();
                background = liveTile.getBackground();
                backgroundPortrait = liveTile.getBackgroundPortrait();
                backgroundLandscape = liveTile.getBackgroundLandscape();
            }

            // A true result means an image load has started, so the parents are not examined.
            if (setupBackgrounds(background, backgroundPortrait, backgroundLandscape)) return;
            nodeLeadsToBackgroundInfo = nodeLeadsToBackgroundInfo.getParent();
        }

        //No Background Image found - we apply default background
        getWindow().setBackgroundDrawableResource(DEFAULT_BACKGROUND);
    }

    /**
     * Returns true only when a Picasso load was started. The load is asynchronous, so the window
     * changes later in onBitmapLoaded, or in onBitmapFailed on failure. For example, with no
     * general background, a portrait URL and a landscape screen, it returns false unless a
     * landscape URL is also set.
     */
    public boolean setupBackgrounds(String background, String backgroundPortrait, String backgroundLandscape) {

        IliApplication myApp = IliApplication.getInstance();
        boolean isLandscape = isScreenLandscape();

        // We need to check for all three (background - backgroundPortrait - backgroundLandscape) if they are set or not.
        // logic:
        // - If background exists we apply it (regardless whether backgroundPortrait and/or backgroundLandscape also exist)
        // - Else if isPortrait and backgroundPortrait exists we apply it
        // - Else if isLandscape and backgroundLandscape exists we apply it
        if (background == null || background.isEmpty()) {
            boolean hasPortrait = (backgroundPortrait != null && !backgroundPortrait.isEmpty() && !isLandscape);
            boolean hasLandscape = (backgroundLandscape != null && !backgroundLandscape.isEmpty() && isLandscape);

            mBackGroundLoaderIntoActivity = new BackGroundLoaderIntoActivity (false);

            //Apply background portrait if device is in portrait mode and the backgroundPortrait is defined
            if (hasPortrait) {
                Picasso.with(myApp)
                        .load(backgroundPortrait)
                        .into(mBackGroundLoaderIntoActivity);
                return true;
            } else if (hasLandscape) {
                //Apply background landscape if device is in landscape mode and backgroundLandscape is defined
                Picasso.with(myApp)
                        .load(backgroundLandscape)
                        .into(mBackGroundLoaderIntoActivity);
                return true;
            }
        } else {
            // We apply the background URL as a tiled pattern
            mBackGroundLoaderIntoActivity = new BackGroundLoaderIntoActivity (true);
            Picasso.with(myApp)
                    .load(background)
                    .into(mBackGroundLoaderIntoActivity);
            return true;
        }

        return false;
    }

    /**
     * Applies a loaded bitmap to the whole window. In pattern mode the image repeats to fill the
     * window, otherwise it is centred once.
     */
    private class BackGroundLoaderIntoActivity implements Target {

        boolean pattern;

        public BackGroundLoaderIntoActivity(boolean pattern) {
            this.pattern = pattern;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The app's resources are passed in so the drawable is scaled for the screen density.
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.setGravity(Gravity.CENTER);
            if (pattern) {
                //pattern
                drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }

            getWindow().setBackgroundDrawable(drawable);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // A failed download falls back to the same default used when no node has a background.
            getWindow().setBackgroundDrawableResource(DEFAULT_BACKGROUND);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Styles the action bar from the current node's page, or from the home page when the node is
     * missing or not a page. The cache tree must be loaded for that fallback. The back arrow is
     * tinted first, then the colours are applied.
     */
    public void styleActionBar(){

        ActionBar actionBar = getSupportActionBar();
        Node tempNode = this.node ;
        Page tempPage;

        if (tempNode != null && NodeType.Page.equals(tempNode.getType())) {
            tempPage = (Page) tempNode.getModel();
        } else {
            tempNode = IliApplication.getInstance().getCacheTree().getHomeNode();
            tempPage = (Page) tempNode.getModel();
        }

        if (actionBar != null) {
            try {
                // Tint the back button icon of the action bar
                Drawable getBackDrawable =  ContextCompat.getDrawable(this, R.drawable.toolbar_arrow_back);
                getBackDrawable.setColorFilter(ContextCompat.getColor(this, R.color.back_button_color_filter), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(getBackDrawable);
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "Failed to set the color of the back button",e);
            }
        }

        styleActionBar(tempPage);
    }

    /**
     * Turns a link type into an intent for the matching activity from the dispatcher, with "menu"
     * treated as "page". A tile with an empty link gets only an extra tile=emptyLink and no target
     * class, so callers must check for that. A page node not in visiblePagesNodes goes to the
     * hidden-page activity. Anything else opens the page activity with CLEAR_TOP and the node as
     * "fromOutside".
     */
    public  Intent getLinkedIntent(Node node ,String id){
        Intent intent = new Intent();
        String type =  id;
        if (id.equals("menu"))
            type = "page";
        Log.e("type",type);
        if("event".equals(type)){
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getTileListActivityClass());
            intent.putExtra("title","");
            intent.putExtra("node", node);
        }else if("tilist".equals(type)){
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getTileListActivityClass());
            intent.putExtra("title","");
            intent.putExtra("node", node);
            intent.putExtra("static_list", true);
        }else if("catilist".equals(type)){
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getTileListActivityClass());
            intent.putExtra("title","");
            intent.putExtra("node", node);
            intent.putExtra("categories_list", true);
        }else if("tile".equals(type)){
            Tile tile = (Tile)node.getModel();
            String title = tile.getTitle();
            String linkTo = tile.getLinkTo();
            if (linkTo == null || linkTo.equals(""))
                intent.putExtra("tile","emptyLink");
            else {
                intent.setClass(this, IliApplication.getInstance().getDispatcher().getTileActivityClass());
                intent.putExtra("tileTitle", title);
                intent.putExtra("node", node);
            }

        }else if("livestream".equals(type)){
            String title = ((LiveStream) node.getModel()).getName();
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getLiveStreamActivityClass());
            intent.putExtra("node", node);
            intent.putExtra("title" , title);
        }else if("chat".equals(type)){
            Log.e("hoho","haha");
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getChatActivityClass());
            intent.putExtra("node", node);
            Log.e("node",node.getType().toString());
        }else if(NodeType.Page.equals(node.getType())&&!visiblePagesNodes.contains(node)){
            String title =  ((Page)node.getModel()).getTitle();
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getHiddenPageActivity());
            intent.putExtra("hiddenTitle",title);
            intent.putExtra("hiddenNode",node);
        }
        else{
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getPageActivityClass());
            intent.putExtra("fromOutside", node);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return intent;
    }
    /**
     * Same mapping as getLinkedIntent, but the type and title come from the Square. For a tile,
     * the Square's link-to id decides whether the link is empty. Unmatched types return null
     * instead of a page intent, so callers must handle null.
     */
    public  Intent onItemSelectedCommonBehaviour(Node node , Square s){
        Intent intent = new Intent();
        String type = s.getLinkto();
        String title = s.getTitle();
        String targetId = s.getLinkId();
        String ladingFromId =  s.getLinkToId();

        Log.e("type",type);
        if("event".equals(type)){
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getTileListActivityClass());
            intent.putExtra("title",title);
            intent.putExtra("node", node);
        }else if("tilist".equals(type)){
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getTileListActivityClass());
            intent.putExtra("title",title);
            intent.putExtra("node", node);
            intent.putExtra("static_list", true);
        }else if("catilist".equals(type)){
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getTileListActivityClass());
            intent.putExtra("title",title);
            intent.putExtra("node", node);
            intent.putExtra("categories_list", true);
        }else if("tile".equals(type)){
            if (ladingFromId == null || ladingFromId.equals(""))
                intent.putExtra("tile","emptyLink");
            else {
                intent.setClass(this, IliApplication.getInstance().getDispatcher().getTileActivityClass());
                intent.putExtra("tileTitle", title);
                intent.putExtra("node", node);
            }

        }else if("livestream".equals(type)){
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getLiveStreamActivityClass());
            intent.putExtra("node", node);
            intent.putExtra("title" , title);
        }else if("chat".equals(type)){
            Log.e("hoho","haha");
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getChatActivityClass());
            intent.putExtra("node", node);
            Log.e("node",node.getType().toString());
        }else if(NodeType.Page.equals(node.getType())&&!visiblePagesNodes.contains(node)){
            intent.setClass(this, IliApplication.getInstance().getDispatcher().getHiddenPageActivity());
            intent.putExtra("hiddenTitle",title);
            intent.putExtra("hiddenNode",node);
        }
        else{
            intent = null;
        }

        return intent;
    }
    /**
     * Each empty colour falls back to the home page's value. The home node's model must be a Page.
     * The toolbar and, on API 21 and later, the status bar take the action bar colour. That string
     * goes to Color.parseColor without the hex check used by the getters, so it must be a format
     * parseColor accepts.
     */
    public void styleActionBar(Page tempPage) {
        textBackgroundColor = tempPage.getBackgroundColor();
        textColor           = tempPage.getFontColor();

        actionbarBackgroundColor = tempPage.getActionBarBackgroundColor();
        actionbarTextColor       = tempPage.getActionBarFontColor();

        Page homePage = (Page) IliApplication.getInstance().getCacheTree().getHomeNode().getModel();

        if (textColor == null || textColor.isEmpty())
            textColor = homePage.getFontColor();

        if (actionbarTextColor == null || actionbarTextColor.isEmpty())
            actionbarTextColor = homePage.getActionBarFontColor();

        //////// Modify the background only when in this order
        if (textBackgroundColor == null || textBackgroundColor.isEmpty())
            textBackgroundColor = homePage.getBackgroundColor();

        if (actionbarBackgroundColor == null || actionbarBackgroundColor.isEmpty())
            actionbarBackgroundColor = homePage.getActionBarBackgroundColor();

        if (myToolbar != null) {
            if (actionbarBackgroundColor != null
                    && !actionbarBackgroundColor.isEmpty()) {
                myToolbar.setBackgroundColor(Color.parseColor(actionbarBackgroundColor));
                // make status bar coloured (api level 21 and higher)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    // The translucent status flag has to be cleared and system bar drawing
                    // enabled, or setStatusBarColor has no visible effect.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor(actionbarBackgroundColor));
                }
            }
        }
    }

    /**
     * Uses the application's display metrics, and the cast cuts off any fraction. For example, 16
     * dp at density 2.0 gives 32 px, and 3 dp at density 1.5 gives 4 px.
     */
    public static int dpToPixels(int dp) {
        Resources r = IliApplication.getInstance().getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Accepts only "#RRGGBB" by COLOR_HEX_REGEX, so an alpha form such as "#80FF0000" is treated
     * as missing. Anything not accepted gives 0, which draws as transparent.
     */
    public int getTextBackgroundColor() {
        if (textBackgroundColor == null
                || textBackgroundColor.isEmpty()
                || !textBackgroundColor.matches(COLOR_HEX_REGEX))
            return 0;
        else
            return Color.parseColor(textBackgroundColor);
    }

    /**
     * Checks the page's value first and then the home page's, with the same hex rule. It does not
     * read or change the field that the no-argument overload uses.
     */
    public int getTextBackgroundColor(Page tempPage) {

        String textBackgroundColor= tempPage.getBackgroundColor();
        Page homePage = (Page) IliApplication.getInstance().getCacheTree().getHomeNode().getModel();
        if (textBackgroundColor == null || textBackgroundColor.isEmpty() || !textBackgroundColor.matches(COLOR_HEX_REGEX))
            textBackgroundColor = homePage.getBackgroundColor();
        if (textBackgroundColor== null || textBackgroundColor.isEmpty() || !textBackgroundColor.matches(COLOR_HEX_REGEX))
            return 0;
        else
            return Color.parseColor(textBackgroundColor);
    }


    /**
     * White when the stored font colour is missing or not "#RRGGBB".
     */
    public int getTextColor() {
        if (textColor == null || textColor.isEmpty() || !textColor.matches(COLOR_HEX_REGEX))
            return Color.WHITE;
        else
            return Color.parseColor(textColor);
    }

    /**
     * Page value, then home page value, then white.
     */
    public int getTextColor(Page tempPage) {

        String textColor= tempPage.getFontColor();
        Page homePage = (Page) IliApplication.getInstance().getCacheTree().getHomeNode().getModel();
        if (textColor == null || textColor.isEmpty() || !textColor.matches(COLOR_HEX_REGEX))
            textColor = homePage.getFontColor();
        if (textColor== null || textColor.isEmpty() || !textColor.matches(COLOR_HEX_REGEX))
            return Color.WHITE;
        else
            return Color.parseColor(textColor);

    }

    /**
     * Black when the stored action bar colour is missing or not "#RRGGBB".
     */
    public int getActionbarBackgroundColor() {

        if (actionbarBackgroundColor == null || actionbarBackgroundColor.isEmpty() || !actionbarBackgroundColor.matches(COLOR_HEX_REGEX))
            return Color.BLACK;
        else
            return Color.parseColor(actionbarBackgroundColor);
    }

    /**
     * White when the stored action bar font colour is missing or not "#RRGGBB".
     */
    public int getActionbarTextColor() {
        if (actionbarTextColor == null || actionbarTextColor.isEmpty() || !actionbarTextColor.matches(COLOR_HEX_REGEX))
            return Color.WHITE;
        else
            return Color.parseColor(actionbarTextColor);
    }

    /**
     * Picks the font by text direction and loads it from assets on each call. It returns null when
     * the chosen font name is blank, so callers must allow for a null typeface.
     */
    public static Typeface getTypeFace(){
        // Set font based on the text direction of the current language
        String font = IliApplication.getInstance().getPreferencesManager().isRightToLeft() ? fontArabic : fontEnglish;
        if (font == null || font.trim().isEmpty()) {
            return null;
        } else {
            return Typeface.createFromAsset(IliApplication.getInstance().getAssets(), font);
        }
    }

    //catching request permissions result
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request code resumes the step that asked for permission. Only the two storage codes
        // show a toast on denial. Denied camera or location requests do nothing.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // pickingVideo tells whether the storage request came from the video flow or
                    // the image flow, and the matching chooser reopens.
                    if (pickingVideo)
                        selectAndUploadVideo(jsonDataToServer);
                    else
                        imagePicker();
                } else {
                    Toast.makeText(this, R.string.uploadPicPermissionError, Toast.LENGTH_SHORT).show();
                }
                break;

            case REQ_GALLERY_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    invokeGallery();
                } else {
                    Toast.makeText(this, R.string.uploadPicPermissionError, Toast.LENGTH_SHORT).show();
                }
                break;

            case REQ_LOCATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    if (locationTracker != null){
                        Locations geoFencesLocations = IliApplication.getInstance()
                                .getPreferencesManager().getGeoFencesLocations();

                        // Registers the geofences that onGoogleClientConnected may have been
                        // unable to add before permission was granted.
                        locationTracker.addNewGeoFences(geoFencesLocations, this);
                    }
                }

                break;

            //upload image and video
            case TAKE_PHOTO_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The camera request codes double as the capture request codes, so a grant
                    // retries the same photo (52) or video (53) capture.
                    invokeCamera(true);
                }
                break;
            case TAKE_PHOTO_CODE+1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    invokeCamera(false);
                }
                break;

        }
    }


    //Common entry points for picking and uploading images
    public void selectAndInjectImage(String id) {
        // Setting imageId sends the picked photo's path to the registered tile rather than
        // uploading it.
        imageId = id;
        pickingVideo = false;
        Log.e("ejre",id);
        imagePicker();
    }

    /**
     * Clearing imageId sends the result to IliPhotoUploader with the given data and profile flag.
     */
    public void selectAndUploadImage(String jsonDataToServer, boolean isProfilePicture) {
        this.jsonDataToServer = jsonDataToServer;
        this.isProfilePicture = isProfilePicture;
        imageId = null;
        pickingVideo = false;
        imagePicker();
    }


    /**
     * The remove item is hidden when the cached profile has no image URL. Setting isProfilePicture
     * makes a storage permission request use REQ_GALLERY_PERMISSION, which goes straight to the
     * gallery once granted.
     */
    public void showChangeProfilePictureMenu(View anchor) {
        isProfilePicture = true;
        imageId = null;

        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.menu_profile_pic, popupMenu.getMenu());
        if (IliApplication.getInstance().getCacheTree().getProfile().getImageURL() == null
                || IliApplication.getInstance().getCacheTree().getProfile().getImageURL().isEmpty()) {
            popupMenu.getMenu().findItem(R.id.menuItem_removePhoto).setVisible(false);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menuItem_takePhoto) {
                    invokeCamera(true);
                } else if (itemId == R.id.menuItem_choosePhoto) {
                    invokeGallery();
                } else if (itemId == R.id.menuItem_removePhoto) {
                    removeProfilePic();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * The activity's picture is cleared before the server call, so the screen updates at once. On
     * success a toast is shown and the profile is fetched again. Errors are ignored.
     */
    private void removeProfilePic() {
        if (this instanceof ProfilePicture) {
            ((ProfilePicture) this).onProfilePictureChange(null);
        }

        IliApplication.getInstance().getIliRequester().removeProfilePicture(new NetworkResponseHandler<JsonObject>() {
            @Override
            public void handleCommonErrorBehaviour() {

            }

            @Override
            public void onRequestAddedToQueue(int id) {

            }

            @Override
            public void onSuccess(JsonObject jo) {
                Toast.makeText(IliActivity.this, getResources().getString(R.string.profilePhotoRemove), Toast.LENGTH_LONG).show();
                Profile.fetchProfile(IliActivity.this);
            }
        });
    }

    /**
     * shows the photo source dialog if the storage permission has been granted
     */
    private void imagePicker() {
        // If storage permission is missing, storagePermissionExists has already requested it. The
        // dialog is then shown from onRequestPermissionsResult, not here.
        final boolean result = storagePermissionExists();
        if (result) {
            final String optionTitle = getResources().getString(R.string.addPhoto);
            final CharSequence[] items = {getResources().getString(R.string.takePhoto),
                    getResources().getString(R.string.chooseGallery),
                    getResources().getString(R.string.cancelTakingMedia)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppSpecializedDialogs);
            builder.setTitle(optionTitle);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Positions follow the items array: 0 is camera, 1 is gallery, and 2 is
                    // cancel, which just dismisses.
                    if (which == 0) { // REQUIRE CAMERA PERMISSION
                        invokeCamera(true);
                    } else if (which == 1){  //CHOOSE IMAGE FROM GALLERY
                        invokeGallery();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();

        }
    }

    private void askCameraPermission(int cameraType) {
        RuntimePermissionsUtil.askPermission(this, Manifest.permission.CAMERA, cameraType);
    }

    /**
     * Asks for camera permission first when needed. Otherwise it writes into a fixed file,
     * temp.jpg or temp.mp4, in the app's external files directory, replacing the previous capture.
     * The FileProvider authority is the package name plus ".provider". Failures are only logged.
     */
    private void invokeCamera(boolean isPhoto) {
        if (RuntimePermissionsUtil.shouldAskPermission(this, Manifest.permission.CAMERA)) {
            askCameraPermission(isPhoto ? TAKE_PHOTO_CODE : TAKE_PHOTO_CODE + 1);
        } else {

            try {

                String type = isPhoto ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
                String mediaName = isPhoto ? "temp.jpg" : "temp.mp4";

                File file = new File(getExternalFilesDir(type), mediaName);

                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                Intent intent = new Intent(isPhoto ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                // Every app that can handle the capture intent gets read and write access to the
                // output URI, because the camera app writes the file through it.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // 52 for a photo and 53 for a video, the same values the uploaders check in
                // onActivityResult.
                startActivityForResult(intent, isPhoto ? TAKE_PHOTO_CODE : TAKE_PHOTO_CODE + 1);

            } catch (Exception e) {
                Log.e("Camera/Video", "Error Capturing/Recording Media", e);
            }
        }
    }

    /**
     * Opens the image gallery only with storage permission. Otherwise the permission request made
     * by storagePermissionExists takes over.
     */
    private void invokeGallery() {
        if (storagePermissionExists()) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, GALLERY_CODE);
        }
    }

    /**
     * Requests the permission as a side effect when it is missing and returns false. The request
     * code depends on isProfilePicture, which decides what happens after it is granted.
     */
    private boolean storagePermissionExists() {
        final boolean result = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!result) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    isProfilePicture ? REQ_GALLERY_PERMISSION : WRITE_EXTERNAL_STORAGE);
        }
        return result;
    }

    /**
     * Asks for the storage permission, then lets the user take or pick a video to upload.
     *
     * @param jsonDataToServer data passed on to the upload.
     */
    public void selectAndUploadVideo(String jsonDataToServer) {

        // Both values are stored before the permission check so that onRequestPermissionsResult
        // can call this method again with the same data.
        this.jsonDataToServer = jsonDataToServer;
        pickingVideo = true;

        final boolean result = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!result) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_STORAGE);//allows to pick from the SdCard...
        } else {
            // The receiver is created and registered only once for each activity, however many
            // videos are uploaded.
            if (uploadVimeoReceiver == null) {
                initializeVimeoUploadListener();
                setupIntentReceivingFromVimeoUploader();
            }
            final String optionTitle = getResources().getString(R.string.addVideo);
            final CharSequence[] items = {getResources().getString(R.string.takeVideo),
                    getResources().getString(R.string.chooseGallery),
                    getResources().getString(R.string.cancelTakingMedia)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppSpecializedDialogs);
            builder.setTitle(optionTitle);

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 0) { // USE CAMERA
                        invokeCameraForVideo();
                    } else if (which == 1) { // CHOOSE VIDEO FROM GALLERY
                        invokeGalleryForVideo();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Records video with the shared camera path, returning under request code TAKE_PHOTO_CODE + 1.
     */
    public void invokeCameraForVideo() {
        invokeCamera(false);
    }

    /**
     * Restricts the picker to videos. The result comes back under the uploader's own request code.
     */
    public void invokeGalleryForVideo() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        startActivityForResult(intent, IliVimeoUploader.VIDEO_GALLERY_CODE);
    }


    /**
     * Callbacks that are received while uploading the video to the Vimeo server use this method.
     * Outputs the progress in a progress bar.
     *
     * @param completedSizeBytes bytes that where already (uploaded)
     * @param totalSizeBytes     of the video - total video size (in bytes).
     */
    @Override
    public void onVimeoProgressUpdate(long completedSizeBytes, long totalSizeBytes) {
        // The progress bar is created on the first update. Later updates pass the byte counts to
        // it.
        Log.e("Vimeo Video Upload", "IliActivity.onVimeoProgressUpdate(): " + completedSizeBytes + " - " + totalSizeBytes );
        if ( null == progressBar ) {
            progressBar = IliProgressBar.create(this);
        }

        if (null != progressBar){
            progressBar.update(completedSizeBytes, totalSizeBytes);
        }
    }


    /**
     * Informs the user whether the Vimeo upload failed or succeeded and closes the progress bar.
     *
     * @param error whether the upload failed
     */
    @Override
    public void onVimeoUploadDone(boolean error) {
        // The dialog is skipped while the activity is finishing, but the progress bar is still
        // closed.
        if( !isFinishing() ) { // Check activity's window is active before showing dialog
            AlertDialog.Builder builder = new  AlertDialog.Builder(this,R.style.AppSpecializedDialogs)
                    .setPositiveButton(R.string.ok, null)
                    .setCancelable(true);
            if (error) {
                builder.setMessage(R.string.uploadFailed).show();
            } else {
                builder.setMessage(R.string.videoUploadSuccessful).show();
            }
        }

        if (null != progressBar){
            progressBar.close();
        }

    }

    /**
     * Builds the receiver that turns local broadcasts from the uploader into the two callbacks
     * above. A DONE broadcast carries an "error" flag. An UPDATE broadcast carries the total and
     * uploaded sizes. An UPDATE with fileSize 0 makes onReceive throw IllegalStateException.
     */
    public void initializeVimeoUploadListener() {
        this.uploadVimeoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("Upload Vimeo Video", "IliActivity.onReceive(): intent: " + intent.getExtras().toString() + " - action:" + intent.getAction());

                // What exactly we received!? Action and get some data
                switch (intent.getAction()) {
                    case "com.zalsatix.utils.vimeo_upload.IliVimeoUploader.DONE": {
                        boolean error = intent.getExtras().getBoolean("error"); // get some data
                        onVimeoUploadDone(error);
                        break;
                    }
                    case "com.zalsatix.utils.vimeo_upload.IliVimeoUploader.UPDATE": {
                        long totalSizeBytes = intent.getLongExtra("fileSize", 0L); // get some data
                        long completedSizeBytes = intent.getLongExtra("currentUploadSize", 0L); // get some data
                        if( 0 == totalSizeBytes ) {
                            throw new IllegalStateException("sending an empty file");
                        }
                        onVimeoProgressUpdate(completedSizeBytes, totalSizeBytes);
                        break;
                    }
                    default:
                        // quite ok, absolutely nothing
                        break;
                }
            }
        };
    }

    @Override
    public void register(TileFragment tileFragment) {
        // Holds a single tile. A later registration replaces the earlier one.
        tile = tileFragment;
    }

    @Override
    public void unregister() {
        tile = null;
    }

    /**
     * Every plugin is accepted by default. Subclasses can override this to filter them.
     */
    protected boolean acceptsPlugin(IActivityPlugin plugin) {
        return true;
    }

    /**
     * Each *End hook passes one lifecycle step to every plugin in the order they were added.
     * Subclasses call the hooks themselves, usually at the end of the matching lifecycle method.
     */
    protected void onCreateEnd(Bundle params){
        for (IActivityPlugin p : pluginList){
            p.onCreate(this, params);
        }
    }

    protected void onStartEnd(){
        for (IActivityPlugin p : pluginList){
            p.onStart(this);
        }
    }

    protected void onResumeEnd(){
        for (IActivityPlugin p : pluginList){
            p.onResume(this);
        }
    }

    protected void onCreateOptionsMenuEnd(Menu menu){
        for (IActivityPlugin p : pluginList){
            p.onCreateOptionsMenu(this, menu);
        }
    }

    protected void onPrepareOptionsMenuEnd(){
        for (IActivityPlugin p : pluginList){
            p.onPrepareOptionsMenu(this);
        }
    }

    protected void onPauseEnd(){
        for (IActivityPlugin p : pluginList){
            p.onPause(this);
        }
    }

    protected void onSaveInstanceStateEnd(Bundle state){
        for (IActivityPlugin p : pluginList){
            p.onSaveInstanceState(this, state);
        }
    }

    protected void onStopEnd(){
        for (IActivityPlugin p : pluginList){
            p.onStop(this);
        }
    }

    protected  void onRestartEnd(){
        for (IActivityPlugin p : pluginList){
            p.onRestart(this);
        }
    }

    /**
     * Like the other hooks, it runs only if the subclass's onDestroy calls it.
     */
    protected void onDestroyEnd(){
        for (IActivityPlugin p : pluginList){
            p.onDestroy(this);
        }
    }

    /**
     * Unregistering stops broadcasts from reaching a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // The upload receiver registered by selectAndUploadVideo lives as long as this activity.
        if (uploadVimeoReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadVimeoReceiver);
        }
        super.onDestroy();
    }

    /**
     * onAddPlugin receives the current node, so plugins need to be added after initNode. A plugin
     * that throws there is logged and not added.
     */
    public void addPlugin(IActivityPlugin plugin) {
        if (acceptsPlugin(plugin)){
            try {
                plugin.onAddPlugin(this, node);
            }catch (Exception e){
                Log.e("PLUGIN ERROR", e.toString(), e);
                return;
            }
            pluginList.add(plugin);
        }
    }

    /**
     * onRemovePlugin is called only for plugins in the list. The return value says whether one was
     * removed.
     */
    public boolean removePlugin(IActivityPlugin plugin){
        if (pluginList.contains(plugin)) plugin.onRemovePlugin(this);
        return pluginList.remove(plugin);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super runs only below Android N, so from N on no view or fragment state is written to
        // the bundle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Uses the tracker, which exists only in activities not excluded by
     * isInstanceOfUnwantedActivity.
     */
    public Location getCurrentLocation() {
        return locationTracker.getLastKnownLocation();
    }

    /**
     * Turns a geofence status code into a log message. Codes not listed give "Unknown error."
     */
    private String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Make sure you turn your location on.";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }
}
