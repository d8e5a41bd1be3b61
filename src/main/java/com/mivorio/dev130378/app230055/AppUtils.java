package com.mivorio.dev130378.app230055;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;

/**
 * What the screens ask about the app itself: its accent colour, its name (the share text's fallback
 * "Listening to <app name>"), and a plain message dialog.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The accent colour (colorAccent) of the context's theme, white if the theme has none.
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorAccent, Color.WHITE);
    }

    /**
     * The app's name as the launcher shows it. The screens pass the accent colour they read in
     * onCreate; the name is the same in every colour.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Shows a dialog with the title, the message and an OK button that closes it.
     */
    public static void showMessageDialog(Context context, int titleResId, int messageResId) {
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
