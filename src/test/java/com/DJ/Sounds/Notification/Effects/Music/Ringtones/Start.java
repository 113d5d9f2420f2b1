package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The start: opens the audio screen in its host (Robolectric), does the host's part (binds and runs
 * the services the activity starts, gives the media player the shipped tracks' lengths), prints
 * what the screen shows and writes a picture of it to target/screen.png.
 * Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void openAudioScreen() throws Exception {
        AppHost host = new AppHost();
        // The host's media player reads no audio: it is told each shipped track's length
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : host.app.getResources().getStringArray(R.array.Audio462614_track_files)) {
            try (AssetFileDescriptor afd = host.app.getAssets().openFd("audio/" + file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(oggLengthMillis("audio/" + file, host), 0));
            }
        }
        Audio462614 activity = host.start(new Intent(host.app, Audio462614.class));
        // Run the other services the screen started, and what they start in turn
        while (!host.otherIntents.isEmpty()) {
            Intent intent = host.otherIntents.remove(0);
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(cls, intent).create().get();
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            host.idle();
        }
        host.idleFor(500);

        System.out.println("Toolbar: " + activity.getActionBar().getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView)
                activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("Row " + i + ": " + item.title + " - " + item.description);
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        System.out.println("Track: " + text(activity, R.id.track_title) + "  "
                + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + "  seek " + seekBar.getProgress() + " of " + seekBar.getMax());
        System.out.println("Player: " + host.audioService.getState() + ", play button "
                + shown(activity, R.id.play) + ", pause button " + shown(activity, R.id.pause));
        System.out.println("Shuffle: " + host.app.getSharedPreferences(
                "com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", 0)
                .getString("PLAYLIST_MODE", "SEQUENTIAL") + ", repeat: " + host.app.getSharedPreferences(
                "com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", 0)
                .getString("REPEAT_MODE", "OFF"));

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }

    private static String text(Audio462614 activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String shown(Audio462614 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    // An Ogg Vorbis file's length: the last page's granule position over the sample rate
    private static int oggLengthMillis(String asset, AppHost host) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = host.app.getAssets().open(asset)) {
            in.transferTo(bytes);
        }
        byte[] data = bytes.toByteArray();
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int page = text.lastIndexOf("OggS");
        int header = text.indexOf("\u0001vorbis");
        long granule = 0;
        for (int i = 7; i >= 0; i--) {
            granule = (granule << 8) | (data[page + 6 + i] & 0xff);
        }
        long rate = 0;
        for (int i = 3; i >= 0; i--) {
            rate = (rate << 8) | (data[header + 12 + i] & 0xff);
        }
        return (int) (granule * 1000 / rate);
    }
}
