/*
 * Sets up an AppBarLayout behavior that accepts exactly vertical nested scrolls but leaves the
 * pre-scroll and scroll callbacks empty. Because of that, the base class's scroll handling never
 * offsets the app bar from those events. Layout is still done by the base class.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class PassthruBehavior extends AppBarLayout.Behavior {
    private static final int MINIMUM_SCROLL_OFFSET = 10;

    public PassthruBehavior() {
        super();
    }

    public PassthruBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // Returning true still subscribes the bar to the scroll callbacks; a mask with both axes
        // set returns false.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, AppBarLayout child, int layoutDirection) {
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    /**
     * consumed is left untouched, so the scrolling child keeps the full dx and dy.
     */
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dx, int dy, int[] consumed) {
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    }
}
