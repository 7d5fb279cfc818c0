/*
 * Reports a tap on a RecyclerView row. Every intercepted event goes to the GestureDetector, which
 * answers true only for the up event that completes a single tap. Only then are the row under the
 * touch and its adapter position looked up. hitsClickable searches the row's view tree in
 * row-local coordinates, so taps on clickable children are skipped. onInterceptTouchEvent always
 * returns false, so onTouchEvent here is never invoked.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a single tap on a RecyclerView row into onItemClick(row view, adapter position).
 * Touches are never consumed; a tap on a clickable view inside the row (a delete button) is left
 * to that view alone.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mListener;
    private GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true is what makes mGestureDetector.onTouchEvent signal the tap in
                // onInterceptTouchEvent; without it no click would be reported.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View pChild = view.findChildViewUnder(e.getX(), e.getY());
        if (pChild != null && mListener != null && mGestureDetector.onTouchEvent(e)
                && !hitsClickable(pChild, e.getX() - pChild.getLeft(), e.getY() - pChild.getTop())) {
            int iPosition = view.getChildAdapterPosition(pChild);
            // NO_POSITION comes back for a row being removed or not yet bound after an adapter
            // change, and such taps are dropped.
            if (iPosition != RecyclerView.NO_POSITION)
                mListener.onItemClick(pChild, iPosition);
        }
        return false;
    }

    private boolean hitsClickable(View pView, float x, float y) {
        if (!(pView instanceof ViewGroup))
            return false;
        ViewGroup pGroup = (ViewGroup) pView;
        for (int idx = 0; idx < pGroup.getChildCount(); idx++) {
            View pSub = pGroup.getChildAt(idx);
            // A visible child that is not itself clickable is searched recursively, with the point
            // shifted again into that child's frame.
            if (pSub.getVisibility() == View.VISIBLE && x >= pSub.getLeft() && x < pSub.getRight() && y >= pSub.getTop() && y < pSub.getBottom()
                    && (pSub.isClickable() || hitsClickable(pSub, x - pSub.getLeft(), y - pSub.getTop())))
                return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean bDisallowIntercept) {
    }
}
