/*
 * Builds, without starting, an animator that fades a view's background colour.
 */
package com.torrilia.mygui;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * View animation helpers.
 */
public class ViewUtil {

    public static Animator createBackgroundColorTransition(View view, int iFromColor, int iToColor) {
        // ArgbEvaluator blends each colour channel, and the property name drives
        // setBackgroundColor.
        return ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), iFromColor, iToColor);
    }
}
