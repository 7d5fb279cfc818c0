/*
 * Holds the layout behavior for the content view below an AppBarLayout, building on the material
 * ScrollingViewBehavior. It accepts nested scrolls whose axes are exactly vertical. All other
 * scroll and layout handling goes to the base class. When inflated from layout XML, it also reads
 * the theme's action bar height into miBarSize.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class NestedTriggeredBehavious extends AppBarLayout.ScrollingViewBehavior {
    /**
     * Action bar height in pixels; stays 0 with the no-argument constructor or when the theme does
     * not define the attribute.
     */
    int miBarSize;
    int miMaxHeight = 0;
    int miScrollY = 0;

    private static final int MINIMUM_SCROLL_OFFSET = 10;

    public NestedTriggeredBehavious () {
        super();
    }

    public NestedTriggeredBehavious(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedValue tv = new TypedValue();

        // resolveAttribute returns false when the theme lacks actionBarSize; the true flag follows
        // references to the final value. The complex dimension is then turned into pixels, e.g.
        // 56dp at density 2.0 gives 112.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            miBarSize = TypedValue.complexToDimensionPixelSize(tv.data,
                    context.getResources().getDisplayMetrics());
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, View child,
                                       View directTargetChild, View target, int nestedScrollAxes) {

        // Equality, not a bit test: a mask holding both horizontal and vertical bits is not equal,
        // so the base class decides.
        if (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) {
            return true;
        }

        return super.onStartNestedScroll(parent, child,
                directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }
}
