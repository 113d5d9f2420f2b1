package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, for the cache. Its callers have no context at hand, so
 * AudioCacheService hands it the application context when it is created.
 */
public class NetworkUtil {
    private static Context appContext;

    static void setContext(Context context) {
        // Keeps the application context, so no activity or service is held by the static field.
        appContext = context.getApplicationContext();
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isOnline() {
        // setContext must have run first; before that appContext is null.
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the active network is connected and not metered (e.g. Wi-Fi), so downloads cost
     * nothing.
     */
    public static boolean isOnUnmeteredNetwork() {
        // Metered is checked only once the network is known to be connected.
        return isOnline() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
