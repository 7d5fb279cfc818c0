/*
 * A NestedScrollView that never consumes touches in its own onTouchEvent and routes its
 * nested-scrolling child calls through a separate NestedScrollingChildHelper instead of the
 * superclass. Because startNestedScroll and hasNestedScrollingParent report true whatever the
 * helper says, a caller sees an active parent even when none accepted the scroll. The dispatch
 * methods, by contrast, return the helper's real answer.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.widget.NestedScrollView;

public class NestedPassthruView extends NestedScrollView {

    private final int[]                 mScrollOffset           = new int[2];
    private final int[]                 mScrollConsumed         = new int[2];

    private boolean                     mbRemoveClick           = false;
    private int                         miSlop                  = 0;
    private int                         mLastY                  = 0;
    private int                         mNestedOffsetY          = 0;
    private float                       mfDownX                 = 0f;
    private float                       mfDownY                 = 0f;
    private NestedScrollingChildHelper  mChildHelper            = null;

    public NestedPassthruView(Context context) {
        super(context);
        init();
    }

    public NestedPassthruView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedPassthruView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init() {
        // Slop comes from the context ApplicationSingleton supplies, not from the context passed
        // to the constructor.
        final ViewConfiguration vconf = ViewConfiguration.get(ApplicationSingleton.getContext());
        this.miSlop = vconf.getScaledTouchSlop();
        this.mChildHelper    = new NestedScrollingChildHelper(this);
        this.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false on the down event tells the framework to hand the gesture to the parent,
        // so this view does not scroll itself from touches that reach this handler.
        return false;
    }


    @Override
    public void setNestedScrollingEnabled(boolean bEnabled) {
        // The super constructor calls this before the helper exists
        if (Define.isset(this.mChildHelper))
            this.mChildHelper.setNestedScrollingEnabled(bEnabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int iAxes) {
        // The helper's result, false when nested scrolling is disabled or no parent accepts, is
        // discarded.
        this.mChildHelper.startNestedScroll(iAxes);
        return true;
    }

    @Override
    public void stopNestedScroll() {
        this.mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        this.mChildHelper.hasNestedScrollingParent();
        return true;
    }

    @Override
    public boolean dispatchNestedScroll(int iDxConsumed, int iDyConsumed, int iDxUnconsumed, int iDyUnconsumed, int[] aOffsetInWindow) {
        // The helper returns false when nested scrolling is disabled or no nested scrolling parent
        // is active.
        return this.mChildHelper.dispatchNestedScroll(iDxConsumed, iDyConsumed, iDxUnconsumed, iDyUnconsumed, aOffsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int iDx, int iDy, int[] aConsumed, int[] aOffsetInWindow) {
        return this.mChildHelper.dispatchNestedPreScroll(iDx, iDy, aConsumed, aOffsetInWindow);
    }

}
