/*
 * Keeps the panel's position as one slide offset and turns it into a top coordinate on every
 * layout. Measuring picks the first two children as main view and panel and derives the slide
 * range from the panel's height. Touches go through ViewDragHelper: each drag moves the offset and
 * notifies listeners, and a release settles the panel through computeScroll frames. When the
 * helper goes idle, the final top decides the new state. setPanelState animates only after the
 * first layout, and the state is set when the slide ends.
 */
package com.torrilia.mygui.ui.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layout of two children: the main view on top and a panel that slides up over it from the
 * bottom. Collapsed, the panel shows its top mPanelHeight pixels; expanded, it covers the layout.
 * Slide offset 0 is collapsed and 1 expanded. The panel is dragged through ViewDragHelper.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	/**
	 * DRAGGING is set only by onPanelDragged, and setPanelState refuses it.
	 */
	public enum PanelState { EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING }

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
	}

	/**
	 * A copy-on-write list lets a listener be added during a notification loop without a
	 * ConcurrentModificationException.
	 */
	private final List<PanelSlideListener> mPanelSlideListeners = new CopyOnWriteArrayList<>();
	private final ScrollableViewHelper mScrollableViewHelper = new ScrollableViewHelper();
	private final ViewDragHelper mDragHelper;

	private View mMainView = null;
	/**
	 * Reassigned on every onMeasure, so it stays null until the first measure and smoothSlideTo
	 * and touch handling do nothing before then.
	 */
	private View mSlideableView = null;
	private View mAntiDragView = null;

	private PanelState mSlideState = PanelState.COLLAPSED;
	private int miPanelHeight = 0;
	/**
	 * Panel measured height minus the collapsed height, never negative; the pixel distance between
	 * offsets 0 and 1.
	 */
	private int miSlideRange = 0;
	/**
	 * The offset that onLayout places the panel at, so a relayout keeps the panel where it was
	 * dragged or set.
	 */
	private float mfSlideOffset = 0.0f;
	private float mfInitialMotionY = 0.0f;
	/**
	 * Decided at ACTION_DOWN and kept for the whole gesture.
	 */
	private boolean mbUnableToDrag = false;
	/**
	 * True from attach until the end of the first onLayout; while it is true, state changes jump
	 * instead of animating.
	 */
	private boolean mbFirstLayout = true;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A sensitivity of 0.5 doubles ViewDragHelper's touch slop, so a drag must move twice the
		// usual distance before it starts.
		mDragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
	}

	public void addPanelSlideListener(PanelSlideListener listener) {
		mPanelSlideListeners.add(listener);
	}

	/**
	 * Touches that start inside this view never drag the panel, so it can scroll on its own.
	 */
	public void setAntiDragView(View view) {
		mAntiDragView = view;
	}

	public int getPanelHeight() {
		return miPanelHeight;
	}

	public void setPanelHeight(int iHeight) {
		if (miPanelHeight == iHeight) return;
		miPanelHeight = iHeight;
		requestLayout();
	}

	public int getSlideRange() {
		return miSlideRange;
	}

	public PanelState getPanelState() {
		return mSlideState;
	}

	/**
	 * Slides the panel to the state's position; the state is set once it gets there. Before the
	 * first layout, or when the panel is already there, the state is set at once.
	 */
	public void setPanelState(PanelState state) {
		if (state == null || state == PanelState.DRAGGING || state == mSlideState) return;
		// HIDDEN maps to the offset of a top at the bottom edge, which is negative. Example:
		// height 1000, no padding, panel height 100, range 700: (900 - 1000) / 700 ≈ -0.14.
		float fOffset = state == PanelState.EXPANDED ? 1.0f
				: state == PanelState.HIDDEN ? computeSlideOffset(getHeight() - getPaddingBottom()) : 0.0f;
		// smoothSlideTo also returns false when the panel already sits at the target, so that case
		// is set at once too. When it animates, onViewDragStateChanged sets the state once the
		// helper goes idle.
		if (mbFirstLayout || !smoothSlideTo(fOffset, 0)) {
			mfSlideOffset = fOffset;
			setPanelStateInternal(state);
			requestLayout();
		}
	}

	public boolean smoothSlideTo(float slideOffset, int velocity) {
		if (!isEnabled() || mSlideableView == null || mbFirstLayout) return false;

		int iPanelTop = computePanelTopPosition(slideOffset);
		// The helper returns false when no movement is needed. Otherwise computeScroll runs the
		// first frame here instead of waiting for a draw.
		if (mDragHelper.smoothSlideViewTo(mSlideableView, mSlideableView.getLeft(), iPanelTop)) {
			computeScroll();
			return true;
		}
		return false;
	}

	/**
	 * Moves a settling panel on one frame and asks for the next frame, once.
	 */
	@Override
	public void computeScroll() {
		// Passing true defers the helper's switch to idle. Removing the runnable before posting it
		// keeps at most one frame callback pending.
		if (mDragHelper.continueSettling(true)) {
			removeCallbacks(mSettleRunnable);
			ViewCompat.postOnAnimation(this, mSettleRunnable);
		}
	}

	private final Runnable mSettleRunnable = new Runnable() {
		@Override
		public void run() {
			computeScroll();
		}
	};

	private void setPanelStateInternal(PanelState state) {
		// A repeated state sends no callbacks.
		if (mSlideState == state) return;
		PanelState oldState = mSlideState;
		mSlideState = state;
		for (PanelSlideListener listener : mPanelSlideListeners) {
			listener.onPanelStateChanged(mSlideableView, oldState, state);
		}
	}

	private int computePanelTopPosition(float slideOffset) {
		// Example: measured height 1000, no padding, panel height 100, range 700: offset 0 gives
		// top 900, 1 gives 200, and 0.5 gives 550.
		return getMeasuredHeight() - getPaddingBottom() - miPanelHeight - (int) (slideOffset * miSlideRange);
	}

	private float computeSlideOffset(int iTopPosition) {
		// A zero range would divide by zero, so every top maps to 0.
		if (miSlideRange == 0) return 0.0f;
		// Inverse of computePanelTopPosition. With the numbers above, top 550 gives (900 - 550) /
		// 700 = 0.5.
		return (float) (computePanelTopPosition(0) - iTopPosition) / miSlideRange;
	}

	private void onPanelDragged(int iNewTop) {
		// The first movement switches to DRAGGING before any slide callback, so listeners see the
		// state change first.
		if (mSlideState != PanelState.DRAGGING) setPanelStateInternal(PanelState.DRAGGING);
		mfSlideOffset = computeSlideOffset(iNewTop);
		for (PanelSlideListener listener : mPanelSlideListeners) {
			listener.onPanelSlide(mSlideableView, mfSlideOffset);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// After reattaching, a setPanelState made before the next layout jumps instead of
		// animating.
		mbFirstLayout = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int iWidth = MeasureSpec.getSize(widthMeasureSpec);
		int iHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Takes the spec sizes whatever their mode, so it relies on a parent that gives exact
		// bounds.
		setMeasuredDimension(iWidth, iHeight);

		int iLayoutWidth = iWidth - getPaddingLeft() - getPaddingRight();
		int iLayoutHeight = iHeight - getPaddingTop() - getPaddingBottom();
		// Any further children are measured at full height and laid out at the top padding.
		mMainView = getChildCount() > 0 ? getChildAt(0) : null;
		mSlideableView = getChildCount() > 1 ? getChildAt(1) : null;

		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			// The main view gets what the collapsed panel leaves; the panel is as tall as asked.
			int iChildHeight = child == mMainView ? iLayoutHeight - miPanelHeight : iLayoutHeight;
			int iAskedHeight = child.getLayoutParams().height;
			// MATCH_PARENT and WRAP_CONTENT are negative, so they leave the panel at the full
			// layout height.
			if (child == mSlideableView && iAskedHeight >= 0) iChildHeight = iAskedHeight;
			child.measure(MeasureSpec.makeMeasureSpec(iLayoutWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(iChildHeight, 0), MeasureSpec.EXACTLY));
			// Example: panel measured 800, panel height 100, range 700.
			if (child == mSlideableView) miSlideRange = Math.max(child.getMeasuredHeight() - miPanelHeight, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			// The panel top comes from the stored offset. Every other child sits at the top
			// padding.
			int iTop = child == mSlideableView ? computePanelTopPosition(mfSlideOffset) : getPaddingTop();
			child.layout(getPaddingLeft(), iTop, getPaddingLeft() + child.getMeasuredWidth(), iTop + child.getMeasuredHeight());
		}
		mbFirstLayout = false;
	}

	private boolean isViewUnder(View view, int x, int y) {
		if (view == null || !view.isShown()) return false;
		int[] viewLocation = new int[2];
		view.getLocationOnScreen(viewLocation);
		int[] parentLocation = new int[2];
		getLocationOnScreen(parentLocation);
		int iScreenX = parentLocation[0] + x;
		int iScreenY = parentLocation[1] + y;
		// x and y are relative to this layout, so both sides are compared in screen coordinates.
		return iScreenX >= viewLocation[0] && iScreenX < viewLocation[0] + view.getWidth()
				&& iScreenY >= viewLocation[1] && iScreenY < viewLocation[1] + view.getHeight();
	}

	/**
	 * The first list or scroll view inside the panel, which scrolls instead of dragging the
	 * expanded panel until it is back at its top.
	 */
	private View findScrollableView(View view) {
		// Depth first in child order, so the first match wins even when a later one is larger.
		if (view instanceof ScrollView || view instanceof ListView || view instanceof RecyclerView) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
				View found = findScrollableView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mSlideableView == null) {
			// Aborts any drag in progress, so no captured view is left behind.
			mDragHelper.abort();
			return super.onInterceptTouchEvent(ev);
		}
		int x = (int) ev.getX(), y = (int) ev.getY();

		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mfInitialMotionY = y;
			// A touch outside the panel, or on the anti-drag view, leaves the panel still for the
			// rest of that gesture.
			mbUnableToDrag = isViewUnder(mAntiDragView, x, y) || !isViewUnder(mSlideableView, x, y);
		}
		// Returning false passes the gesture to the children.
		if (mbUnableToDrag) return false;

		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mSlideState == PanelState.EXPANDED) {
			View scrollable = findScrollableView(mSlideableView);
			// In an expanded panel, a move over the scrollable view goes to that view when the
			// finger has gone up since the touch began, or when the view is not at its top. A
			// downward move on content at its top drags the panel.
			if (isViewUnder(scrollable, x, y) && (y < mfInitialMotionY
					|| mScrollableViewHelper.getScrollableViewScrollPosition(scrollable, true) > 0)) {
				return false;
			}
		}
		// Otherwise the helper intercepts once the move passes the touch slop.
		return mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mbUnableToDrag) return super.onTouchEvent(ev);
		mDragHelper.processTouchEvent(ev);
		// Returns true to keep receiving the rest of the gesture.
		return true;
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return child == mSlideableView && !mbUnableToDrag;
		}

		@Override
		public void onViewDragStateChanged(int state) {
			if (state != ViewDragHelper.STATE_IDLE || mSlideableView == null) return;
			// The final top sets the state. Example: offset 0.5 is ANCHORED, and an exact 0 is
			// COLLAPSED.
			mfSlideOffset = computeSlideOffset(mSlideableView.getTop());
			if (mfSlideOffset >= 1.0f) {
				setPanelStateInternal(PanelState.EXPANDED);
			} else if (mfSlideOffset == 0.0f) {
				setPanelStateInternal(PanelState.COLLAPSED);
			} else if (mfSlideOffset < 0.0f) {
				setPanelStateInternal(PanelState.HIDDEN);
			} else {
				setPanelStateInternal(PanelState.ANCHORED);
			}
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			onPanelDragged(top);
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// A fling goes its way; otherwise the panel settles on the nearer end.
			boolean bExpand = yvel < 0 || (yvel == 0 && mfSlideOffset >= 0.5f);
			// A negative yvel is an upward fling and expands the panel; a release at exactly 0.5
			// without velocity also expands.
			mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), computePanelTopPosition(bExpand ? 1.0f : 0.0f));
			computeScroll();
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// A nonzero range is what lets the helper treat the panel as vertically draggable.
			return miSlideRange;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// Keeps a drag between the expanded and collapsed tops, 200..900 in the example above,
			// so a drag never hides the panel.
			return Math.min(Math.max(top, computePanelTopPosition(1.0f)), computePanelTopPosition(0.0f));
		}
	}
}
