package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/** Track info and share, then the SHOUTcast status line. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Static so that the static finish, which RingtoneTest also calls, stops the servers of any
     * test.
     */
    static final List<HttpServer> servers = new ArrayList<>();
    final AppHost host = new AppHost();

    @After
    public void tearDown() {
        finish(host);
    }

    /** Ends a test: the screen (and its receivers) goes, the servers stop, the playlist is dropped. */
    static void finish(AppHost host) {
        if (host.controller != null) {
            // Runs pause, stop and destroy in lifecycle order. Destroying ends the screen's
            // receivers before the next test.
            host.controller.pause().stop().destroy();
        }
        servers.forEach(server -> server.stop(0));
        servers.clear();
        // The current playlist is held statically, so it is cleared for the next test.
        Audio462614_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Starts a loopback server; returns its base URL. */
    static String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servers.add(server);
        server.createContext("/", handler);
        server.start();
        // The base URL has no trailing slash, so callers append paths such as "/beep.mp3".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        // To HttpServer a length of 0 means a chunked body and -1 no body. An empty body is
        // therefore sent chunked and ended by close.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Opens the screen with a playlist of tracks given as file, title, description, type. */
    static Audio462614 open(AppHost host, String... tracks) {
        Audio462614 a = host.start(new Intent().putExtra("fromNotification", true));
        load(host, tracks);
        return a;
    }

    /** Has the playlist manager hand the screen a playlist of the tracks. */
    static void load(AppHost host, String... tracks) {
        // Track i / 4 takes column i % 4. For 8 strings, the files are tracks[0] and tracks[4] and
        // the titles tracks[1] and tracks[5]. A count that is not a multiple of 4 throws
        // ArrayIndexOutOfBoundsException.
        String[][] arrays = new String[4][tracks.length / 4];
        for (int i = 0; i < tracks.length; i++) {
            arrays[i % 4][i / 4] = tracks[i];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", "test");
        expander.setTrackArrays(arrays[0], arrays[1], arrays[2], arrays[3]);
        Audio462614_PlaylistManager.setCurrentPlaylist(expander.build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(Audio462614_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        host.idle();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    static void pick(AppHost host, Audio462614 a, int row, String title) {
        // getChildAt sees only laid-out rows. A row beyond them gives null and then a
        // NullPointerException.
        ListView list = (ListView) a.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        host.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // The context menu shows as a dialog list whose entries are the MenuItems themselves.
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Opens track info of the row, checks title and description; returns the stream text. */
    String info(Audio462614 a, int row, String title, String description) throws InterruptedException {
        pick(host, a, row, "Track info");
        // Info loads off the main thread, so this polls up to 1000 × 10 ms until the latest dialog
        // is the info dialog rather than the progress dialog.
        for (int i = 0; i < 1000; i++) {
            host.idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d.isShowing() && d.findViewById(R.id.title_text) != null) {
                assertEquals(title, text(d, R.id.title_text));
                assertEquals(description, text(d, R.id.description_text));
                // Robolectric's showDialog prepares a dialog only when it creates it (the
                // framework does on every show), so the next showDialog(2) must create it anew
                a.removeDialog(2);
                return text(d, R.id.shoutcast_text);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    static String text(Dialog d, int id) {
        TextView view = (TextView) d.findViewById(id);
        // A hidden view reads as null, so an empty description or a missing status line checks as
        // null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // A shipped track, a remote file and a live stream, each from the context menu
    @Test
    public void trackInfoOfAssetRemoteAndLiveTracks() throws Exception {
        String asset = host.app.getAssets().list("audio")[1];
        AssetFileDescriptor fd = host.app.getAssets().openFd("audio/" + asset);
        // Maps an asset's descriptor to "asset@" plus its start offset, the key the metadata is
        // registered under.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                METADATA_KEY_TITLE, "Bell Tag");
        fd.close();
        // Only a browser-like User-Agent gets the status page; other requests get three audio
        // bytes. A request without the header fails here.
        String base = serve(exchange -> reply(exchange, 200,
                exchange.getRequestHeaders().getFirst("User-Agent").contains("Mozilla")
                        ? "<html><body>3,1,10,100,2,128,Artist - Song, Part 2</body></html>".getBytes()
                        : new byte[]{1, 2, 3}));
        ShadowMediaMetadataRetriever.addMetadata(base + "/file.mp3", METADATA_KEY_TITLE, "File Tag");
        Audio462614 a = open(host, asset, "Bell", "A shipped bell", "asset",
                base + "/file.mp3", "File", "A remote file", "remote",
                base + "/;stream", "Radio", "A live stream", "live");
        info(a, 0, "Bell\n\nBell Tag", "A shipped bell");
        info(a, 1, "File\n\nFile Tag", "A remote file");
        // From "3,1,10,100,2,128,...": listeners 3, status 1, peak 10, maximum 100, unique 2,
        // bitrate 128, then the song with its comma.
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", info(a, 2, "Radio\n\nArtist - Song, Part 2", "A live stream"));
    }

    // Cancelling the progress dialog stops the fetch, and no info dialog follows
    @Test
    public void cancelledProgressDialogShowsNoTrackInfo() throws Exception {
        String base = serve(exchange -> {
            // Holds the reply for half a second so the cancel lands while the fetch is open.
            LockSupport.parkNanos(500_000_000L);
            reply(exchange, 200, "<body>1,1,1,1,1,64,Late</body>".getBytes());
        });
        Audio462614 a = open(host, base + "/", "Radio", "", "live");
        pick(host, a, 0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackInfoTask task = a.trackInfoTask;
        assertTrue(progress.isShowing());
        progress.cancel();
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            host.idle();
        }
        assertFalse(progress.isShowing());
        assertTrue(task.isCancelled());
        // Still the progress dialog, so no info dialog followed the cancel.
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    // A status page the server refuses still gives way to the info dialog, with the item's title
    @Test
    public void refusedStatusPageShowsItemTitleOnly() throws Exception {
        String base = serve(exchange -> reply(exchange, 404, new byte[0]));
        Audio462614 a = open(host, base + "/stream", "Radio", "", "live");
        assertNull(info(a, 0, "Radio", null));
    }

    // The song title keeps its commas and spaces; tags in capitals and padded numbers are read
    @Test
    public void statusLineKeepsCommasOfTheSongTitle() {
        // Padded numbers are trimmed, and the title keeps its inner commas and spaces.
        TrackMetadata m = StreamMetadataTask.parse("<HTML><BODY> 7 ,0,9,50,4,96,A, B ,C</BODY></HTML>");
        assertEquals("7 0 9 50 4 96 A, B ,C", m.currentListeners + " " + m.streamStatus + " " + m.peakListeners
                + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getTitle());
    }

    // Pages missing a field, the body, or a number are no status line
    @Test
    public void malformedStatusLinesAreRejected() {
        // These lack the seventh field, the body, and a numeric bitrate, in turn.
        assertNull(StreamMetadataTask.parse("<body>1,1,10,100,2,128</body>"));
        assertNull(StreamMetadataTask.parse("1,1,10,100,2,128,Song"));
        assertNull(StreamMetadataTask.parse("<body>1,1,10,100,2,n/a,Song</body>"));
    }

    // A track from the context menu, then the playing track from the Share menu item
    @Test
    public void shareSendsListeningText() {
        String url = "http://127.0.0.1:9/one.mp3";
        // Media info lets the player prepare this URL; 60000 ms is its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio462614 a = open(host, "x.ogg", "Local", "", "asset",
                url, "Remote", "", "remote");
        pick(host, a, 0, "Share");
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Local", share.getStringExtra(Intent.EXTRA_TEXT));
        ((ListView) a.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.idle();
        shadowOf(a).clickMenuItem(R.id.share);
        share = shadowOf(a).getNextStartedActivity();
        // A remote track's text adds its URL; the shipped track's text did not.
        assertEquals("Listening to Remote " + url, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
