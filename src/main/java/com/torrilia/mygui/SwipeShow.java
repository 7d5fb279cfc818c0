package com.torrilia.mygui;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that follows a drag on a view and tells its callbacks when the drag starts, moves
 * and ends in a dismiss or a cancel. It never moves the view itself: the callbacks do.
 */
public class SwipeShow implements View.OnTouchListener {
    public static final int SWIPE_HORIZONTAL = 1;
    public static final int SWIPE_VERTICAL = 2;

    public interface DismissCallbacks {
        /** Asked once the drag passes the touch slop, with its main orientation. */
        boolean canDismiss(int orientation);

        void onStart(View view);

        /** Each move, with the distance dragged since the start. */
        void onSwipe(View view, float fX, float fY);

        /** Released after a fling or far enough; velocity in px/s, positive to the right. */
        void onDismiss(View view, float velocity);

        void onCancel(View view, float velocity);

        void onEnd(View view);
    }

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    private final int miSlop;
    private final int miMinFlingVelocity;
    private final int miMaxFlingVelocity;

    private VelocityTracker mVelocityTracker = null;
    private float mfDownX;
    private float mfDownY;
    private boolean mbSwiping = false;
    private boolean mbRefused = false;
    private long mlLastTime = -1;
    private int miLastAction = -1;

    public SwipeShow(View view, Object token, DismissCallbacks callbacks) {
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        miSlop = vc.getScaledTouchSlop();
        miMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        miMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public boolean isSwiping() {
        return mbSwiping;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The layer hands each event over from both its intercept and its touch handler: an event
        // seen twice is only counted once.
        if (event.getEventTime() == mlLastTime && event.getActionMasked() == miLastAction) {
            return mbSwiping;
        }
        mlLastTime = event.getEventTime();
        miLastAction = event.getActionMasked();

        float fX = event.getRawX() - mfDownX;
        float fY = event.getRawY() - mfDownY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                mfDownX = event.getRawX();
                mfDownY = event.getRawY();
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                if (!mbSwiping && !mbRefused && (Math.abs(fX) > miSlop || Math.abs(fY) > miSlop)) {
                    int iOrientation = Math.abs(fX) > Math.abs(fY) ? SWIPE_HORIZONTAL : SWIPE_VERTICAL;
                    if (mCallbacks.canDismiss(iOrientation)) {
                        mbSwiping = true;
                        mCallbacks.onStart(mView);
                    } else {
                        mbRefused = true;
                    }
                }
                if (mbSwiping) {
                    mCallbacks.onSwipe(mView, fX, fY);
                }
                return mbSwiping;

            case MotionEvent.ACTION_UP:
                if (mVelocityTracker == null) {
                    return false;
                }
                boolean bWasSwiping = mbSwiping;
                if (mbSwiping) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000, miMaxFlingVelocity);
                    float fVelocityX = mVelocityTracker.getXVelocity();
                    float fVelocityY = mVelocityTracker.getYVelocity();
                    boolean bFling = Math.abs(fVelocityX) >= miMinFlingVelocity
                            && Math.abs(fVelocityX) > Math.abs(fVelocityY)
                            && (fVelocityX < 0) == (fX < 0);
                    if (bFling) {
                        mCallbacks.onDismiss(mView, fVelocityX);
                    } else if (Math.abs(fX) > mView.getWidth() / 2) {
                        // Far enough without a fling: dismiss at the normal speed.
                        mCallbacks.onDismiss(mView, Math.signum(fX) * 1000f);
                    } else {
                        mCallbacks.onCancel(mView, fVelocityX);
                    }
                    mCallbacks.onEnd(mView);
                }
                reset();
                return bWasSwiping;

            case MotionEvent.ACTION_CANCEL:
                if (mbSwiping) {
                    mCallbacks.onCancel(mView, 0);
                    mCallbacks.onEnd(mView);
                }
                reset();
                return false;
        }
        return mbSwiping;
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mbSwiping = false;
        mbRefused = false;
    }
}
