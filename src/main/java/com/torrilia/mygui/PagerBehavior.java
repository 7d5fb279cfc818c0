/*
 * Provides a generic CoordinatorLayout behavior that keeps every default callback; its
 * two-argument constructor lets layout XML name it.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class PagerBehavior <V extends View> extends CoordinatorLayout.Behavior<V> {
    public PagerBehavior() {
        super();
    }

    public PagerBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
