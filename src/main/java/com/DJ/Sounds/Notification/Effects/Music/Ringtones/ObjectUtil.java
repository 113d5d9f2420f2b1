package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    /**
     * Compares two objects, either of which may be {@code null}.
     * @return {@code true} if both are {@code null} or a equals b
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers two nulls; otherwise only a's equals decides.
        return a == b || (a != null && a.equals(b));
    }
}
