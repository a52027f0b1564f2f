package com.mivorio.dev657132.app837305;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the screen's theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute refers to, or 0. */
    static int resolveThemeAttr(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the end; a literal value such as a
        // plain colour leaves resourceId at 0, as does an unresolved attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with the given style on top of the screen's theme. */
    static Context getThemeStyle(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The style's primary text colour, or 0 (fully transparent) when it has none.
     */
    static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The style's secondary text colour, or the given colour when it has none. */
    static int getSecondaryColor(Context themed, int fallbackColor) {
        return getColor(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallbackColor) {
        // The array holds the one attribute, so it sits at index 0 below.
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            // Recycled in finally so the TypedArray goes back even when getColor throws.
            a.recycle();
        }
    }
}
