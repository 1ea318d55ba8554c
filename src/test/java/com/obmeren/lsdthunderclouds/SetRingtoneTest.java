/*
 * Robolectric tests of the row context-menu path that makes a track the ringtone, notification
 * sound or alarm sound on each of the four screens. Menu group 1, 2 or 3 maps through TYPE to a
 * RingtoneManager type. click builds the row's menu, selects the item of the given group and
 * settles. The screen then checks external storage, live streams, the phone and both permissions,
 * and either shows a toast or a dialog, requests a permission, or starts SetRingtoneService.
 * assertSoundSet then checks what the service did: the copied file, one new MediaProvider row, the
 * system default for that type, and a single RINGTONE_SET broadcast. registered carries the
 * provider row count across these checks, so assertNothingStarted can see that no row was added.
 */
package com.obmeren.lsdthunderclouds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 7: a row's context menu sets the track as ringtone (group 1), notification sound (2) or
 * alarm sound (3) through the screen's permission flow and SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's broadcast actions and extra names.
     */
    static final String S = AppHost.P + "SetRingtoneService.";
    static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio414464.class, Audio414477.class, Audio414484.class, Audio414496.class);
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Indexed by menu group; entry 0 only pads the array, so that TYPE[1] is the ringtone type.
     */
    static final int[] TYPE = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    /**
     * Stands in for the device's media provider. Robolectric's FakeMediaProvider refuses the DATA
     * column ("Mutation of _data is not allowed"), as the platform does for apps under scoped
     * storage; this app targets SDK 28, where DATA is how a file on external storage is registered.
     */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The id returned is the new row count, so the first insert gets id 1; assertSoundSet
            // expects the default sound's URI to end in that same id.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    AppHost host;
    Application app;
    MediaProvider media;
    /**
     * Every assertSoundSet adds one to this count; assertNothingStarted requires the provider's
     * row count to still equal it.
     */
    int registered;   // rows of media already checked
    LocalServer server;
    /**
     * Filled by the local receiver registered in setUp; each check of a set sound expects exactly
     * one entry and then removes it.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        // Registered under MediaStore.AUTHORITY, so the service's inserts into the media store
        // arrive in this provider's rows.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        server = new LocalServer().asProxy();   // the shipped example.com feed and file go to 127.0.0.1
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage permission is held by default; tests deny it only where they need to.
        shadowOf(host.app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // The filter takes both service actions, and adding the default category lets broadcasts
        // that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees the server opened in setUp, since each test opens a new one.
        server.close();
    }

    @Test
    public void withBothPermissionsEachSoundTypeIsCopiedRegisteredAndMadeDefault() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = host.launch(screen, null).get();
            for (int group = 1; group <= 3; group++) {
                click(activity, 0, group);
                // Row 0 on every screen is compared with the file shipped in the app's assets for
                // that screen.
                assertSoundSet(activity, 0, TYPE[group], asset(activity, 0));
            }
        }
    }

    @Test
    public void withoutWriteSettingsTheConfirmLeadsToTheSystemScreenAndOnReturnToTheStorageStep() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity activity = host.launch(SCREENS.get(i), null).get();
            // Spreads the sound types over the screens: indexes 0 to 3 get groups 1, 2, 3 and 1.
            int group = 1 + i % 3;
            writeSettings(false);
            // Back from the system screen without allowing: nothing is set.
            ShadowActivity.IntentForResult settings = confirmWriteSettings(activity, group);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(Uri.parse("package:com.obmeren.lsdthunderclouds"), settings.intent.getData());
            assertEquals(50, settings.requestCode);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertNothingStarted();
            // Allowed this time: the storage step follows and, the storage permission held, the sound is set.
            settings = confirmWriteSettings(activity, group);
            // Both returns carry RESULT_CANCELED, so the second result differs only because
            // canWrite now reports true; this permission then stays allowed for the next screen.
            writeSettings(true);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            assertSoundSet(activity, 0, TYPE[group], asset(activity, 0));
        }
    }

    @Test
    public void withoutStoragePermissionItIsRequestedOrExplainedAndTheSoundIsSetWhenGranted() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = host.launch(screen, null).get();
            for (int group = 1; group <= 3; group++) {
                // Without the permission, the click leads to a permission request and the service
                // is not started.
                shadowOf(app).denyPermissions(STORAGE);
                click(activity, 0, group);
                assertNothingStarted();
                shadowOf(app).grantPermissions(STORAGE);
                // The sound is set only after the granted answer reaches the screen.
                answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
                assertSoundSet(activity, 0, TYPE[group], asset(activity, 0));
            }
            // With a rationale to show, the explanation comes first; OK asks, a refusal sets nothing.
            shadowOf(app).denyPermissions(STORAGE);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            ShadowActivity.PermissionsRequest earlier = shadowOf(activity).getLastRequestedPermission();
            click(activity, 0, 2);
            // With a rationale to show, the click shows an explanation and makes no new request,
            // so the last request is still the earlier one.
            assertSame(earlier, shadowOf(activity).getLastRequestedPermission());
            answerDialog(R.string.file_save_permission_request);
            assertNotSame(earlier, shadowOf(activity).getLastRequestedPermission());
            answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
            assertNothingStarted();
            // Restores the default state so the next screen's loop starts with the permission held
            // and no rationale.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            shadowOf(app).grantPermissions(STORAGE);
        }
    }

    @Test
    public void liveStreamNoExternalStorageOrRingtoneWithoutPhoneToastAndStartNothing() throws Exception {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = host.launch(screen, null).get();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            click(activity, 0, 2);
            // The toast names the sound type, filled in from the notification_sound string.
            assertToast(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)));
            assertNothingStarted();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            AudioItem stream = streamItem(activity);
            AudioItem.Type type = stream.type;
            // On Audio414484 the row is already a live stream; on the other screens row 0 is made
            // one for this check and its type is restored afterwards.
            stream.type = AudioItem.Type.STREAM;
            click(activity, activity instanceof Audio414484 ? 1 : 0, 3);
            assertToast(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)));
            assertNothingStarted();
            stream.type = type;

            // Without a phone the menu offers no ringtone; an item from an earlier menu toasts.
            MenuItem ringtone = menuItem(activity, 0, 1);
            assertNotNull(ringtone);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(menuItem(activity, 0, 1));
            // An item from the earlier menu is still handled and ends in a toast, not in a set
            // ringtone.
            activity.onContextItemSelected(ringtone);
            assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
            assertNothingStarted();
            // Other sounds need no phone.
            click(activity, 0, 2);
            assertSoundSet(activity, 0, RingtoneManager.TYPE_NOTIFICATION, asset(activity, 0));
            // Puts the phone type back for the next screen.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    @Test
    public void aRemoteTrackIsDownloadedOrTakenFromTheCacheAndAnUnreadableOneGivesError() throws Exception {
        // Row 1 of Audio414477 is a remote track, fetched from the local server at the path below.
        Activity activity = host.launch(Audio414477.class, null).get();
        String path = "/audio/thunderstorm.mp3";
        byte[] sound = "ID3 a stored thunderstorm".getBytes("UTF-8");

        click(activity, 1, 2);   // the server answers 404
        host.settle();
        // The failed download ends in a single ERROR broadcast whose message contains the status
        // code, with no provider row and no default sound.
        assertEquals(1, broadcasts.size());
        assertEquals(S + "ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra(AppHost.P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(0, media.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Cleared so the next check finds only the broadcast of its own run.
        broadcasts.clear();

        server.serve(path, 200, "audio/mpeg", sound);
        click(activity, 1, 2);
        assertSoundSet(activity, 1, RingtoneManager.TYPE_NOTIFICATION, sound);

        // Once downloaded to the cache, the cached file is used: the server no longer has it.
        host.cacheService.requestDownload(item(activity, 1).uri);
        host.settle();
        // FileDownloader works on its own thread, which AppHost.settle does not wait for.
        Field worker = FileDownloader.class.getDeclaredField("workerThread");
        worker.setAccessible(true);
        // Reads the private workerThread field of the running FileDownloader and idles its looper,
        // then settles again for the work that posts back.
        shadowOf(((HandlerThread) worker.get(host.services.get(FileDownloader.class).get())).getLooper()).idle();
        host.settle();
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isDownloaded(item(activity, 1).uri));
        // With the server's path removed, any new download would fail, so a set alarm with the
        // same bytes shows that the cached copy was used.
        server.server.removeContext(path);
        click(activity, 1, 3);
        assertSoundSet(activity, 1, RingtoneManager.TYPE_ALARM, sound);
    }

    // ---------------------------------------------------------------------------------------------

    /** The row's context menu as a long press builds it; the item of the group, or null. */
    MenuItem menuItem(Activity activity, int row, int group) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        AppHost.describe(activity);   // lays the rows out
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row builds its context menu into a builder the test holds; the first item whose
        // group id matches is returned, and null if none does, as happens for the ringtone group
        // when there is no phone.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void click(Activity activity, int row, int group) {
        activity.onContextItemSelected(menuItem(activity, row, group));
        host.settle();
    }

    AudioItem item(Activity activity, int row) throws Exception {
        // The row is read from the playlist AppHost finds for the screen, so changes made to the
        // item, like a new type, are what the screen sees.
        return AppHost.playlist(activity).getItem(row);
    }

    byte[] asset(Activity activity, int row) throws Exception {
        // Shipped files live under a folder named after the screen class, with the item's uri as
        // the path inside it.
        try (InputStream in = app.getAssets().open(activity.getClass().getSimpleName() + "/" + item(activity, row).uri)) {
            byte[] bytes = new byte[in.available()];
            // Fails unless one read fills the whole buffer sized by available().
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    /** Audio414484 ships a live stream (row 1); on the other screens the first row is made one. */
    AudioItem streamItem(Activity activity) throws Exception {
        // Asserts that only Audio414484 has a live stream at row 1, and that on the other screens
        // row 1 is absent or not live.
        assertEquals(activity instanceof Audio414484, item(activity, 1) != null && item(activity, 1).type.isLiveStream());
        return item(activity, activity instanceof Audio414484 ? 1 : 0);
    }

    void writeSettings(boolean allowed) {
        // A write-settings denial is shown by MODE_DEFAULT, not an error mode; the assertion below
        // confirms that canWrite follows the mode.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    ShadowActivity.IntentForResult confirmWriteSettings(Activity activity, int group) {
        click(activity, 0, group);
        // After the click, the screen has shown only its explanation; the system screen opens only
        // once OK is pressed.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        answerDialog(R.string.write_settings_permission_request);
        // Removes the started activity from the queue and returns it, so the caller can answer it
        // with a result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    void answerDialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message text confirms which explanation dialog is showing before OK is pressed.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    void answerStorageRequest(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must be for the storage permission alone.
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // Delivered the way the system returns a permission answer to the activity.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The recorded request code is passed back, so the screen can match the answer to the
        // action it is waiting to run.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        host.settle();
    }

    void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Clearing the toast keeps a later check from reading this one again.
        ShadowToast.reset();
    }

    /** SetRingtoneService, run by settle had it been started, always ends in one of its broadcasts. */
    void assertNothingStarted() {
        host.settle();
        assertTrue(broadcasts.isEmpty());
        assertEquals(registered, media.rows.size());
    }

    void assertSoundSet(Activity activity, int row, int type, byte[] bytes) throws Exception {
        host.settle();
        AudioItem item = item(activity, row);
        // Each type has its own public directory; any type other than ringtone or notification
        // uses the alarms directory.
        String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        // The copy keeps the last segment of the track's uri as its file name, for example
        // thunderstorm.mp3 from /audio/thunderstorm.mp3.
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), Uri.parse(item.uri).getLastPathSegment());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // Exactly one new provider row since the last check; registered moves on to count it.
        assertEquals(++registered, media.rows.size());
        ContentValues values = media.rows.get(registered - 1);
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(item.title, values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        // The default for the type must point at the row just inserted, whose id equals the new
        // row count.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, registered),
                RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(1, broadcasts.size());
        assertEquals(S + "RINGTONE_SET", broadcasts.get(0).getAction());
        // remove(0) leaves the broadcast list empty for the next check.
        assertEquals(type, broadcasts.remove(0).getIntExtra(S + "RINGTONE_TYPE", 0));
        // Deletes the copy so the next set of the same track must write the file again.
        file.delete();
    }
}
