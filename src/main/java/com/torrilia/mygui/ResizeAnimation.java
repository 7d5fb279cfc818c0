package com.torrilia.mygui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Animates a view's width and height by rewriting its layout params on each frame instead of
 * applying a transform.
 */
public class ResizeAnimation extends Animation {
    private float mToHeight;
    private float mFromHeight;

    private float mToWidth;
    private float mFromWidth;

    private View mView;

    /**
     * iDuration is in milliseconds.
     */
    public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight, int iDuration) {
        mToHeight = toHeight;
        mToWidth = toWidth;
        mFromHeight = fromHeight;
        mFromWidth = fromWidth;
        mView = v;
        setDuration(iDuration);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float height =
                (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
        float width = mFromWidth + (mToWidth - mFromWidth) * interpolatedTime;
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mView.getLayoutParams();
        p.height = (int) height;
        p.width = (int) width;
        mView.requestLayout();
    }

}
