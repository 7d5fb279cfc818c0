package com.kabouzeid.appthemehelper.util;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Stand-in for TintHelper of app-theme-helper (com.kabouzeid:app-theme-helper), which no
 * registry serves: returns a mutated copy of the drawable tinted with the colour.
 */
public final class TintHelper {

    private TintHelper() {
    }

    public static Drawable createTintedDrawable(Drawable drawable, int color) {
        if (drawable == null) return null;
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }
}
