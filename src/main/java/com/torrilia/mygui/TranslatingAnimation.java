/*
 * A TranslateAnimation in absolute pixel offsets for a view, which keeps its start offset before
 * it runs and its end offset after it ends, and stores the endpoints and their ratios.
 */
package com.torrilia.mygui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TranslatingAnimation extends TranslateAnimation
{
    private float mToHeight = 0;
    private float mToWidth = 0;
    private float mFromHeight = 0;
    private float mFromWidth = 0;
    private float mRx = 0;
    private float mRy = 0;
    private View mView;

    public TranslatingAnimation( View v,float fromWidth, float fromHeight, float toWidth, float toHeight, int iDuration )
    {
        super( Animation.ABSOLUTE, fromWidth, Animation.ABSOLUTE, toWidth, Animation.ABSOLUTE, fromHeight, Animation.ABSOLUTE, toHeight );

        mToHeight = toHeight;
        mToWidth = toWidth;
        mFromHeight = fromHeight;
        mFromWidth = fromWidth;
        // Float division never throws: a zero fromWidth gives Infinity, or NaN when toWidth is
        // also zero; for example, 200 / 100 gives 2.
        mRx = toWidth / fromWidth;
        mRy = toHeight / fromHeight;
        mView = v;
        // Fill before and fill after make the view show the start offset until the animation
        // begins, and keep the end offset once it finishes.
        setFillBefore(true);
        setFillAfter(true);
        this.setDuration(iDuration);
    }
}
