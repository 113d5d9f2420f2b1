package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. It sets the content view through the subclass's
 * {@link #setContentView()} hook, sets up the framework action bar (the theme's toolbar) and hands
 * the toolbar's colors to {@link #onToolbarSwatchReady(int, int)}.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // A theme without a framework action bar gives null here, and then neither Up nor hiding
        // is applied.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is only offered when a parent screen can be reached
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // Screens that turn the toolbar off keep the bar but hide it.
                actionBar.hide();
            }
        }
        // The swatch is handed over once the subclass's onCreate has built its views. The post
        // runs before any service connection, which is only posted after onStart binds.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Both colors stay -1 unless a background color is found, matching the "none"
                // value of onToolbarSwatchReady.
                int color = -1;
                int textColor = -1;
                // The toolbar style's background, else the primary color (0 means none)
                int theme = ThemeUtil.resolveThemeAttr(AndromoActivity.this, R.attr.toolbar_theme);
                int background = theme != 0 ? ThemeUtil.resolveThemeValue(AndromoActivity.this, theme)
                        : ThemeUtil.getColorAttr(AndromoActivity.this, R.attr.colorPrimary);
                // A resolved 0 leaves both colors at -1, so the subclass gets no swatch rather
                // than a transparent one.
                if (background != 0) {
                    color = background;
                    textColor = ThemeUtil.getContrastColor(background);
                }
                onToolbarSwatchReady(color, textColor);
            }
        });
    }

    /**
     * Sets the title shown in the toolbar.
     * @param titleId the string resource of the title
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Creates the options menu once the subclass has inflated its items.
     * @param inflater the menu inflater the subclass used
     * @param menu the menu
     * @param addItems if {@code true}, the base would add its own items; it has none
     * @return {@code true}, so the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // The base adds no items whatever addItems says, so only the subclass's items are shown.
        return true;
    }

    /**
     * The framework keeps this object across a configuration change; it is what the subclass's
     * {@link #onRetainCustomNonConfigurationInstance()} returns.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses override the custom hook and the framework keeps whatever that hook
        // returns.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * @return the object to keep across a configuration change ({@code null}: none)
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Called once ads may be loaded after the screen has shown. The base loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Receives the toolbar's colors.
     * @param color the toolbar background color, or -1 for none
     * @param textColor a readable color on it, or -1 for none
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    // Sets the activity's content view
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    // Class names (relative to the package) of the top-level activities
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether an activity has a parent screen to go up to.
     */
    public static class ParentNavigationHelper {
        /**
         * A top-level activity (one named in its parent class names) has no parent in any
         * navigation style; any other activity goes up to the top level.
         * @param activity the activity
         * @param navigationStyle the app's navigation style, e.g. "material"
         * @return {@code true} if Up leads somewhere
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Only AndromoActivity subclasses list parent class names; any other activity counts
            // as having no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            // With no top-level class names at all, nothing can be reached.
            if (classNames == null || classNames.length == 0) {
                return false;
            }
            // getName is fully qualified, while the array names are relative. For package "com.x",
            // the entry "Main" matches "com.x.Main".
            String name = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            for (String className : classNames) {
                if (name.equals(prefix + className)) {
                    return false;
                }
            }
            // Not one of the top-level screens, so Up leads to the top level.
            return true;
        }
    }
}
