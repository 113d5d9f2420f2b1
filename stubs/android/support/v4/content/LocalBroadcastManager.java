/*
 * Stand-in for the support library's LocalBroadcastManager (android.support.v4.content), which no
 * registry here serves. A real one: receivers are registered with an IntentFilter, and a broadcast
 * is delivered, on the main thread, to every receiver whose filter matches it, inside this process.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LocalBroadcastManager.class) {
            if (instance == null) {
                instance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).receiver == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Queues the intent for every receiver whose filter matches it.
     * @return {@code true} if at least one receiver matched
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> receivers = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                int match = registration.filter.match(intent.getAction(),
                        intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(),
                        "LocalBroadcastManager");
                if (match >= 0) {
                    receivers.add(registration.receiver);
                }
            }
        }
        for (final BroadcastReceiver receiver : receivers) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A receiver unregistered after the send no longer gets the broadcast
                    if (isRegistered(receiver)) {
                        receiver.onReceive(appContext, intent);
                    }
                }
            });
        }
        return !receivers.isEmpty();
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (Registration registration : registrations) {
                // This matches the receiver, not its registration, so one unregistered and
                // registered again before delivery still gets it; the library drops it.
                if (registration.receiver == receiver) {
                    return true;
                }
            }
            return false;
        }
    }
}
