package com.velsatia.JustinBieber10000Hours;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, for the texts that speak of the app.
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the app's label, which the screens keep to name the app later.
     */
    static int getAccentColor(Context context) {
        // labelRes is 0 when the label is not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the app's label.
     */
    static String getLabel(Context context, int id) {
        try {
            // Ids 0 and -1 mean no string; a missing resource also falls back to the label.
            if (id != 0 && id != -1) {
                return context.getString(id);
            }
        } catch (Resources.NotFoundException e) {
            // fall back to the label
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
