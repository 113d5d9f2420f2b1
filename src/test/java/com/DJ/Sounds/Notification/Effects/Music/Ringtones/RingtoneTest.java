/*
 * Drives the audio screen under Robolectric through its ringtone, notification sound and alarm
 * sound menu items. A local content provider stands in for the media store, and the local
 * broadcasts the ringtone service sends are collected. Each test opens the screen with a playlist
 * through the TrackInfoTest helpers and picks a context-menu item. It then answers the
 * write-settings screen and the storage prompt as the system would, runs the last queued
 * SetRingtoneService intent, and checks the broadcast action and the stored row. setUp must
 * register the receiver before any service runs, and tearDown unregisters it before
 * TrackInfoTest.finish ends the screen.
 */
package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Setting a ringtone, notification or alarm sound, then the failures and permission branches. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The trailing dot matters: the prefix is joined straight onto RINGTONE_SET, ERROR and
     * AUDIO_ITEM to form the service's action names and extra key.
     */
    static final String S = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    final AppHost host = new AppHost();
    /**
     * Holds the action of each received broadcast in arrival order; runService takes them off the
     * front.
     */
    final List<String> broadcasts = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    /**
     * The provider instance Robolectric registered in setUp; tests read the service's inserts from
     * its rows.
     */
    Media media;
    AppOpsManager ops;

    /** Stands for the MediaStore: keeps the inserted rows (id = index + 1). */
    public static class Media extends ContentProvider {
        /**
         * Rows are never removed, since delete does nothing, so row n of the store stays at
         * rows.get(n - 1) for the whole test.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Looks a row up by its id minus one, so the URI returned for the first insert (id 1)
            // reads rows.get(0); an id with no row throws instead of returning null.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registering under the authority "media", the one MediaStore URIs use, sends the
        // service's inserts into media.rows.
        media = Robolectric.setupContentProvider(Media.class, "media");
        ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // The storage state is static across the test, so errorToasts sets it back to mounted
        // after its removed-storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // An intent carrying CATEGORY_DEFAULT only matches a filter that lists that category, so
        // adding it lets such broadcasts through as well as ones without categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering before finish keeps a broadcast sent while the screen is torn down out of
        // the list.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        TrackInfoTest.finish(host);
    }

    void allowWriteSettings(boolean allowed) {
        // False stores MODE_ERRORED, so the write-settings app op reads as refused for this uid
        // and package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** Answers the storage permission prompt the way the system does. */
    void answerStoragePrompt(Audio462614 a, int code, int grant) {
        // A permission request starts an activity for result, so the next such intent is the
        // prompt; its request code tells which item asked (1 ringtone, 2 notification, 3 alarm in
        // these tests).
        ShadowActivity.IntentForResult prompt = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, prompt.requestCode);
        if (grant == PERMISSION_GRANTED) {
            // Granting only on PERMISSION_GRANTED keeps the permission state the activity checks
            // in step with the result it is handed; a denial leaves it as it was.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        shadowOf(a).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
        host.idle();
    }

    /** The intents the activity started for SetRingtoneService. */
    List<Intent> ringtoneIntents() {
        // Relies on every queued intent naming an explicit component.
        return host.otherIntents.stream().filter(intent -> intent.getComponent().getClassName()
                .equals(SetRingtoneService.class.getName())).collect(Collectors.toList());
    }

    /** Runs the last SetRingtoneService intent; returns the action it broadcast. */
    String runService() throws InterruptedException {
        List<Intent> intents = ringtoneIntents();
        // Builds the service from the newest matching intent and starts it with flags 0 and start
        // id 1.
        Robolectric.buildService(SetRingtoneService.class, intents.get(intents.size() - 1)).create().startCommand(0, 1);
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each round so
        // a broadcast sent from the service's own thread gets delivered; it stops at the first
        // arrival.
        for (int i = 0; i < 1000 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            host.idle();
        }
        // If nothing arrived, remove(0) throws and fails the test.
        return broadcasts.remove(0);
    }

    /** Picks the item without grants, grants each when asked, checks the default set. */
    void setThroughPermissions(Audio462614 a, int row, String item, int code, int type, String folder, String flag,
                               String title, byte[] bytes) throws Exception {
        // Refusing both at the start makes every step appear, even when an earlier call in the
        // same test granted them.
        allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        TrackInfoTest.pick(host, a, row, item);
        // Confirms the dialog shown before the write-settings screen.
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // 50 is the request code under which the activity opens the write-settings screen.
        assertEquals(50, settings.requestCode);
        // Allowed before the result arrives, so the check that follows the return sees the grant.
        allowWriteSettings(true);
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.idle();
        answerStoragePrompt(a, code, PERMISSION_GRANTED);
        assertEquals(S + "RINGTONE_SET", runService());
        // A MediaStore row flagged for the type, of a copy in the type's folder
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        ContentValues entry = media.rows.get((int) ContentUris.parseId(uri) - 1);
        File file = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(entry.getAsBoolean(flag));
        assertEquals(title, entry.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(entry.getAsString(MediaStore.MediaColumns.MIME_TYPE).startsWith("audio/"));
        // The copy must sit directly in the public folder for its type, for example Ringtones for
        // TYPE_RINGTONE.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        // The copy must hold exactly the source bytes: the asset file or the served beep.
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    // Each menu item, through the write-settings and storage steps, sets that default
    @Test
    public void eachSoundItemSetsItsSystemDefault() throws Exception {
        // Served for any path, so the remote track's download yields these four bytes.
        byte[] beep = {5, 6, 7, 8};
        String base = TrackInfoTest.serve(exchange -> TrackInfoTest.reply(exchange, 200, beep));
        // Uses the first two shipped audio files as the asset tracks whose bytes are compared
        // later.
        String[] assets = host.app.getAssets().list("audio");
        // Tracks are given four strings at a time: file, title, description and type.
        Audio462614 a = TrackInfoTest.open(host, assets[0], "Horn", "", "asset",
                base + "/beep.mp3", "Beep", "", "remote",
                assets[1], "Bell", "", "asset");
        // The three calls run in sequence on one screen, each expecting its own request code, 1, 2
        // then 3.
        setThroughPermissions(a, 0, "Set as ringtone", 1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "Horn", host.app.getAssets().open("audio/" + assets[0]).readAllBytes());
        setThroughPermissions(a, 1, "Set as notification sound", 2, RingtoneManager.TYPE_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Beep", beep);
        setThroughPermissions(a, 2, "Set as alarm sound", 3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, "Bell", host.app.getAssets().open("audio/" + assets[1]).readAllBytes());
    }

    // With both grants the item goes straight to the service; an unreachable file is an ERROR
    @Test
    public void unreachableTrackBroadcastsError() throws Exception {
        String base = TrackInfoTest.serve(exchange -> TrackInfoTest.reply(exchange, 404, new byte[0]));
        Audio462614 a = TrackInfoTest.open(host, base + "/gone.mp3", "Gone", "", "remote");
        // Storage is granted up front, so the pick reaches the service with no prompt.
        shadowOf(host.app).grantPermissions(STORAGE);
        TrackInfoTest.pick(host, a, 0, "Set as notification sound");
        assertEquals(S + "ERROR", runService());
        // An unreachable file leaves the store without rows.
        assertTrue(media.rows.isEmpty());
    }

    // Declining the write-settings grant, or the storage permission, starts nothing
    @Test
    public void declinedPermissionsStartNothing() {
        Audio462614 a = TrackInfoTest.open(host, "x.ogg", "X", "", "asset");
        allowWriteSettings(false);
        TrackInfoTest.pick(host, a, 0, "Set as alarm sound");
        clickOk();
        // Returning RESULT_CANCELED from the settings screen must not lead on to the storage
        // request.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.idle();
        assertNull(shadowOf(a).getLastRequestedPermission());
        allowWriteSettings(true);
        shadowOf(host.app).denyPermissions(STORAGE);
        TrackInfoTest.pick(host, a, 0, "Set as alarm sound");
        // Answers the alarm item's request (code 3) with a denial; no service intent may follow.
        answerStoragePrompt(a, 3, PERMISSION_DENIED);
        assertTrue(ringtoneIntents().isEmpty());
    }

    // After an earlier refusal the rationale dialog asks again, under the same request code
    @Test
    public void rationaleDialogRequestsWithTheSameCode() {
        Audio462614 a = TrackInfoTest.open(host, "x.ogg", "X", "", "asset",
                "y.ogg", "Y", "", "asset");
        shadowOf(host.app).denyPermissions(STORAGE);
        // With a rationale due, the pick shows a dialog first instead of requesting at once.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        TrackInfoTest.pick(host, a, 1, "Set as ringtone");
        assertNull(shadowOf(a).getLastRequestedPermission());
        clickOk();
        // OK on the rationale dialog requests under the ringtone's code 1, the same code the
        // direct request uses.
        answerStoragePrompt(a, 1, PERMISSION_GRANTED);
        // The AUDIO_ITEM extra must carry the picked row's item, here row 1 titled Y.
        assertEquals("Y", ((AudioItem) ringtoneIntents().get(0).getParcelableExtra(S + "AUDIO_ITEM")).title);
    }

    // The error toasts of setRingtoneFromTrack
    @Test
    public void errorToasts() {
        // A permission result for a screen made again while its playlist is loading
        host.app.getSharedPreferences("com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // Started while the stored status reads LOADING, so the screen has no playlist when the
        // permission result arrives.
        Audio462614 a = host.start(new Intent().putExtra("fromNotification", true));
        shadowOf(host.app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PERMISSION_GRANTED});
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // Row 1 is the live stream, which the alarm item refuses.
        TrackInfoTest.load(host, "x.ogg", "X", "", "asset",
                "http://127.0.0.1:9/", "Radio", "", "live");
        TrackInfoTest.pick(host, a, 1, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.pick(host, a, 0, "Set as notification sound");
        assertEquals("No external storage: unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The playlist shrinks while the permission is asked for its second track
        shadowOf(host.app).denyPermissions(STORAGE);
        // Storage is denied, so picking row 1 leaves a permission prompt pending.
        TrackInfoTest.pick(host, a, 1, "Set as ringtone");
        // The one-track playlist replaces the two-track one before the prompt is answered, so row
        // 1 no longer exists.
        TrackInfoTest.load(host, "x.ogg", "X", "", "asset");
        answerStoragePrompt(a, 1, PERMISSION_GRANTED);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // The phone goes while the permission is asked
        shadowOf(host.app).denyPermissions(STORAGE);
        TrackInfoTest.pick(host, a, 0, "Set as ringtone");
        // The phone type changes between the pick and the answer, so the check made once the grant
        // arrives finds no phone.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStoragePrompt(a, 1, PERMISSION_GRANTED);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        // None of the failures above may queue a service intent.
        assertTrue(ringtoneIntents().isEmpty());
    }
}
