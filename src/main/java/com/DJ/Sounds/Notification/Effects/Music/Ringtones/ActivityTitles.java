package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * Returns the title (the manifest label) of a top-level activity.
     * @param context the context
     * @param index the activity's index in R.array.activity_000_classes
     * @return the title, or "" if the index names no activity
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, negative included, gives "" instead of throwing.
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        // The array names the classes relative to the package
        ComponentName component = new ComponentName(context,
                context.getPackageName() + "." + classNames[index]);
        PackageManager packageManager = context.getPackageManager();
        try {
            // A class the manifest does not declare throws NameNotFoundException, which also gives
            // "".
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
