package com.velsatia.JustinBieber10000Hours;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colors and styles from the screen's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points to, or 0.
     */
    static int getResourceIdFromAttr(Context context, int attr) {
        final TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        final int id = values.getResourceId(0, 0);
        // After recycle the array must not be read again, so the value is copied out first.
        values.recycle();
        return id;
    }

    /**
     * The context's theme with the style applied over it.
     */
    static Resources.Theme obtainStyle(Context context, int style) {
        final Resources.Theme theme = context.getResources().newTheme();
        // Copying the current theme first means the style only overrides attributes; the context's
        // own theme is left unchanged.
        theme.setTo(context.getTheme());
        // force=true lets the style replace attributes the theme already sets.
        theme.applyStyle(style, true);
        return theme;
    }

    /**
     * The theme's primary text color.
     */
    static int getForegroundColor(Resources.Theme theme) {
        final TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Fallback when the theme has no primary text color: white with alpha 0xDF, about 87% of
        // full opacity.
        final int color = values.getColor(0, 0xDFFFFFFF);
        values.recycle();
        return color;
    }

    /**
     * The color made as faint as the theme's disabled controls.
     */
    static int getSecondaryForegroundColor(Resources.Theme theme, int color) {
        final TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        final float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only the alpha byte is scaled. For example, alpha 0xDF with disabledAlpha 0.5 gives
        // round(111.5) = 112 (0x70), and the RGB bytes are kept.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /**
     * The color a theme attribute holds, or 0.
     */
    static int getColorFromAttr(Context context, int attr) {
        final TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        final int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
