package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for tests of the audio screen, which Robolectric does not do by itself: one real
 * AudioService and one real AudioCacheService, bound when the activity binds them, and every
 * intent the app starts for the AudioService handed to that same instance's onStartCommand.
 * Intents for other services are kept in otherIntents.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    public final AudioCacheService cacheService;
    public final List<Intent> otherIntents = new ArrayList<>();
    public ActivityController<Audio462614> controller;
    /**
     * Counts the forwarded starts so each intent gets a new start id, as it would from the
     * framework.
     */
    private int startId;

    public AppHost() {
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to the AudioService component gets this binder, whatever its action.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // Robolectric hands a bind the binder registered for its intent (action and component)
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bind = new Intent("com.DJ.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START",
                null, app, AudioCacheService.class);
        // Only a bind with this action and component gets the cache binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                cacheService.onBind(bind));
    }

    /** Opens the audio screen (visible) with the given launch intent, or a plain one when null. */
    public Audio462614 start(Intent intent) {
        controller = Robolectric.buildActivity(Audio462614.class, intent).setup().visible();
        idle();
        return controller.get();
    }

    /** Runs what is due on the main looper and forwards the started intents until none is left. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, so each intent is forwarded once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component goes to otherIntents.
            if (intent.getComponent() != null
                    && AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else {
                otherIntents.add(intent);
            }
            // Idling after each start lets the work it posts run, and any service that work starts
            // is picked up by this loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the clock run on by ms (playback moves, posted runnables come due), then idles. */
    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }
}
