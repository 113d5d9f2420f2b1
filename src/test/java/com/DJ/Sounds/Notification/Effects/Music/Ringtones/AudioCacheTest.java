package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache by intent, and the activity's binding, then the faults of the
 * cache map's eviction and of the downloader. The test does the host's part: it serves the audio
 * on 127.0.0.1 and runs the services the code starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * 40,000 bytes, so the slow response's first 8,192 bytes are only part of the song.
     */
    private static final byte[] SONG = new byte[40000];

    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final CountDownLatch firstBytesSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    // The AudioCache broadcasts heard, as "ACTION extra" (FROM_URI, FILENAME or FILE)
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extra = intent.getStringExtra(P + "extra.FROM_URI");
            if (extra == null) {
                extra = intent.getStringExtra(P + "extra.FILENAME");
            }
            if (extra == null) {
                extra = intent.getStringExtra(P + "extra.FILE");
            }
            heard.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()) + " " + extra);
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            // A repeating pattern that is not constant, so a missing or misplaced block fails the
            // byte comparison.
            SONG[i] = (byte) (i * 31);
        }
        app = RuntimeEnvironment.getApplication();
        // One process per test: the broadcast manager and the cache registry are static, and
        // services other tests left running would still hear this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "instance", null);
        // The registry is cleared so caches registered by earlier tests cannot be found here.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> send(ex, 200, "audio/mpeg", SONG));
        server.createContext("/page.mp3", ex -> send(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/gone.mp3", ex -> send(ex, 404, "text/plain", "gone".getBytes()));
        // Sends 8,192 bytes, signals firstBytesSent, then holds the rest until release opens or
        // ten seconds pass.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, SONG.length);
            OutputStream out = ex.getResponseBody();
            out.write(SONG, 0, 8192);
            out.flush();
            firstBytesSent.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(SONG, 8192, SONG.length - 8192);
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
            ex.close();
        });
        // A thread per exchange, so the held slow response does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A broadcast carrying the default category matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Opens release first, so the slow handler stops waiting and its thread ends before the
        // server stops.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is sent before the body and matches it exactly.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms, idling the main looper each time so that posted results arrive. Fails
     * after ten seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            idle();
            Thread.sleep(10);
        }
    }

    private Intent cacheIntent(String action, String fromUri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", fromUri);
    }

    private void request(String action, String fromUri) {
        service.onStartCommand(cacheIntent(action, fromUri), 0, 1);
        idle();
    }

    // The next service the code started of class cls, passing over the others; null when none
    private Intent next(Class<?> cls) {
        // Intents of other classes are consumed and lost, so call this only once they are no
        // longer needed.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    // Runs the next intent of cls the code started, as the host would, on this thread
    private void run(Class<?> cls) {
        Intent i = next(cls);
        assertNotNull("not started: " + cls.getSimpleName(), i);
        if (cls == FileDownloader.class) {
            Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
        } else if (cls == AudioCacheLoader.class) {
            Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        } else if (cls == AudioCacheSaver.class) {
            Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
        } else {
            // Any other class is run as AudioCacheUpdater.
            Robolectric.buildService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
        }
    }

    // Download with its progress notification, already in cache, save and load, delete,
    // and a download for a cache file that is no longer open
    @Test
    public void downloadSaveLoadDeleteAndUpdate() throws Exception {
        // As the activity opens a cache: c12.dat has no file yet
        service.switchCache("c12.dat", false);
        // The switch started a loader, and it runs here before any download.
        run(AudioCacheLoader.class);
        idle();
        String song = url("/song.mp3");
        request("DOWNLOAD", song);
        run(FileDownloader.class);
        // The receiver takes DOWNLOADING, PROGRESS, DOWNLOADED one by one; DOWNLOADED takes the
        // notification down, so it is looked at after each
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Notification progress = null;
        // Runs one task at a time because the last one removes the notification. Only a
        // notification with a progress maximum is kept.
        while (!main.isIdle()) {
            main.runOneTask();
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            if (n != null && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                progress = n;
            }
        }
        assertNotNull(progress);
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(service.getItemName(song), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(heard.contains("DOWNLOADED " + song));
        assertTrue(service.isCached(song));
        File file = new File(service.getItemPath(song));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The end of the last download saved the map
        run(AudioCacheSaver.class);
        idle();
        assertTrue(heard.contains("SAVED c12.dat"));

        request("DOWNLOAD", song);
        assertTrue(heard.contains("ALREADY_IN_CACHE " + song));
        // The ALREADY_IN_CACHE path started no downloader.
        assertNull(next(FileDownloader.class));
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(song).state);
        // It started no download, so it left no notification, and the next download's end saves
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(service).isForegroundStopped());
        heard.clear();
        // The query string makes another URI, so a second real download runs.
        request("DOWNLOAD", url("/song.mp3?take=3"));
        run(FileDownloader.class);
        idle();
        run(AudioCacheSaver.class);
        idle();
        assertTrue(heard.contains("SAVED c12.dat"));

        // The map goes to c12.dat and comes back from it as a new map
        request("SAVE_CACHE", null);
        run(AudioCacheSaver.class);
        idle();
        // Kept to show that LOAD_CACHE builds a new map instead of reusing this one.
        AudioCacheMap before = service.cache;
        request("LOAD_CACHE", null);
        run(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.getCache("c12.dat");
        assertNotSame(before, loaded);
        CacheItem item = loaded.getItem(song);
        assertTrue(item.marked);
        assertEquals(file.getName(), item.fileName);
        assertEquals(CacheItem.CacheItemState.READY, item.state);
        idle();
        assertTrue(heard.contains("LOADED c12.dat"));
        assertSame(loaded, service.cache);

        request("DELETE", song);
        // The delete finishes off the main thread, so it is awaited.
        await(() -> heard.contains("DELETED " + song));
        assertFalse(file.exists());
        assertFalse(service.isCached(song));

        // Started for c12.dat, finished after the service moved to c12b.dat (as the activity
        // moves it): AudioCacheUpdater marks it in c12.dat
        String other = url("/song.mp3?take=2");
        request("DOWNLOAD", other);
        // c12.dat is registered and saved before the switch, so the updater finds it both in the
        // registry and on disk.
        AudioCacheService.registerCache(service.currentFilename, service.cache);
        service.save(service.currentFilename);
        service.switchCache("c12b.dat", false);
        run(FileDownloader.class);
        run(AudioCacheSaver.class);
        idle();
        // The finished download is not added to the map of c12b.dat.
        assertFalse(service.hasItem(other));
        run(AudioCacheUpdater.class);
        idle();
        AudioCacheMap saved = AudioCacheMap.readFile(app, "c12.dat");
        assertTrue(saved.isCached(other));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, saved.getState(other));
        assertTrue(new File(saved.getItemPath(other)).exists());
        assertTrue(AudioCacheService.getCache("c12.dat").isCached(other));
        assertTrue(heard.contains("DOWNLOADED " + other));

        // LOAD_CACHE naming another file than the open one switches the service to it
        service.onStartCommand(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "c12.dat"), 0, 1);
        run(AudioCacheLoader.class);
        idle();
        assertTrue(heard.contains("LOADED c12.dat"));
        assertEquals("c12.dat", service.currentFilename);
        assertTrue(service.isCached(other));
    }

    // The activity binds the cache service, moves it to audio_cache.dat, CacheSyncTask
    // mends the items' states, and Audio462614_cache.dat is merged once
    @Test
    public void activityBindsSyncsAndMergesOnce() throws Exception {
        // Mounted storage lets the cache directory be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setItemState("http://example.invalid/merged.mp3", CacheItem.CacheItemState.DOWNLOADED);
        // The file that is merged. After the merge it is marked not found and then deleted.
        own.writeFile(app, "Audio462614_cache.dat");
        // audio_cache.dat already open: the first track downloaded but not marked, the second
        // still marked as playing
        AudioCacheMap shared = new AudioCacheMap(8, null);
        String first = "air_horn.ogg";
        shared.setItemPath(first, shared.createItemPath(first));
        shared.setItemState(first, CacheItem.CacheItemState.DOWNLOADED);
        new File(shared.getDirectory()).mkdirs();
        assertTrue(new File(shared.getItemPath(first)).createNewFile());
        shared.setItemState("chime.ogg", CacheItem.CacheItemState.PLAYING);
        AudioCacheService.registerCache("audio_cache.dat", shared);

        // Robolectric hands a bind the binder registered for its intent (action and component)
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        Intent bind = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        ActivityController<Audio462614> activity = Robolectric.buildActivity(Audio462614.class).setup();
        idle();
        assertEquals("audio_cache.dat", service.currentFilename);
        assertSame(shared, service.cache);
        // CacheSyncTask runs off the main thread. The downloaded but unmarked file gets marked,
        // and the PLAYING item becomes STOPPED.
        await(() -> shared.getItem(first).marked
                && shared.getState("chime.ogg") == CacheItem.CacheItemState.STOPPED);

        run(AudioCacheLoader.class);
        idle();
        assertTrue(service.hasItem("http://example.invalid/merged.mp3"));
        assertTrue(service.isCached(first));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio462614_cache.dat"));
        await(() -> !app.getFileStreamPath("Audio462614_cache.dat").exists());

        // A second start must not merge again, so no loader may be started.
        activity.stop().start();
        idle();
        assertNull(next(AudioCacheLoader.class));
        assertEquals("audio_cache.dat", service.currentFilename);
        activity.stop();
    }

    // Past its capacity the map evicts the least recently used item and deletes its file; an
    // item without a file goes without a word
    @Test
    public void evictionTakesTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        List<String> evicted = new ArrayList<>();
        // Capacity 2. The listener records each evicted URI and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> evicted.add(uri + " " + deleted));
        File a = cachedFile(map, "http://h/a.mp3");
        File b = cachedFile(map, "http://h/b.mp3");
        // Touching a makes b the least recently used.
        map.getItem("http://h/a.mp3");
        File c = cachedFile(map, "http://h/c.mp3");
        assertEquals(List.of("http://h/b.mp3 true"), evicted);
        assertFalse(b.exists());
        assertFalse(map.hasItem("http://h/b.mp3"));
        assertTrue(a.exists() && c.exists() && map.isCached("http://h/a.mp3"));

        // Each new item pushes the map past two items and evicts the oldest: first c, then a.
        map.setItemState("http://h/d.mp3", CacheItem.CacheItemState.QUEUED);
        map.setItemState("http://h/e.mp3", CacheItem.CacheItemState.QUEUED);
        // isCached just above used a after c
        assertEquals(List.of("http://h/b.mp3 true", "http://h/c.mp3 true", "http://h/a.mp3 true"), evicted);
        // f evicts d, which has no file, so the listener is not called.
        map.setItemState("http://h/f.mp3", CacheItem.CacheItemState.QUEUED);
        assertEquals(3, evicted.size());
        assertFalse(map.hasItem("http://h/d.mp3"));
    }

    private File cachedFile(AudioCacheMap map, String uri) throws IOException {
        String path = map.createItemPath(uri);
        // A real file is written so eviction has one to delete.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), SONG);
        map.setItemPath(uri, path);
        map.setItemFlag(uri, true);
        return new File(path);
    }

    // A page served where audio was asked for is refused: no file, the item in ERROR
    @Test
    public void downloaderRefusesAnUnacceptableMimeType() throws Exception {
        String page = url("/page.mp3");
        assertDownloadFails(page);
        assertTrue(heard.toString(), heard.contains("ERROR " + app.getString(R.string.download_refused, "text/html")));
    }

    // An HTTP error and a server that is not there both end in ERROR, leaving no file and the
    // service out of the foreground; a running download stops on CANCEL
    @Test
    public void downloaderErrorsAndCancel() throws Exception {
        assertDownloadFails(url("/gone.mp3"));
        assertTrue(heard.contains("ERROR " + app.getString(R.string.download_refused, "HTTP 404")));
        int port;
        // The socket is closed at once, so nothing listens on this port and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertDownloadFails("http://127.0.0.1:" + port + "/song.mp3");
        assertTrue(heard.get(heard.size() - 1).startsWith("ERROR java.net.ConnectException"));

        String slow = url("/slow.mp3");
        request("DOWNLOAD", slow);
        Intent download = next(FileDownloader.class);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.startCommand(0, 1);
        // Waits until the download is mid-transfer before cancelling it.
        assertTrue(firstBytesSent.await(10, TimeUnit.SECONDS));
        // CANCEL goes to the same downloader instance, as a second start command.
        downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", slow)).startCommand(0, 2);
        // Lets the held response go on, so the handler thread ends.
        release.countDown();
        await(() -> service.getItem(slow).state == CacheItem.CacheItemState.CANCELLED);
        assertFalse(new File(service.getItemPath(slow)).exists());
        assertFalse(service.isCached(slow));
        downloader.destroy();
    }

    /**
     * Every failure must leave the item in ERROR, no file on disk and the service out of the
     * foreground.
     */
    private void assertDownloadFails(String uri) {
        request("DOWNLOAD", uri);
        run(FileDownloader.class);
        idle();
        assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
