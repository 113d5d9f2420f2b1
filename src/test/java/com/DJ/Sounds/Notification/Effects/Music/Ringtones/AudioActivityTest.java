package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Opening the audio screen, shuffle, repeat, go to current track and refresh, and the state across
 * pause and recreation, each from its start, then the rules they rest on.
 * The test does the host's part: it binds the real AudioService and AudioCacheService and runs
 * the playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {
    private static final String P = "com.DJ.Sounds.Notification.Effects.Music.Ringtones";
    // Colours applyThemeColors works out from the toolbar style's #1565C0 background
    private static final int ACTIVE = Color.WHITE;
    /**
     * Compared as an exact tint through assertTint, so any change to the theme colours must change
     * these too.
     */
    private static final int INACTIVE = 0xFF8AB2DF;

    private Application app;
    private AudioService service;
    private ActivityController<Audio462614> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder each of the activity's bind intents gets
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + ".audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + ".AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    private Audio462614 open(Intent intent) {
        // Built through to visible and idled, so the service binding and the auto-play have run
        // before the test looks.
        controller = Robolectric.buildActivity(Audio462614.class, intent).setup().visible();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(P + ".AudioActivity", 0);
    }

    // The track of the last PLAY intent the activity started (-1: none), dropping the others
    private int playedTrack() {
        int track = -1;
        Intent intent;
        // Reading drains the started-service queue, so a second call only sees intents started
        // after the first.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if ((P + ".audio.action.PLAY").equals(intent.getAction())) {
                // -2 marks a PLAY intent without a track extra, kept apart from -1, which means no
                // PLAY at all.
                track = intent.getIntExtra(P + ".extra.TRACK_INDEX", -2);
            }
        }
        return track;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void assertTint(int color, ImageView view) {
        // PorterDuffColorFilter compares colour and mode, so this checks the exact SRC_IN tint.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    private static ListView list(Audio462614 a) {
        return (ListView) a.findViewById(R.id.recycler);
    }

    private static boolean bold(ListView list, int row) {
        Typeface typeface = ((TextView) list.getChildAt(row).findViewById(R.id.playlist_item_title)).getTypeface();
        // A row with no typeface counts as not bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private AlertDialog longPress(Audio462614 a, int row) {
        // A row that does not handle the long click fails here, before a stale dialog is read.
        assertTrue(list(a).getChildAt(row).performLongClick());
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(AlertDialog menu, String title) {
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Fails rather than clicking nothing when the title is not in the menu.
        throw new AssertionError("no menu item " + title);
    }

    // Title, the list from the four arrays, the controls, the indicators, auto-play
    @Test
    public void opensTheAudioScreenAndAutoPlaysTheFirstTrack() {
        Audio462614 a = open(null);
        assertEquals("DJ Sounds", a.getActionBar().getTitle().toString());
        ListView list = list(a);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Air Horn", text(list.getChildAt(0), R.id.playlist_item_title));
        assertEquals("Rising alarm siren", text(list.getChildAt(2), R.id.playlist_item_description));
        assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_total));
        assertTint(ACTIVE, (ImageView) a.findViewById(R.id.play));
        assertTint(INACTIVE, (ImageView) a.findViewById(R.id.indicator_shuffle));
        assertTint(INACTIVE, (ImageView) a.findViewById(R.id.indicator_repeat));
        // The fresh start played track 0 on the service, which now holds this playlist
        assertEquals(0, playedTrack());
        assertEquals(4, service.getPlaylist().size());
        assertTrue(bold(list, 0));
        assertFalse(bold(list, 1));
    }

    // The shuffle indicator, then the shuffle menu items
    @Test
    public void shuffleFromIndicatorAndMenu() {
        Audio462614 a = open(null);
        ImageView indicator = (ImageView) a.findViewById(R.id.indicator_shuffle);
        indicator.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        Playlist served = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
        ArrayList<Integer> order = new ArrayList<>(served.shuffledTracks);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2, 3), order);
        assertTint(ACTIVE, indicator);

        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertTint(INACTIVE, indicator);
    }

    // The repeat indicator moves OFF -> ONE_TRACK; the menu item sets ALL_TRACKS
    @Test
    public void repeatFromIndicatorAndMenu() {
        Audio462614 a = open(null);
        ImageView indicator = (ImageView) a.findViewById(R.id.indicator_repeat);
        indicator.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTint(ACTIVE, indicator);

        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    // "go to current track", then Refresh expands the playlist through the manager
    @Test
    public void gotoCurrentTrackAndRefresh() {
        Audio462614 a = open(null);
        // Drains the auto-play intents, so the next started service read is the EXPAND one.
        playedTrack();
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        shadowOf(a).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(P + ".Audio462614.PlaylistManager.action.EXPAND", expand.getAction());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The flag stays set while the expand is pending, and is cleared once the manager's
        // broadcast arrives.
        assertTrue(state.getBoolean("StartProgressWhenActionReady"));
        // The host runs the manager's work, then delivers its broadcast
        Robolectric.buildService(Audio462614_PlaylistManager.class, expand).create().get()
                .onHandleIntent(expand);
        idle();
        state = new Bundle();
        controller.saveInstanceState(state);
        assertFalse(state.getBoolean("StartProgressWhenActionReady"));
        assertEquals(4, list(a).getAdapter().getCount());
        assertEquals("Siren", ((AudioItem) ((PlaylistAdapter) list(a).getAdapter()).getItem(2)).title);
    }

    // The playlist state is saved on pause; the track info dialog survives recreation
    @Test
    public void stateAcrossPauseAndRecreation() throws InterruptedException {
        Audio462614 a = open(null);
        // Clicking row 1 makes it the current track, which the pause then saves.
        list(a).getChildAt(1).performClick();
        controller.pause();
        SharedPreferences saved = a.getPreferences(0);
        assertEquals(0, saved.getInt("listIndex", -1));
        assertEquals(1, saved.getInt("currentTrack", -1));
        assertEquals(service.getState().name(), saved.getString("playerState", null));
        controller.resume();

        pick(longPress(a, 1), "Track info");
        // The asset task reads the file on its own thread and posts the dialog
        Dialog info = null;
        // Up to 500 waits of 10 ms, about five seconds, for the background read. A dialog without
        // title_text is still the progress dialog.
        for (int i = 0; i < 500 && (info == null || info.findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(10);
            idle();
            info = ShadowDialog.getLatestDialog();
        }
        assertEquals("Chime", text(info.getWindow().getDecorView(), R.id.title_text));
        // Drains the intents started so far, so the check after recreation sees only new ones.
        playedTrack();

        controller.recreate();
        idle();
        // Robolectric keeps managed dialogs in its shadow and does not rebuild them, so the host
        // shows dialog 2 again as the framework's restore would; its contents come from the state
        Audio462614 again = controller.get();
        again.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog instance, so its title came from the saved state and not from the old view.
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Chime", text(restored.getWindow().getDecorView(), R.id.title_text));
        // A recreated screen does not auto-play again
        assertEquals(-1, playedTrack());
    }

    // The "AutoPlayTrack" extra picks the track a fresh start plays
    @Test
    public void autoPlayTrackExtraPicksTheTrack() {
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(2, playedTrack());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    // A start from the notification plays nothing and marks no track
    @Test
    public void fromNotificationSuppressesAutoPlay() {
        Audio462614 a = open(new Intent().putExtra("fromNotification", true));
        assertEquals(-1, playedTrack());
        // The service takes the playlist, with no track chosen
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
        for (int row = 0; row < list(a).getChildCount(); row++) {
            assertFalse(bold(list(a), row));
        }
    }

    // Saved modes colour the indicators; the cycle goes on ONE_TRACK -> ALL_TRACKS -> OFF
    @Test
    public void savedModesAndTheRepeatCycle() {
        // commit writes at once, so the activity reads these modes when it opens.
        prefs().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio462614 a = open(null);
        ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
        assertTint(ACTIVE, (ImageView) a.findViewById(R.id.indicator_shuffle));
        assertTint(ACTIVE, repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // ALL_TRACKS ends in the active colour, not the primary colour it sets first
        assertTint(ACTIVE, repeat);
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        assertTint(INACTIVE, repeat);
    }

    // Shuffling while the service plays a playlist of another length gives it its own order
    @Test
    public void shuffleGivesAnotherLengthItsOwnOrder() {
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("other", "other");
        other.setTrackArrays(new String[]{"a.ogg", "b.ogg", "c.ogg"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        Playlist served = other.build();
        // The service holds a three-track playlist before the screen opens.
        service.setPlaylist(served);
        Audio462614 a = open(new Intent().putExtra("fromNotification", true));
        a.findViewById(R.id.indicator_shuffle).performClick();
        // Shuffle acts on the playlist the service holds, so the order covers its three tracks,
        // not the screen's four.
        assertTrue(served == service.getPlaylist());
        ArrayList<Integer> order = new ArrayList<>(served.shuffledTracks);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }
}
