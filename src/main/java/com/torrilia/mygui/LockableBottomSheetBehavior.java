/*
 * Guards every drag entry point of BottomSheetBehavior with the single mbLocked flag: callbacks
 * that return a boolean return false while locked, and void ones skip the super call. The flag is
 * read at each event, so locking in the middle of a gesture cuts off the rest of it.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom sheet behaviour whose user drags can be locked. While locked the sheet ignores touches
 * and nested scrolls; setState() keeps working.
 */
public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Changed only through setLocked and read on every touch and nested-scroll callback.
     */
    private boolean mbLocked = false;

    /**
     * This (Context, AttributeSet) constructor is what lets a layout name the behaviour in its
     * layout_behavior attribute.
     */
    public LockableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean bLocked) {
        mbLocked = bLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        // Returning false while locked keeps the coordinator from handing the gesture to the
        // sheet, so no drag begins.
        return !mbLocked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return !mbLocked && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Declining the nested scroll means the sheet is left out of that scroll's later nested
        // callbacks.
        return !mbLocked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        // Still checked here because the lock can be set after a nested scroll began; consumed
        // stays untouched, so the scrolling child keeps the whole delta.
        if (!mbLocked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        }
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int type) {
        // While locked this also skips the sheet's own handling at the end of a nested scroll.
        if (!mbLocked) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
        }
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
        if (!mbLocked) {
            super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        }
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target, float velocityX, float velocityY) {
        // False while locked leaves the fling to the scrolling child rather than the sheet.
        return !mbLocked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }
}
