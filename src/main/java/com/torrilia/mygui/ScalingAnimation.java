package com.torrilia.mygui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Scale animation anchored at the view's top-left corner.
 */
public class ScalingAnimation extends ScaleAnimation {
    private float mToHeight;
    private float mFromHeight;

    private float mToWidth;
    private float mFromWidth;

    private View mView;
    public float mRx=0;
    public float mRy=0;
    // Scales relative to the view's top-left corner
    public ScalingAnimation(View v, float fromX, float fromY, float toX, float toY, int iDuration) {
        // Reorders the arguments to ScaleAnimation's fromX, toX, fromY, toY order. Pivot 0
        // relative to self pins the top-left corner.
        super( fromX,  toX,  fromY,  toY, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        setFillBefore(false);
        // fillAfter keeps the final scale once the animation ends.
        setFillAfter(true);
        setDuration(iDuration);
    }
}
