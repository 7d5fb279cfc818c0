package com.torrilia.mygui.ui.slidinguppanel;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollableViewHelper {
	/**
	 * ScrollView, ListView, RecyclerView 별로 스크롤 끝에서 얼마나 떨어져 있는지를 조사함.
	 * isSlidingUp 이면 최상단 기준, 아니면 최하단 기준.
	 * 
	 *  [Math] 
	 *  	View 자신의 bound - 자신을 포함한 scrolling 방향의 parent bound 를 하면 얼마나 남았는지 알 수 있음
	 *  	allLength - inViewLength 의 개념.
	 *  	
	 *  child 가 parent 보다 작으면 음수(-) 값이 나올 수 있음.
	 */
	public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
		if (scrollableView == null)
			return 0;
		
		if (scrollableView instanceof ScrollView) {
			if (isSlidingUp)
				return scrollableView.getScrollY();
			else {
				ScrollView sv = (ScrollView) scrollableView;
				// Assumes the ScrollView has a child.
				View child = sv.getChildAt(0);
				// Content left below the viewport. For example, child bottom 2000, height 800 and
				// scrollY 900 leave 300.
				return (child.getBottom() - (sv.getHeight() + sv.getScrollY()));
			}
		} else if (scrollableView instanceof ListView) {
			final ListView lv = (ListView) scrollableView;
			// With no laid-out rows, this branch falls through to 0.
			if (lv.getChildCount() > 0) {
				if (lv.getAdapter() == null)
					return 0;

				if (isSlidingUp) {
					final View firstChild = lv.getChildAt(0);
					// Assumes every row is as tall as the first visible one. For example, position
					// 5, height 100 and top -30 give 530.
					return lv.getFirstVisiblePosition() * firstChild.getHeight() - firstChild.getTop();
				} else {
					final View lastChild = lv.getChildAt(lv.getChildCount() - 1);
					// Rows after the last visible one, assumed equal in height to it, plus its
					// overhang.
					return (lv.getAdapter().getCount() - lv.getLastVisiblePosition() - 1) * lastChild.getHeight() + lastChild.getBottom() - lv.getBottom();
				}
			}
		} else if (scrollableView instanceof RecyclerView) {
			final RecyclerView rv = (RecyclerView) scrollableView;
			if (rv.getChildCount() > 0) {
				final RecyclerView.LayoutManager layout = ((RecyclerView) scrollableView).getLayoutManager();
				if (rv.getAdapter() == null)
					return 0;

				if (isSlidingUp) {
					final View firstChild = rv.getChildAt(0);
					// Decorated sizes include item decorations, matching RecyclerView's own
					// layout.
					return rv.getChildLayoutPosition(firstChild) * layout.getDecoratedMeasuredHeight(firstChild) - layout.getDecoratedTop(firstChild);
				} else {
					final View lastChild = rv.getChildAt(rv.getChildCount() - 1);
					// Rows after the last visible one, as for the ListView above.
					return (rv.getAdapter().getItemCount() - rv.getChildLayoutPosition(lastChild) - 1) * layout.getDecoratedMeasuredHeight(lastChild) + layout.getDecoratedBottom(lastChild) - rv.getBottom();
				}
			}
		}		
		return 0;
	}
}
