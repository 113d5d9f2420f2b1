package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file of the app's files,
 * then broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground service,
 * so it goes to the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.extra.";

    // Set when the service is destroyed while a save runs: the file is then not written
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the cache services that write a cache file, on the channel
     * "audio_cache" AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // The channel id must match the one AudioCacheService creates. From Android 8 a foreground
        // notification on a channel that does not exist is rejected.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // A service started as a foreground service must call startForeground soon after starting.
        // This happens here, before any queued intent is handled.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Null when no map is registered under the name, which is reported as ERROR.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result;
        // Checked once before writing; a write that has begun always runs to its end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache == null) {
            result = "ERROR";
        } else {
            try {
                cache.writeFile(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // The action is PREFIX followed by the result, e.g. PREFIX + "SAVED".
        Intent i = new Intent(PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }
}
