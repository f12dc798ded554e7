/*
 * Drives the app under Robolectric against a local backend through photo, video and
 * profile-picture uploads, checking what the logged-in account stores and what dialogs, toasts and
 * notifications the user sees. Each test logs an account in, opens a tile or the profile screen,
 * grants or answers permissions, chooses the source from a dialog or popup menu, and feeds back a
 * camera or gallery result built by the helpers. Video uploads run in UploadService, which
 * runUploadService drives by hand on a worker thread, so tests wait on dialog and account state
 * with AppRun.waitUntil. The screen field is set by openTile or the profile test and read by the
 * helpers, so they must follow the call that set it.
 */
package com.zalsatix.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.zalsatix.AppRun;
import com.zalsatix.UserRun;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.utils.vimeo.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;

/**
 * Photo and video uploads from a tile's page, and the profile picture, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private BackendServer backend;
    private Application app;
    /**
     * The activity under test; every helper that starts, answers or inspects screens goes through
     * it.
     */
    private IliActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppRun.startBackend();
        // FileProvider keeps the folders of the first run's app in a static cache: each run has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection; without clearing it, a
        // later test's FileProvider would map paths to an earlier test's app folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Starts the app, opens a tile from its home page and returns the bridge through which the
     * tile's web page calls into the app.
     */
    private TileFragment.PageBridge openTile() {
        screen = UserRun.openTile(AppRun.startApp());
        return UserRun.bridge(screen);
    }

    private void grantLastRequest() {
        // Grants every permission of the latest request in the shadow app and answers with a
        // grant; only one grant result is passed, so it fits single-permission requests.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Taps an entry of the source dialog; returns the camera or gallery screen then started. */
    private Intent choose(int item) {
        // settle lets the source dialog appear first; in these tests item 0 is the camera and item
        // 1 the gallery.
        AppRun.settle(50);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return nextMediaRequest();
    }

    /**
     * Skips started-for-result screens until one whose action ends in PICK or CAPTURE, such as
     * ACTION_PICK or MediaStore's IMAGE_CAPTURE; String.valueOf turns a null action into "null" so
     * matches gets a string, and an empty queue ends in an exception.
     */
    private Intent nextMediaRequest() {
        Intent started;
        do {
            started = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!String.valueOf(started.getAction()).matches(".*(PICK|CAPTURE)"));
        return started;
    }

    private static String dialogMessage() {
        // String.valueOf makes a null message compare as the text "null" rather than throw.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The gallery app returns the picked item, whose file path it answers. */
    private void pick(Intent request, final File file) {
        pick(request, file.getPath(), true);
    }

    /** As above, with the path the item's row holds (null for a cloud item), or with no row. */
    private void pick(Intent request, final String path, final boolean row) {
        // A fixed content URI: the shadow resolver answers queries on it with the cursor below,
        // whatever its authority names.
        Uri picked = Uri.parse("content://com.example.gallery/media/7");
        shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() {
                // With row false the cursor is empty, as for an item the gallery no longer has.
                return row;
            }

            public int getColumnIndex(String column) {
                // Only the DATA column exists, at index 0; any other column is reported missing
                // with -1.
                return MediaStore.MediaColumns.DATA.equals(column) ? 0 : -1;
            }

            public String getString(int column) {
                if (!row) {
                    // Reading with no row throws, as a real cursor positioned before its first row
                    // does.
                    throw new CursorIndexOutOfBoundsException(-1, 0);
                }
                return path;
            }

            // Does nothing, so the app may close the cursor as usual.
            public void close() {
            }
        });
        // The result carries only the URI, so the app must query the resolver for the file path.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        // Parent folders are made first; a blank ARGB_8888 bitmap is written as a real JPEG at
        // quality 90, so the app can decode it and read its size.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the uploads started last, one after the other on a worker thread, as the IntentService does. */
    private void runUploadService(int uploads) {
        // One service instance handles all the intents, in the order they were started.
        final UploadService service = Robolectric.buildIntentService(UploadService.class).create().get();
        final List<Intent> started = new ArrayList<>();
        // Takes the next uploads started services from the shadow app and checks each targets
        // UploadService; fewer starts than asked make the test fail.
        for (int i = 0; i < uploads; i++) {
            started.add(shadowOf(app).getNextStartedService());
            assertEquals(UploadService.class.getName(), started.get(i).getComponent().getClassName());
        }
        // onHandleIntent is protected, hence the reflective call; the thread is not joined, so
        // callers wait for its effects with waitUntil.
        new Thread(() -> {
            for (Intent intent : started) {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
        }).start();
    }

    /** The connection drops on the first status check (or the first sending) at the ticket's upload link. */
    private void dropFirst(String ticket, final boolean statusCheck) {
        // Cleared by the first drop, so every later request of the same kind goes through.
        final AtomicBoolean drop = new AtomicBoolean(true);
        // Replaces the route for this ticket's upload path; requests not dropped go on to the
        // backend's regular upload handler.
        backend.rawContext("/vimeo/uploads/" + ticket, exchange -> {
            if (statusCheck == "bytes */*".equals(exchange.getRequestHeaders().getFirst("Content-Range"))
                    && drop.getAndSet(false)) {
                // Closing with no response is what the client sees as a dropped connection.
                exchange.close();
            } else {
                // upload is reached by reflection, so renaming it or changing its HttpExchange
                // parameter breaks this only at run time.
                ReflectionHelpers.callInstanceMethod(backend.misc, "upload",
                        ReflectionHelpers.ClassParameter.from(HttpExchange.class, exchange));
            }
        });
    }

    /** Waits for a new dialog (not the one shown before) with the message. */
    private void waitForNewDialog(String what, final int message) {
        // Comparing with the dialog shown before keeps an earlier dialog with the same message
        // from ending the wait at once.
        final Object before = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.waitUntil(what, () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && screen.getString(message).equals(dialogMessage()));
    }

    @Test
    public void photoFromTheCameraIsScaledAndUploadedWithThePagesData() throws Exception {
        // Assertions read this account object after the uploads to see what the backend stored for
        // the login.
        final JsonObject account = UserRun.logIn(backend, "{}");
        openTile().selectAndUploadImage("{\"form\":\"selfie\"}", false);
        AppRun.settle(50);
        // Storage is not granted yet, so the first thing the tile asks for is the storage
        // permission.
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantLastRequest();
        // Only after that grant does the Add photo source dialog appear.
        assertEquals(screen.getString(R.string.addPhoto), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choosing the camera then asks for the camera permission as well.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantLastRequest();

        Intent capture = nextMediaRequest();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app reads the capture from temp.jpg in its external Pictures folder, so the test
        // writes it there before returning a result that carries no data.
        jpeg(new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg"), 3000, 2000);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
        AppRun.waitUntil("photo uploaded", () -> screen.getString(R.string.photoUploadSuccessful).equals(dialogMessage()));
        // The 3000x2000 photo is scaled to 1024 wide keeping its ratio: 2000 × 1024 / 3000 =
        // 682.67, stored as 683; the page data is kept as a JSON string.
        assertEquals("[{\"data\":\"{\\\"form\\\":\\\"selfie\\\"}\",\"size\":\"1024x683\"}]", account.get("images").toString());
    }

    @Test
    public void videoFromTheGalleryIsUploadedWithProgressAndReportedOnTheServer() throws Exception {
        final JsonObject account = UserRun.logIn(backend, "{}");
        // Storage is granted beforehand, so no permission request comes before the source dialog.
        shadowOf(app).grantPermissions(STORAGE);
        openTile().selectAndUploadVideo("{\"contest\":\"goals\"}");
        // Item 1 is the gallery; for a video it asks for any video type.
        Intent request = choose(1);
        assertEquals("video/*", request.getType());
        File video = new File(app.getCacheDir(), "clip.mp4");
        // 48 KiB of zeros; the content doesn't matter, only that the file has bytes to send.
        Files.write(video.toPath(), new byte[48 * 1024]);
        // The first status check meets a dropped connection; the upload goes on.
        dropFirst("t1", true);
        // Holding uploads on the backend keeps the progress dialog open so it can be seen below
        // 100.
        backend.misc.holdUploads(true);
        pick(request, video);
        runUploadService(1);

        AppRun.waitUntil("progress shown", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        final ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing() && progress.getProgress() < 100);
        // Released only after the progress was checked, so the upload can finish.
        backend.misc.holdUploads(false);
        AppRun.waitUntil("upload done", () -> !progress.isShowing());
        assertEquals(screen.getString(R.string.videoUploadSuccessful), dialogMessage());
        // The stored entry has the page data as a string and a video URL under the backend's
        // videos path.
        assertTrue(account.get("videos").toString().startsWith("[{\"data\":\"{\\\"contest\\\":\\\"goals\\\"}\","
                + "\"videoUrl\":\"" + backend.url() + "videos/"));
    }

    @Test
    public void twoVideosPickedOneAfterTheOtherAreEachStoredWithTheirOwnData() throws Exception {
        final JsonObject account = UserRun.logIn(backend, "{}");
        shadowOf(app).grantPermissions(STORAGE);
        TileFragment.PageBridge bridge = openTile();
        // Both videos are picked before the service runs any upload, so each start must carry its
        // own page data; sizes of 16 and 32 KiB keep the files apart.
        for (int take = 1; take <= 2; take++) {
            bridge.selectAndUploadVideo("{\"take\":" + take + "}");
            File video = new File(app.getCacheDir(), "take" + take + ".mp4");
            Files.write(video.toPath(), new byte[take * 16 * 1024]);
            pick(choose(1), video);
        }
        runUploadService(2);
        // has is checked first since the videos key exists only after the first store.
        AppRun.waitUntil("both stored", () -> account.has("videos") && account.getAsJsonArray("videos").size() == 2);
        // Stored in pick order, because the worker handles the intents one after the other.
        assertEquals("{\"take\":1}", account.getAsJsonArray("videos").get(0).getAsJsonObject().get("data").getAsString());
        assertEquals("{\"take\":2}", account.getAsJsonArray("videos").get(1).getAsJsonObject().get("data").getAsString());
    }

    /** Taps the entry of the popup menu on screen (in a window of its own). */
    private static void clickMenuItem(String title) throws Exception {
        // The popup menu has a window of its own, outside the activity's views, so the window
        // roots come from the private mViews list of WindowManagerGlobal, read by reflection.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        // Iterates over a copy, because the click can add or remove windows.
        for (Object root : new ArrayList<>((List<?>) views.get(global.getMethod("getInstance").invoke(null)))) {
            ListView list = findMenu((View) root);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (title.equals(String.valueOf(((MenuItem) list.getItemAtPosition(i)).getTitle()))) {
                    // Matches by title text; performItemClick needs a view for the row, made here
                    // by the list's adapter.
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    AppRun.settle(50);
                    // Stops at the first match; a title not found clicks nothing, and the caller's
                    // later wait is what fails.
                    return;
                }
            }
        }
    }

    private static ListView findMenu(View view) {
        // A depth-first search for the first ListView whose first item is a MenuItem, which the
        // popup's list is; null when the tree has none.
        if (view instanceof ListView && ((ListView) view).getCount() > 0
                && ((ListView) view).getItemAtPosition(0) instanceof MenuItem) {
            return (ListView) view;
        }
        ListView found = null;
        // Stops once a child's subtree has found the list.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = findMenu(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void profilePictureFromTheGalleryBecomesTheProfilesAndCanBeRemoved() throws Exception {
        final JsonObject account = UserRun.logIn(backend, "{\"email\":\"ina@example.com\",\"firstName\":\"Ina\"}");
        shadowOf(app).grantPermissions(STORAGE);
        // The intent of the side bar's profile entry.
        Activity page = AppRun.startApp();
        screen = (IliActivity) AppRun.launch(new Intent(page, IliApplication.getInstance().getDispatcher().getProfileActivityClass()));
        final Tree tree = IliApplication.getInstance().getCacheTree();
        // The later refresh check reads the cached profile, so it must be loaded first.
        AppRun.waitUntil("profile loaded", () -> tree.getProfile() != null);

        // Tapping the picture opens the popup menu; its gallery entry starts the pick.
        screen.findViewById(R.id.profile_picture).performClick();
        clickMenuItem(screen.getString(R.string.chooseGallery));
        pick(nextMediaRequest(), jpeg(new File(app.getCacheDir(), "me.jpg"), 200, 300));
        AppRun.waitUntil("picture uploaded", () -> screen.getString(R.string.profilePhotoSuccess).equals(dialogMessage()));
        // A 200x300 picture keeps its size: the backend records exactly that.
        assertEquals("200x300", account.get("imageSize").getAsString());
        // After the upload the cached profile is refreshed to the image URL the backend now holds.
        AppRun.waitUntil("profile refreshed", () -> account.get("image").getAsString().equals(tree.getProfile().getImageURL()));

        screen.findViewById(R.id.profile_picture).performClick();
        clickMenuItem(screen.getString(R.string.profilePhotoRemove));
        // Removing clears the account's image and shows a toast with the same text as the menu
        // entry.
        AppRun.waitUntil("picture removed", () -> !account.has("image")
                && screen.getString(R.string.profilePhotoRemove).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedUploadsAreReportedAndStoreNothing() throws Exception {
        final JsonObject account = UserRun.logIn(backend, "{}");
        // Both permissions are granted up front, so no request comes between the steps below.
        shadowOf(app).grantPermissions(STORAGE, Manifest.permission.CAMERA);
        TileFragment.PageBridge bridge = openTile();
        File capture = new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
        // Deleted so the first case finds no captured photo.
        capture.delete();

        // The camera app wrote no photo.
        bridge.selectAndUploadImage("{}", false);
        // Item 0 is the camera; an OK result with no photo file gives the upload-failed toast.
        shadowOf(screen).receiveResult(choose(0), Activity.RESULT_OK, new Intent());
        assertEquals(screen.getString(R.string.uploadFailed), ShadowToast.getTextOfLatestToast());

        // The session ended before the upload: the server refuses it.
        backend.accounts.remove(UserRun.LOGIN_ID);
        jpeg(capture, 50, 50);
        bridge.selectAndUploadImage("{}", false);
        shadowOf(screen).receiveResult(choose(0), Activity.RESULT_OK, new Intent());
        AppRun.waitUntil("photo refused", () -> screen.getString(R.string.photoUploadError).equals(dialogMessage()));
        // The server's own message is shown as a toast besides the error dialog.
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());

        // An empty video gets no upload ticket.
        backend.accounts.put(UserRun.LOGIN_ID, account);
        bridge.selectAndUploadVideo("{}");
        File empty = new File(app.getCacheDir(), "empty.mp4");
        // A zero-byte file.
        empty.createNewFile();
        pick(choose(1), empty);
        runUploadService(1);
        AppRun.waitUntil("video refused", () -> screen.getString(R.string.uploadFailed).equals(dialogMessage()));
        assertFalse(account.has("images") || account.has("videos"));

        // The connection drops while a video is sent; then the server fails to store a video's data.
        File video = new File(app.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[8 * 1024]);
        // False: this time the first request that is not a status check, the sending, is dropped.
        dropFirst("t1", false);
        backend.rawContext("/api/videos", exchange -> {
            // Every video record is refused with status 500 and no body, which a length of -1
            // means.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        for (int i = 0; i < 2; i++) {
            // Each round waits for a new dialog, since both failures show the same message.
            bridge.selectAndUploadVideo("{}");
            pick(choose(1), video);
            runUploadService(1);
            waitForNewDialog("video failed", R.string.uploadFailed);
        }
        // Each failure's notification says so.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three, matching the three failed video uploads: the empty one and the two in the loop.
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            assertEquals(screen.getString(R.string.uploadFailed), shadowOf(notification).getContentText());
        }

        // The gallery has no row for the picked photo, then a cloud photo or video has no file path.
        for (boolean row : new boolean[]{false, true}) {
            ShadowToast.reset();
            bridge.selectAndUploadImage("{}", false);
            pick(choose(1), null, row);
            assertEquals(screen.getString(R.string.uploadFailed), ShadowToast.getTextOfLatestToast());
        }
        bridge.selectAndUploadVideo("{}");
        pick(choose(1), null, true);
        // A video with no path starts no upload service at all.
        assertNull(shadowOf(app).getNextStartedService());
        // No failure left anything stored on the account.
        assertFalse(account.has("images") || account.has("videos"));
    }
}
