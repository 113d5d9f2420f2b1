/*
 * Tests of the playlist manager service, driven through its intents, and of the Playlist rules
 * beneath it. Each test sends an intent through run(), which calls onStartCommand and then drains
 * the service's worker looper and the main looper, so every broadcast has arrived before the
 * asserts. The receiver registered in setUp appends each broadcast to one shared list, and last()
 * reads the newest. writeSaved makes a real saved file through SAVE and then rewrites its
 * timestamp to age it. The last tests call Playlist's advance, previous and shuffle directly, with
 * no service.
 */
package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager's LOAD, EXPAND, SAVE and CANCEL, and the playlist rules they and the
 * transport rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named under this prefix, while extras use the separate X prefix
     * below; each string must match the manager's exactly, or the filter and getStringExtra find
     * nothing.
     */
    private static final String P = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.Audio462614.PlaylistManager.";
    private static final String X = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    /**
     * SAVE, LOAD and the screen's own save in the restart test all share this one file name.
     */
    private static final String FILE = "Audio462614_playlist.json";

    private Application app;
    /**
     * Every manager broadcast received, in arrival order; tests read it by last() or by position.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // The default category is added so that broadcasts sent with that category still match
        // this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Three tracks typed asset, remote and live; index 2 is the live one, and it is also the last
     * index the advance tests wrap from.
     */
    private static Playlist shippedPlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio462614/playlist_0", null);
        builder.setTrackArrays(new String[]{"a.ogg", "b.ogg", "c.ogg"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "remote", "live"});
        return builder.build();
    }

    // Runs an intent through the manager as the host would, and waits for its worker thread
    private Audio462614_PlaylistManager run(Audio462614_PlaylistManager manager, Intent intent) {
        // A fresh service is built when none is passed, so state such as a CANCEL is lost; passing
        // the same manager back keeps it.
        if (manager == null) {
            manager = Robolectric.buildService(Audio462614_PlaylistManager.class, intent).create().get();
        }
        manager.onStartCommand(intent, 0, 1);
        // The worker looper is read by reflection; idling it runs the queued work, and only then
        // does idling the main looper deliver the local broadcasts that work posted.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private Intent intent(String action) {
        return new Intent(P + "action." + action, null, app, Audio462614_PlaylistManager.class);
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * For example, writeSaved(now - 2 * 86400000) leaves a file that claims to be two days old.
     */
    private void writeSaved(long timestamp) throws Exception {
        Audio462614_PlaylistManager.setCurrentPlaylist(shippedPlaylist());
        run(null, intent("SAVE").putExtra(X + "FILENAME", FILE));
        String json = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8");
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Only the first "timestamp": followed by digits is replaced, and the pattern allows
            // no space between them.
            out.write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + timestamp).getBytes("UTF-8"));
        }
    }

    @Test
    public void loadFailuresAreReportedWithTheirStatus() throws Exception {
        // Older than the maximum age
        writeSaved(System.currentTimeMillis() - 2 * 86400000L);
        // The two-day-old file is expected to come back as NOT_LOADED with the STALE status.
        run(null, intent("LOAD").putExtra(X + "FILENAME", FILE));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(X + "STATUS"));
        // A max age of 0 turns the check off; the saved tracks come back with their types
        Audio462614_PlaylistManager.setCurrentPlaylist(null);
        run(null, Audio462614_PlaylistManager.buildLoadIntent(app, FILE));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio462614_PlaylistManager.readStatus(app));
        Playlist loaded = Audio462614_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("b.ogg", loaded.getItemUrl(1));
        assertTrue(loaded.getItem(2).source.isLive());
        // No file
        run(null, intent("LOAD").putExtra(X + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", last().getStringExtra(X + "STATUS"));
        // No file name
        run(null, intent("LOAD"));
        // With no file name the result is an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals(P + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(X + "STATUS"));
        // Not a saved playlist
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{no json".getBytes("UTF-8"));
        }
        run(null, intent("LOAD").putExtra(X + "FILENAME", "bad.json"));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpand() throws Exception {
        writeSaved(System.currentTimeMillis());
        // The same manager is then reused, so the cancel it received carries over to both the LOAD
        // and the EXPAND.
        Audio462614_PlaylistManager manager = run(null, intent("CANCEL"));
        run(manager, Audio462614_PlaylistManager.buildLoadIntent(app, FILE));
        assertEquals(P + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(X + "STATUS"));
        run(manager, intent("EXPAND"));
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        // Without a current playlist there is nothing to expand
        Audio462614_PlaylistManager.setCurrentPlaylist(null);
        run(null, intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", last().getStringExtra(X + "STATUS"));

        // Only key and title are set, with no track arrays, so the tracks must come from the
        // resource ids the EXPAND intent carries.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.key = "Audio462614/playlist_0";
        builder.title = "Sounds";
        Audio462614_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = intent("EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audio462614_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio462614_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio462614_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio462614_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        run(null, expand);

        // With SAVE_AFTER_EXPANDING the expand broadcast is second to last, followed by the save.
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals(P + "broadcast.PLAYLIST_SAVED", last().getAction());
        Playlist expanded = Audio462614_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio462614_track_files);
        assertEquals(files.length, expanded.size());
        assertEquals("Sounds", expanded.title);
        assertEquals("audio", expanded.audioFolder);
        assertTrue(app.getFileStreamPath(FILE).exists());
        // Once the expand and the save have both finished, the manager must no longer report
        // itself busy.
        assertFalse(Audio462614_PlaylistManager.isBusy(app));
    }

    /** The audio screen on data that holds a remote track, so its playlist takes the manager's path. */
    public static class RemoteTracksAudio extends Audio462614 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapped Resources is built once and cached, so every later call returns the same
            // object.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] array = super.getStringArray(id);
                        if (id == R.array.Audio462614_track_types) {
                            // The last track's type becomes "remote", which per the class comment
                            // sends this screen's playlist through the manager.
                            array[array.length - 1] = "remote";
                        }
                        return array;
                    }
                };
            }
            return resources;
        }
    }

    // Runs the playlist manager's intents the screen started, and what they start in turn
    private void runManager(AppHost host) {
        host.idle();
        // Intents are taken in the order the host recorded them; a run can start further intents,
        // so the loop goes on until none is left.
        while (!host.otherIntents.isEmpty()) {
            Intent intent = host.otherIntents.remove(0);
            // Only intents aimed at the playlist manager are run; other recorded intents are
            // dropped.
            if (intent.getComponent().getClassName().equals(Audio462614_PlaylistManager.class.getName())) {
                run(null, intent);
            }
            // Idling after each intent lets the screen react to its broadcasts before the next one
            // is taken.
            host.idle();
        }
    }

    @Test
    public void expandablePlaylistLoadsOrExpandsOnStartAndRestart() {
        // The host records the intents the screen starts, which runManager then plays through.
        AppHost host = new AppHost();
        ActivityController<RemoteTracksAudio> controller =
                Robolectric.buildActivity(RemoteTracksAudio.class).setup().visible();
        // Nothing saved yet: LOAD finds no file, so the screen has the playlist expanded and saved
        runManager(host);
        List<String> actions = new ArrayList<>();
        for (Intent b : broadcasts) {
            // The prefix is stripped so the comparison reads as broadcast names only.
            actions.add(b.getAction().substring(P.length()));
        }
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED",
                "broadcast.PLAYLIST_SAVED"), actions);
        android.widget.ListView list = (android.widget.ListView) controller.get().findViewById(R.id.recycler);
        // Four rows are expected from the expanded resource arrays.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(app.getFileStreamPath(FILE).exists());

        // On stop the playlist is saved; on restart the saved one is loaded and becomes the screen's
        broadcasts.clear();
        controller.pause().stop();
        runManager(host);
        assertEquals(P + "broadcast.PLAYLIST_SAVED", last().getAction());
        controller.restart();
        runManager(host);
        // After the restart the second broadcast recorded is expected to be the load.
        assertEquals(P + "broadcast.PLAYLIST_LOADED", broadcasts.get(1).getAction());
        // The screen's private playlist field, read by reflection, must be the same playlist as
        // the manager's current one.
        assertTrue(Audio462614_PlaylistManager.getCurrentPlaylist().isSamePlaylist(
                (Playlist) ReflectionHelpers.getField(controller.get(), "playlist")));
    }

    @Test
    public void storageTellsAMissingFileFromABadOne() throws Exception {
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        try {
            storage.load(app, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // A missing file fails with FileNotFoundException and leaves the storage in the FAILED
            // state.
            assertEquals(Playlist.PlaylistStorage.LoadState.FAILED, storage.state);
        }
        try (FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\":[]}".getBytes("UTF-8"));
        }
        try {
            new Playlist.PlaylistStorage().load(app, "old.json");
            throw new AssertionError("loaded a file without timestamp");
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException expected) {
            assertNotNull(expected.getMessage());
        }
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        // With the index at 2, the last of three tracks, and repeat off, TRACK_ENDED returns false
        // and keeps 2, while MANUAL wraps to 0. In ONE_TRACK mode, TRACK_ENDED stays on 0 and
        // MANUAL moves to 1. In ALL_TRACKS mode, TRACK_ENDED from 2 goes round to 0, and previous
        // from 0 returns 2.
        Playlist p = shippedPlaylist();
        p.setCurrentIndex(2);
        // Off: the end of the last track stops, a manual next wraps
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // One track: the same track again, but next still moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        // All tracks: round from the last to the first
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        // Previous wraps from the first to the last
        assertEquals(2, p.previous());
    }

    @Test
    public void shuffleModeFollowsTheShuffledOrder() {
        Playlist p = shippedPlaylist();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With the order [2, 0, 1], track 2 sits at position 0. Two MANUAL steps reach track 0 and
        // then track 1, which is the last position, so TRACK_ENDED with repeat off returns false,
        // and previous steps back to track 0.
        p.shuffledTracks = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.previous());
        // Whatever order shuffle picks, it must hold each index 0 to 2 exactly once, which is what
        // sorting it checks.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffledTracks);
        java.util.Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }
}
