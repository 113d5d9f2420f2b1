package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from the activity's theme and works out colors that read well on them.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    /**
     * Returns the resource a theme attribute points at, for example the style in toolbar_theme.
     * @param context the themed context
     * @param attr the attribute
     * @return the resource id, or 0 if the theme does not set the attribute to a resource
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not resolved, so a "@style/..." value stays a reference.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        // Without resolving references, a "@style/..." value is a reference whose data is the id
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    /**
     * Returns the background color of a toolbar style.
     * @param context the context
     * @param style the style resource (see {@link #resolveThemeAttr(Context, int)})
     * @return the color, or 0 if the style has no background color
     */
    public static int resolveThemeValue(Context context, int style) {
        TypedArray a = context.obtainStyledAttributes(style, new int[]{android.R.attr.background});
        // 0, transparent, is returned when the style sets no background.
        int color = a.getColor(0, 0);
        // The TypedArray is recycled once and not used after.
        a.recycle();
        return color;
    }

    /**
     * Returns a color that reads well on the given background: white on dark colors, black on
     * light ones (YIQ brightness).
     * @param color the background color
     * @return Color.WHITE or Color.BLACK
     */
    public static int getContrastColor(int color) {
        // The weights sum to 1000, so yiq runs from 0 to 255. For #1565C0: (21*299 + 101*587 +
        // 192*114) / 1000 = 87, giving WHITE.
        int yiq = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return yiq >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Returns the halfway mix of two colors, used for inactive icons: the foreground faded into
     * the background. For example #1565C0 and white give #8AB2DF.
     * @param background the background color
     * @param foreground the foreground color
     * @return the opaque mix
     */
    public static int getBlendedColor(int background, int foreground) {
        // Integer division rounds down, for example (192 + 255) / 2 = 223; alpha is dropped, so
        // the result is opaque.
        return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }

    /**
     * Returns the color of a color attribute of the theme.
     * @param context the themed context
     * @param attr the attribute, for example R.attr.colorPrimary
     * @return the color, or 0 if the theme does not set it
     */
    public static int getColorAttr(Context context, int attr) {
        // This overload reads the attribute from the context's theme.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
