/*
 * Stand-in for the app's ad service, which is not rebuilt here: the two calls the activity makes,
 * showing no ad, so the screen runs without one.
 */
package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    // Would load a banner into the layout; shows none
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    // Would resume paused ads; there are none
    public static void resumeAds() {
    }
}
