package com.dm.alanwalkermp3fulloffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours and resources of the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points to (e.g. a style), 0 when the theme doesn't set
     * it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        // A style can't be resolved to a value and stays a reference to itself.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The background colour a style or theme overlay sets, the surface its controls are drawn on;
     * black when it sets none.
     */
    public static int getStyleColor(Context context, int styleResId) {
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, Color.BLACK);
        } catch (UnsupportedOperationException | Resources.NotFoundException e) {
            // An attribute the theme can't resolve.
            return Color.BLACK;
        } finally {
            a.recycle();
        }
    }

    /**
     * Black or white, whichever contrasts more with color (WCAG contrast of the luminances).
     */
    public static int contrastingColor(int color) {
        double luminance = ColorUtils.calculateLuminance(color | 0xFF000000);
        double contrastWithWhite = 1.05 / (luminance + 0.05);
        double contrastWithBlack = (luminance + 0.05) / 0.05;
        return contrastWithBlack > contrastWithWhite ? Color.BLACK : Color.WHITE;
    }

    /**
     * color blended half-way towards against; the alpha of color is kept.
     */
    public static int mutedColor(int color, int against) {
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(against)) / 2,
                (Color.green(color) + Color.green(against)) / 2,
                (Color.blue(color) + Color.blue(against)) / 2);
    }

    /**
     * The colour a theme attribute gives, set directly or as a colour resource (of a colour state
     * list, its default colour); 0 (transparent) when the theme doesn't set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return Color.TRANSPARENT;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            try {
                return ContextCompat.getColor(context, value.resourceId);
            } catch (Resources.NotFoundException e) {
                return Color.TRANSPARENT;
            }
        }
        return Color.TRANSPARENT;
    }
}
