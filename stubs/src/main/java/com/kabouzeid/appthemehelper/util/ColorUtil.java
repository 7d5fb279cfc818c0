package com.kabouzeid.appthemehelper.util;

import androidx.core.graphics.ColorUtils;

/**
 * Stand-in for ColorUtil of app-theme-helper (com.kabouzeid:app-theme-helper), which no
 * registry serves: tells whether a colour is light from its relative luminance.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    public static boolean isColorLight(int color) {
        return ColorUtils.calculateLuminance(color) >= 0.5;
    }
}
