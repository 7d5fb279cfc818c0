package com.kabouzeid.appthemehelper.util;

import android.content.Context;

/**
 * Stand-in for MaterialValueHelper of app-theme-helper (com.kabouzeid:app-theme-helper),
 * which no registry serves: the Material text colours. `dark` true asks for dark text (to
 * stand on a light background), false for light text.
 */
public final class MaterialValueHelper {

    private MaterialValueHelper() {
    }

    public static int getPrimaryTextColor(Context context, boolean dark) {
        return dark ? 0xDE000000 : 0xFFFFFFFF;
    }

    public static int getSecondaryTextColor(Context context, boolean dark) {
        return dark ? 0x8A000000 : 0xB3FFFFFF;
    }
}
