package com.torrilia.mygui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import androidx.annotation.AttrRes;

/**
 * Colours of the theme.
 */
public class ThemeStoreExtend {

    /**
     * A colour attribute resolved against the context's theme; black when the theme lacks it.
     */
    public static int getColor(Context ctx, @AttrRes int iAttr) {
        TypedArray a = ctx.getTheme().obtainStyledAttributes(new int[]{iAttr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
