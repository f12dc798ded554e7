package com.zalsatix.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * Photo and video uploads from a tile's page, and the profile picture, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private BackendServer backend;
    private Application app;
    private IliActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = AppRun.startBackend();
        // FileProvider keeps the folders of the first run's app in a static cache: each run has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private TileFragment.PageBridge openTile() {
        screen = UserRun.openTile(AppRun.startApp());
        return UserRun.bridge(screen);
    }

    private void grantLastRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Taps an entry of the source dialog; returns the camera or gallery screen then started. */
    private Intent choose(int item) {
        AppRun.settle(50);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return nextMediaRequest();
    }

    private Intent nextMediaRequest() {
        Intent started;
        do {
            started = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!String.valueOf(started.getAction()).matches(".*(PICK|CAPTURE)"));
        return started;
    }

    private static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The gallery app returns the picked item, whose file path it answers. */
    private void pick(Intent request, final File file) {
        Uri picked = Uri.parse("content://com.example.gallery/media/7");
        shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public int getColumnIndex(String column) {
                return MediaStore.MediaColumns.DATA.equals(column) ? 0 : -1;
            }

            public String getString(int column) {
                return file.getPath();
            }

            public void close() {
            }
        });
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private void runUploadService() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(UploadService.class, service).create().handleIntent();
    }

    @Test
    public void photoFromTheCameraIsScaledAndUploadedWithThePagesData() throws Exception {
        final JsonObject account = UserRun.logIn(backend, "{}");
        openTile().selectAndUploadImage("{\"form\":\"selfie\"}", false);
        AppRun.settle(50);
        assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantLastRequest();
        assertEquals(screen.getString(R.string.addPhoto), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        grantLastRequest();

        Intent capture = nextMediaRequest();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        jpeg(new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg"), 3000, 2000);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
        AppRun.waitUntil("photo uploaded", () -> screen.getString(R.string.photoUploadSuccessful).equals(dialogMessage()));
        assertEquals("[{\"data\":\"{\\\"form\\\":\\\"selfie\\\"}\",\"size\":\"1024x683\"}]", account.get("images").toString());
    }

    @Test
    public void videoFromTheGalleryIsUploadedWithProgressAndReportedOnTheServer() throws Exception {
        final JsonObject account = UserRun.logIn(backend, "{}");
        shadowOf(app).grantPermissions(STORAGE);
        openTile().selectAndUploadVideo("{\"contest\":\"goals\"}");
        Intent request = choose(1);
        assertEquals("video/*", request.getType());
        File video = new File(app.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[48 * 1024]);
        backend.misc.holdUploads(true);
        pick(request, video);
        runUploadService();

        AppRun.waitUntil("progress shown", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        final ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing() && progress.getProgress() < 100);
        backend.misc.holdUploads(false);
        AppRun.waitUntil("upload done", () -> !progress.isShowing());
        assertEquals(screen.getString(R.string.videoUploadSuccessful), dialogMessage());
        assertTrue(account.get("videos").toString().startsWith("[{\"data\":\"{\\\"contest\\\":\\\"goals\\\"}\","
                + "\"videoUrl\":\"" + backend.url() + "videos/"));
    }

    /** Taps the entry of the popup menu on screen (in a window of its own). */
    private static void clickMenuItem(String title) throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        for (Object root : new ArrayList<>((List<?>) views.get(global.getMethod("getInstance").invoke(null)))) {
            ListView list = findMenu((View) root);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (title.equals(String.valueOf(((MenuItem) list.getItemAtPosition(i)).getTitle()))) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    AppRun.settle(50);
                    return;
                }
            }
        }
    }

    private static ListView findMenu(View view) {
        if (view instanceof ListView && ((ListView) view).getCount() > 0
                && ((ListView) view).getItemAtPosition(0) instanceof MenuItem) {
            return (ListView) view;
        }
        ListView found = null;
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
        AppRun.waitUntil("profile loaded", () -> tree.getProfile() != null);

        screen.findViewById(R.id.profile_picture).performClick();
        clickMenuItem(screen.getString(R.string.chooseGallery));
        pick(nextMediaRequest(), jpeg(new File(app.getCacheDir(), "me.jpg"), 200, 300));
        AppRun.waitUntil("picture uploaded", () -> screen.getString(R.string.profilePhotoSuccess).equals(dialogMessage()));
        assertEquals("200x300", account.get("imageSize").getAsString());
        AppRun.waitUntil("profile refreshed", () -> account.get("image").getAsString().equals(tree.getProfile().getImageURL()));

        screen.findViewById(R.id.profile_picture).performClick();
        clickMenuItem(screen.getString(R.string.profilePhotoRemove));
        AppRun.waitUntil("picture removed", () -> !account.has("image")
                && screen.getString(R.string.profilePhotoRemove).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failedUploadsAreReportedAndStoreNothing() throws Exception {
        final JsonObject account = UserRun.logIn(backend, "{}");
        shadowOf(app).grantPermissions(STORAGE, Manifest.permission.CAMERA);
        TileFragment.PageBridge bridge = openTile();
        File capture = new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp.jpg");
        capture.delete();

        // The camera app wrote no photo.
        bridge.selectAndUploadImage("{}", false);
        shadowOf(screen).receiveResult(choose(0), Activity.RESULT_OK, new Intent());
        assertEquals(screen.getString(R.string.uploadFailed), ShadowToast.getTextOfLatestToast());

        // The session ended before the upload: the server refuses it.
        backend.accounts.remove(UserRun.LOGIN_ID);
        jpeg(capture, 50, 50);
        bridge.selectAndUploadImage("{}", false);
        shadowOf(screen).receiveResult(choose(0), Activity.RESULT_OK, new Intent());
        AppRun.waitUntil("photo refused", () -> screen.getString(R.string.photoUploadError).equals(dialogMessage()));
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());

        // An empty video gets no upload ticket.
        backend.accounts.put(UserRun.LOGIN_ID, account);
        bridge.selectAndUploadVideo("{}");
        File empty = new File(app.getCacheDir(), "empty.mp4");
        empty.createNewFile();
        pick(choose(1), empty);
        runUploadService();
        AppRun.waitUntil("video refused", () -> screen.getString(R.string.uploadFailed).equals(dialogMessage()));
        assertFalse(account.has("images") || account.has("videos"));
    }
}
