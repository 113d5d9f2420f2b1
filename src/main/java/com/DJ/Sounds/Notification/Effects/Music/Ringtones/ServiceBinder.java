package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to its clients; it holds the service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // serviceRef.get() returns null once the service is collected, so callers check it.
        serviceRef = new WeakReference<>(service);
    }
}
