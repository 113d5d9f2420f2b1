package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and reports by local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast echoes
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of the request.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.";
    private static final String EXTRA = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // PROGRESS is sent for the first bytes, then at most this often
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * URIs whose download is to stop. CANCEL adds its URI on the main thread, so the running
     * download sees it; the download (or a queued one, when it is reached) takes it out again. A
     * CANCEL reaching the worker takes out what is left: every download queued before it has run.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is seen here, on the main thread: in onHandleIntent it would wait behind the
        // download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A CANCEL without a URI is ignored here and in onHandleIntent.
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        // CANCEL is queued as well, so it reaches onHandleIntent after every request queued before
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                // Clears a mark no download used, so a request for this URI queued after the
                // CANCEL still downloads.
                cancelled.remove(fromUri);
            }
        } else if (fromUri != null) {
            // A request without FROM_URI is dropped with no broadcast at all.
            download(intent, fromUri);
        }
    }

    private void download(Intent request, String fromUri) {
        // Cancelled while queued: the only broadcast is CANCELLED, with no DOWNLOADING before it.
        if (cancelled.remove(fromUri)) {
            broadcastManager.sendBroadcast(reply("CANCELLED", request));
            return;
        }
        broadcastManager.sendBroadcast(reply("DOWNLOADING", request));

        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Connect within 15 s, then at most 30 s per read; a timeout is an IOException and
            // ends as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; other 2xx codes are refused too. No file has been opened yet.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, getString(R.string.download_refused, "HTTP " + code));
                return;
            }
            // The media type without its parameters, e.g. "text/html" of "text/html; charset=utf-8"
            String type = connection.getContentType();
            if (type != null) {
                type = type.split(";")[0].trim();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null) {
                    for (String refused : unacceptable) {
                        // Compared case-insensitively with the type stripped of parameters, so
                        // "audio/MPEG" matches "audio/mpeg".
                        if (refused.equalsIgnoreCase(type)) {
                            sendError(request, getString(R.string.download_refused, type));
                            return;
                        }
                    }
                }
            }
            // 0 when the server does not say
            long totalBytes = Math.max(connection.getContentLength(), 0);
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            // Starts one interval in the past. elapsedRealtime is never negative, so the first
            // chunk always reports.
            long lastProgress = -PROGRESS_INTERVAL_MS;
            int n;
            while ((n = in.read(buffer)) > 0) {
                // Checked before each write, so at most the buffer already read is discarded after
                // a cancel.
                if (cancelled.remove(fromUri)) {
                    // The part written so far goes; the stream is closed below
                    file.delete();
                    broadcastManager.sendBroadcast(reply("CANCELLED", request));
                    return;
                }
                out.write(buffer, 0, n);
                progressBytes += n;
                long now = SystemClock.elapsedRealtime();
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    Intent progress = reply("PROGRESS", request);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // Closed before DOWNLOADED, so the file is complete when receivers open it. Set to
            // null so finally does not close it twice.
            out.close();
            out = null;
            broadcastManager.sendBroadcast(reply("DOWNLOADED", request));
        } catch (IOException e) {
            // A malformed URL ends up here too
            file.delete();
            sendError(request, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String message) {
        Intent i = reply("ERROR", request);
        i.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(i);
    }

    private Intent reply(String broadcast, Intent request) {
        // E.g. "DOWNLOADED" becomes PREFIX + "broadcast.DOWNLOADED".
        Intent i = new Intent(PREFIX + "broadcast." + broadcast);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        i.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        i.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        i.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            i.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        return i;
    }
}
