/*
 * Implements NestedScrollingChild by delegating each method to a NestedScrollingChildHelper and
 * drives it from onTouchEvent. A down event starts a vertical nested scroll; each move offers its
 * delta to the parent first, lets the WebView scroll, then reports the scrolled and unscrolled
 * parts; up or cancel stops it. Every scroll change posts the position and the largest possible
 * scroll as a NestedEvent.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.torrilia.mygui.pager.Pager;

import org.greenrobot.eventbus.EventBus;

/**
 * The pages' WebView. Its vertical drags are handed to the nested scrolling parent (the app bar
 * of the coordinator layout) while nesting is enabled here and on the pager, and its scroll
 * position is posted as a NestedEvent.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    private final NestedScrollingChildHelper mChildHelper;
    /**
     * Arrays reused on every move and filled by the helper: the parent's consumed distance and the
     * view's shift in the window.
     */
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    /**
     * Touch y of the previous down or move, so each move yields the distance since the last one.
     */
    private int miLastY;

    public NestedScrollWebView(Context context) {
        super(context);
        mChildHelper = new NestedScrollingChildHelper(this);
        // Nesting starts enabled; enableNested turns it on or off later.
        setNestedScrollingEnabled(true);
    }

    public void enableNested(boolean bEnable) {
        setNestedScrollingEnabled(bEnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pager.getSingleton() is dereferenced whenever nesting is enabled here, so it must exist
        // by then; with either switch off the WebView handles touches alone.
        if (!isNestedScrollingEnabled() || !Pager.getSingleton().isNestedEnable()) {
            return super.onTouchEvent(event);
        }
        int iY = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                miLastY = iY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: last y 500 and now 470 give 30.
                int iDeltaY = miLastY - iY;
                miLastY = iY;
                // If the parent (the app bar) took 20 of those 30, 10 remain for the WebView.
                if (dispatchNestedPreScroll(0, iDeltaY, mScrollConsumed, mScrollOffset)) {
                    iDeltaY -= mScrollConsumed[1];
                }
                int iOldScrollY = getScrollY();
                // The WebView scrolls by its own tracking, so what it actually scrolled is
                // measured from getScrollY before and after.
                boolean bResult = super.onTouchEvent(event);
                int iScrolled = getScrollY() - iOldScrollY;
                // Example: 10 remaining and 10 scrolled leave 0 unconsumed; at the page end 0 is
                // scrolled and the 10 go back to the parent.
                dispatchNestedScroll(0, iScrolled, 0, iDeltaY - iScrolled, mScrollOffset);
                // Returning here keeps the move from reaching super.onTouchEvent a second time.
                return bResult;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        // Down, up, cancel and any other action still reach the WebView after the nested
        // bookkeeping.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Content height is in CSS pixels, so it is scaled by density: 2000 × 2.0 − 1600 view
        // height gives 2400.
        int iMaxScrollY = (int) (getContentHeight() * getResources().getDisplayMetrics().density) - getHeight();
        // Clamped to 0 when the page is shorter than the view; sent on every scroll change, touch
        // driven or not.
        EventBus.getDefault().post(new NestedEvent(t, Math.max(0, iMaxScrollY)));
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
