package com.mivorio.dev657132.app837305;

import android.content.Context;

/** The app's own colours and name. */
final class AppInfo {
    /**
     * Not used: the class only holds static helpers.
     */
    private AppInfo() {
    }

    /** The theme's accent colour. */
    static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, android.R.attr.colorAccent);
    }

    /** The station's name: the app's label (accentColor is not used for it). */
    static String getStationName(Context context, int accentColor) {
        // loadLabel falls back to the package name when the manifest gives the app no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
