/*
 * Requests run one at a time on the IntentService worker thread. onHandleIntent reads the track,
 * its asset folder and the ringtone type from the intent extras, then hands them to setRingtone.
 * setRingtone picks the folder and MediaStore flag by type, copies the bytes to a file named after
 * the URL's last segment, replaces the MediaStore row and sets the system default. Its true or
 * false result, or any exception, decides which local broadcast is sent.
 */
package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the system default of that type. Broadcasts RINGTONE_SET when done and
 * ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Keys of the extras a starting intent carries; a missing ringtone type reads as -1, which
     * setRingtone refuses.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.DJ.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false when setRingtone throws, so any exception ends in the ERROR broadcast.
        boolean done = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            done = setRingtone(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
        } catch (IOException | RuntimeException e) {
            // Any failure is reported as ERROR
            e.printStackTrace();
        }
        Intent i = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // With this category set, a local receiver's filter must also list CATEGORY_DEFAULT to
        // match the broadcast.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private boolean setRingtone(AudioItem item, String audioFolder, int ringtoneType) throws IOException {
        String directory;
        String flagColumn;
        // Each supported type selects both its public folder and its MediaStore flag column; any
        // other value, such as the -1 default, returns false before any file is written.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        // For example, a URL ending in "/a/b.mp3" gives "b.mp3"; a later track with the same last
        // segment overwrites that file.
        String fileName = Uri.parse(item.url).getLastPathSegment();
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked; if the folder still does not exist, the FileOutputStream
        // below throws and the request ends as ERROR.
        folder.mkdirs();
        File file = new File(folder, fileName);
        // Copy the track: an asset from the playlist's audio folder, anything else by its URL
        InputStream in;
        if (item.isLocalAsset()) {
            // For example, folder "sounds" and url "x.mp3" open the asset "sounds/x.mp3"; a null
            // or empty folder opens the url as the asset path.
            String path = audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.url : item.url;
            in = getAssets().open(path);
        } else {
            URLConnection connection = new URL(item.url).openConnection();
            // A connect or read stall past 15 seconds throws an IOException, reported as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        }
        // The nested finally blocks close both streams even when a read or write fails, the output
        // before the input.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // Add the file to the MediaStore, replacing an earlier entry for the same path
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The text after the last dot, lowercased: "Song.MP3" gives "mp3"; a name with no dot
        // yields the whole name, so the MIME type may be null.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(flagColumn, true);
        Uri uri = getContentResolver().insert(contentUri, values);
        // No row was created, so no default can be set and ERROR is broadcast.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        return true;
    }
}
