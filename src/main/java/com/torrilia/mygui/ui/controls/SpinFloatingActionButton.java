/*
 * Floating action button that can spin in place: goSpin starts an endless rotation of its own
 * view.
 */
package com.torrilia.mygui.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SpinFloatingActionButton extends FloatingActionButton {
    public SpinFloatingActionButton(Context context)
    {
        super(context, null);
    }

    public SpinFloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
    }

    public SpinFloatingActionButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void goSpin()
    {
        // The pivot at half width and half height turns the button about its centre, one full 0 to
        // 360 degree turn per 1000 ms, repeated without end; calling goSpin again replaces the
        // running animation.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1000);
        startAnimation(anim);
    }
}
