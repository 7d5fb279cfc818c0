/*
 * Provides a NestedScrollView subclass whose constructors mirror those used by code and the layout
 * inflater. Its two dispatch overrides pass every argument to the base class and return its result
 * unchanged.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class NestedTriggeredView extends NestedScrollView {
    public NestedTriggeredView(Context context) {
        super(context);
    }

    public NestedTriggeredView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedTriggeredView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The returned flag tells whether a nested scrolling parent took part in the dispatched
     * scroll.
     */
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return super.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return super.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }
}
