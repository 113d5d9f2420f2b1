package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so two of them never replace each other.
 */
public final class RequestCodes {
    // Starts above the fixed request codes the activity uses (1 to 3 and 50)
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * @return a request code not returned before in this process
     */
    public static int next() {
        // Atomic, so calls from several threads never get the same code. The first code is 1001.
        return lastCode.incrementAndGet();
    }
}
