/*
 * Tests the tile screen under Robolectric against a fresh backend: a square tapped on the home
 * screen, the page its WebView loads, and the JavaScript bridge hooks. A page calls these hooks to
 * add calendar events, play streams, and pick, inject or upload media. The bridge is fetched from
 * the WebView's shadow and called directly, where the loaded page would call it. Started intents,
 * permission requests and dialogs are read back through Robolectric shadows. A second test marks
 * every setting for registration, submits the first form through the bridge, and hands its result
 * to the home screen by hand so the next form opens.
 */
package com.zalsatix.eventbrowser.tiledetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalsatix.AppRun;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tilelist.TileRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import backend.BackendServer;
import backend.ContentRoutes;

/**
 * The tile screen from the app's start: the tile's title and page, the hooks the page calls, and
 * the registration forms that the page screen opens one after the other.
 */
@RunWith(RobolectricTestRunner.class)
public class TileDetailTest {

    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.toolbar_title_text_view)).getText().toString();
    }

    /**
     * Returns the object registered on the WebView under TileFragment.JS_BRIDGE, the name page
     * script calls.
     */
    private static TileFragment.PageBridge bridge(WebView page) {
        return (TileFragment.PageBridge) shadowOf(page).getJavascriptInterface(TileFragment.JS_BRIDGE);
    }

    @Test
    public void tileScreenShowsThePageAndRunsItsHooks() throws Exception {
        FragmentActivity home = (FragmentActivity) AppRun.startApp();
        ActivityController<TileActivity> controller = TileRun.tapSquare(home, "Welcome");
        TileActivity screen = controller.get();
        assertEquals("Welcome", title(screen));
        TileFragment tile = (TileFragment) screen.getSupportFragmentManager().findFragmentById(R.id.tile_container);
        WebView page = TileRun.page(tile);
        // The tile's page is loaded from the backend under the tile's id.
        assertEquals(backend.url() + "tiles/301", shadowOf(page).getLastLoadedUrl());
        TileFragment.PageBridge bridge = bridge(page);
        ShadowActivity shadow = shadowOf(screen);

        bridge.setCalendarEvent("{\"subject\":\"Kick-off\",\"location\":\"Beirut\","
                + "\"startDate\":\"2030-05-01T18:30:00\",\"endDate\":\"2030-05-01T20:30:00\"}");
        // The calendar hook starts an insert intent whose title extra is the event's subject.
        Intent calendar = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Kick-off", calendar.getStringExtra(CalendarContract.Events.TITLE));

        // A live-stream link plays the stream in the tile.
        bridge.playLiveStream("401");
        assertEquals(backend.url() + "streams/401.m3u8", shadowOf(page).getLastLoadedUrl());

        // A video upload asked for before the storage permission goes on to the video picker once
        // the permission is granted.
        bridge.selectAndUploadVideo("{\"event\":\"311\"}");
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // A photo the page asks for comes back to the page under the page's id.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the grant is reported to the screen, the video upload asked for before it goes on
        // to the picker dialog.
        assertEquals(screen.getString(R.string.addVideo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // This file's name is what the injected script is checked for below. createNewFile returns
        // false if the file is already there, so exists covers that case.
        File photo = new File(screen.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "temp.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile() || photo.exists());
        bridge.selectAndInjectImage("avatar");
        // Item 0 of the picker starts the camera for a result. The OK result then loads a
        // javascript: URL that names the page's id and the photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertNotNull("camera opened", camera);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        String injected = shadowOf(page).getLastLoadedUrl();
        assertTrue(injected, injected.startsWith("javascript:") && injected.contains("\"avatar\"")
                && injected.contains(photo.getName()));

        // The upload hooks let the user pick the media to upload.
        bridge.selectAndUploadVideo("{\"event\":\"311\"}");
        assertEquals(screen.getString(R.string.addVideo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        bridge.selectAndUploadImage("{\"event\":\"311\"}", false);
        assertEquals(screen.getString(R.string.addPhoto),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // That photo is uploaded, not handed to the page, also once the page takes no more photos.
        screen.unregister();
        // The latest picker is the photo upload's, so item 0 starts its camera. The unchanged URL
        // afterwards shows the result was not injected.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(injected, shadowOf(page).getLastLoadedUrl());

        // The upload's receiver goes with the screen: a report after it is gone shows nothing.
        android.app.Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().stop().destroy();
        // sendBroadcastSync delivers before it returns, so the dialog check straight after it
        // shows that no receiver reacted.
        LocalBroadcastManager.getInstance(screen).sendBroadcastSync(
                new Intent("com.zalsatix.utils.vimeo_upload.IliVimeoUploader.DONE").putExtra("error", false));
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void registrationFormsOpenOneAfterTheOtherOnceSubmitted() {
        JsonObject content = ContentRoutes.of(backend).content();
        // The content is edited while holding its lock, so a request served at the same moment
        // does not read it half-changed.
        synchronized (content) {
            for (JsonElement setting : content.getAsJsonObject("settings").getAsJsonArray("xSettings")) {
                setting.getAsJsonObject().addProperty("showOnReg", true);
            }
        }
        Activity home = AppRun.startApp();
        ShadowActivity.IntentForResult first = nextForm(home);
        assertNotNull("the first form opens", first);
        // Every setting is marked, yet only the first form opens at start, with index 0.
        assertEquals(0, first.intent.getIntExtra(IliActivity.SETTING_INDEX, -1));
        TileActivity form = (TileActivity) AppRun.launch(first.intent);
        assertEquals("Registration", title(form));
        WebView page = TileRun.page(form.getSupportFragmentManager().findFragmentById(R.id.tile_container));
        assertEquals(backend.url() + "forms/registration/true?lang=en", shadowOf(page).getLastLoadedUrl());
        assertFalse(form.isFinishing());

        // Submitting finishes the form with RESULT_OK. Its result carries a form extra of
        // submitted and the next index, 1.
        bridge(page).formSubmitted();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals("submitted", result.getStringExtra("form"));
        assertEquals(1, result.getIntExtra(IliActivity.SETTING_INDEX, -1));

        // The page screen opens the next form with the index the form returned.
        shadowOf(home).receiveResult(first.intent, Activity.RESULT_OK, result);
        ShadowActivity.IntentForResult second = nextForm(home);
        assertNotNull("the second form opens", second);
        assertEquals(1, second.intent.getIntExtra(IliActivity.SETTING_INDEX, -1));
        assertNull(nextForm(home));
    }

    /**
     * The next registration form (request 99) the screen opened, or null.
     */
    private static ShadowActivity.IntentForResult nextForm(Activity screen) {
        // Skips the for-result starts whose request code is not 99, and stops when none remain.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(screen).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != 99);
        return started;
    }
}
