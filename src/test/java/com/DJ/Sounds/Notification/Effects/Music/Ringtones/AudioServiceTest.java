package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playing a track, the transport and seeking on the audio screen, each from its start, with
 * the real AudioService playing the shipped asset tracks; then the end of a track by repeat mode
 * and the error path.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.DJ.Sounds.Notification.Effects.Music.Ringtones";
    // The shipped tracks in playlist order, with the lengths the host gives them
    private static final String[] FILES = {"air_horn.ogg", "chime.ogg", "siren.ogg", "dj_drop.ogg"};
    /**
     * Lengths in ms, index-aligned with FILES. assertPlaying expects the seek bar's max and the
     * total time label to equal these, e.g. 30000 for air_horn.ogg.
     */
    private static final int[] DURATIONS = {30000, 40000, 50000, 60000};

    private AppHost host;
    private Audio462614 activity;
    // STATE_CHANGED states the service broadcast, in order
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        // Asset tracks reach the player as (descriptor, offset, length) of the resource package;
        // the offset tells the tracks apart, so the media info is keyed by it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < FILES.length; i++) {
            // A preparation delay of 0 lets prepare complete within the same idle, so one tap
            // yields both Preparing and Playing.
            ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
        }
        IntentFilter filter = new IntentFilter(P + ".broadcast.STATE_CHANGED");
        // An intent matches only if the filter holds every category it carries, so this lets
        // broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kept in arrival order. Tests compare either the whole list or its last entry.
                states.add(intent.getStringExtra(P + ".extra.STATE"));
            }
        }, filter);
        // fromNotification: no auto-play, so each test starts its own playback
        activity = host.start(new Intent(host.app, Audio462614.class).putExtra("fromNotification", true));
    }

    /**
     * Builds the same key the transform gives the player, so media info, errors and exceptions
     * registered under it reach that track.
     */
    private DataSource source(int track) throws IOException {
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/" + FILES[track]);
        long offset = afd.getStartOffset();
        afd.close();
        return DataSource.toDataSource("asset@" + offset);
    }

    // A row as the list shows it (only the first rows fit on the host's screen)
    private View row(int row) {
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        return list.getAdapter().getView(row, null, list);
    }

    private void tapRow(int row) {
        // performClick is false when no click listener ran, so a row that ignores taps fails here
        // rather than at a later assert.
        assertTrue(row(row).performClick());
        host.idle();
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        host.idle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Title, buttons and steady times show this track playing at this position
    private void assertPlaying(int track, String time) {
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(activity.getResources().getStringArray(R.array.Audio462614_track_titles)[track],
                text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(DURATIONS[track], seekBar().getMax());
        assertEquals(TimeFormatter.format(DURATIONS[track]), text(R.id.time_total));
        // Whole seconds, cut off rather than rounded: 1500 ms shows 0:01, and 2000 to 2499 ms show
        // 0:02.
        assertEquals(time, text(R.id.time_current));
        assertTrue(shown(R.id.time_current));
    }

    private void assertStopped() {
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // Only the last broadcast has to be Stopped; earlier ones are not checked.
        assertEquals("Stopped", states.get(states.size() - 1));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    // A tapped row plays, and the controls follow the service's broadcasts
    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        tapRow(2);
        // The whole list is compared, so an extra or repeated state broadcast fails the test.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertPlaying(2, "0:00");
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaylist().playerState);
        // The host's layout passes move the clock a few ms, so times are checked with margins
        host.idleFor(2500);
        assertPlaying(2, "0:02");
        // The upper bound is the 2500 ms the clock was moved.
        assertTrue(seekBar().getProgress() >= 2000 && seekBar().getProgress() < 2500);
    }

    // Pause (the time blinks) and play resume, next and prev change tracks, the Stop menu
    // item stops
    @Test
    public void transportControlsDriveTheService() {
        tapRow(0);
        host.idleFor(1500);
        click(R.id.pause);
        int paused = host.audioService.getPosition();
        assertEquals("Paused", states.get(states.size() - 1));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        host.idleFor(500);
        // Half a second after the pause the time is hidden, and after another half second it is
        // back.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.idleFor(500);
        assertTrue(shown(R.id.time_current));
        // A second spent paused leaves the position where it was.
        assertEquals(paused, host.audioService.getPosition());
        // Play resumes where it paused, not from the start
        click(R.id.play);
        // Paused at 1500 ms, so 0:01 shows a resume; a restart would show 0:00.
        assertPlaying(0, "0:01");
        click(R.id.next);
        assertPlaying(1, "0:00");
        click(R.id.prev);
        assertPlaying(0, "0:00");
        menu(R.id.stop);
        assertStopped();
        assertEquals("", text(R.id.track_title));
    }

    // While another screen's playlist plays, prev and next only move this list's index
    @Test
    public void prevAndNextMoveOnlyTheListWhenAnotherPlaylistPlays() {
        tapRow(1);
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Other/playlist_0", "Other");
        other.setTrackArrays(new String[] {FILES[3]}, new String[] {"Other"}, new String[] {""},
                new String[] {"asset"});
        host.audioService.setPlaylist(other.build());
        click(R.id.next);
        click(R.id.next);
        // The list index goes 1, 2, 3 and back to 2, so row 2 is the bold one.
        click(R.id.prev);
        // The list shows its current track in bold; the service goes on as it was
        TextView title = (TextView) row(2).findViewById(R.id.playlist_item_title);
        assertTrue((title.getTypeface().getStyle() & Typeface.BOLD) != 0);
        assertEquals(FILES[1], host.audioService.getCurrentItem().url);
        // No new states: the taps started no playback in the service.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
    }

    // A drag of the seek bar seeks the service, and the time label follows
    @Test
    public void seekBarSeeks() {
        tapRow(3);
        SeekBar bar = seekBar();
        // Calling the listener with fromUser true acts as a drag ending at 40000 ms, inside the
        // 60000 ms of track 3.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40000, true);
        host.idle();
        // A 500 ms margin for the clock the idle moves.
        assertTrue(host.audioService.getPosition() >= 40000 && host.audioService.getPosition() < 40500);
        assertEquals(40000, bar.getProgress());
        assertEquals("0:40", text(R.id.time_current));
        // Playback goes on from there; the label keeps showing the bar's progress
        host.idleFor(2000);
        // The bar may trail the service position but never pass it.
        assertTrue(bar.getProgress() > 40000 && bar.getProgress() <= host.audioService.getPosition());
        assertPlaying(3, TimeFormatter.format(bar.getProgress()));
    }

    // The end of a track moves on by the repeat mode
    @Test
    public void trackEndMovesOnByTheRepeatMode() {
        // Off: on to the next track, and a stop after the last
        menu(R.id.repeat_mode_off);
        tapRow(2);
        // With no preparation delay, idling for the track's length reaches its end.
        host.idleFor(DURATIONS[2]);
        assertPlaying(3, "0:00");
        host.idleFor(DURATIONS[3]);
        assertStopped();
        // The stop after the last track leaves the index on that track rather than wrapping to 0.
        assertEquals(3, host.audioService.getPlaylist().getCurrentIndex());
        // One track: the same track again from its start
        menu(R.id.repeat_mode_single);
        tapRow(1);
        host.idleFor(DURATIONS[1]);
        assertPlaying(1, "0:00");
        host.idleFor(1500);
        // 1500 ms into the repeat shows 0:01, so the repeat began at 0:00.
        assertPlaying(1, "0:01");
        // All tracks: from the end of the last track round to the first
        menu(R.id.repeat_mode_all);
        tapRow(3);
        host.idleFor(DURATIONS[3]);
        assertPlaying(0, "0:00");
    }

    // A player error while playing stops and shows the error in the title
    @Test
    public void playerErrorStopsAndShowsTheMessage() throws IOException {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATIONS[1], 0);
        // The error fires 1500 ms into track 1, inside the 2000 ms idled below. Its what is
        // MEDIA_ERROR_UNKNOWN and its extra is MEDIA_ERROR_IO.
        info.scheduleErrorAtOffset(1500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Registered under the same key as in setUp, so it takes the place of that entry for track
        // 1.
        ShadowMediaPlayer.addMediaInfo(source(1), info);
        tapRow(1);
        host.idleFor(2000);
        assertStopped();
        // The title becomes "Unable to play " followed by the track's title.
        assertEquals("Unable to play Chime", text(R.id.track_title));
    }

    // A track that can't be opened stops at once and shows the error in the title
    @Test
    public void trackThatCannotBeOpenedShowsTheMessage() throws IOException {
        // Setting this source on the player throws, so no track is kept and hasTrack ends false.
        ShadowMediaPlayer.addException(source(2), new IOException("unreadable"));
        tapRow(2);
        assertStopped();
        assertEquals("Unable to play Siren", text(R.id.track_title));
        assertFalse(host.audioService.hasTrack());
    }
}
