/*
 * Reports the press and release of a RecyclerView item to a listener, with the adapter position of
 * the child under the finger. It never takes over the gesture, so the items still get their own
 * touches.
 */
package com.torrilia.www.mcast;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener
{
    public interface OnItemClickListener
    {
        void onItemStart(View view, int position);
        void onItemEnd(View view, int position);
    }

    private OnItemClickListener mListener;

    public RecyclerItemTouchListener(OnItemClickListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {}

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {}

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e)
    {
        int childPosition = 0;
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // A touch over an empty area, or one with no listener, reports nothing.
        if(childView != null && mListener != null)
        {
            switch (e.getActionMasked())
            {
                default: break;
                case MotionEvent.ACTION_DOWN:
                    // The position can be RecyclerView.NO_POSITION, which is -1, while the
                    // adapter's changes are still being laid out.
                    childPosition = view.getChildAdapterPosition(childView);
                    mListener.onItemStart(childView, childPosition);
                    break;
                // The release goes to whichever child is under the finger, which may differ from
                // the one pressed; a cancelled gesture is not reported.
                case MotionEvent.ACTION_UP:
                    childPosition = view.getChildAdapterPosition(childView);
                    mListener.onItemEnd(childView, childPosition);
                    break;
            }
        }

        // Returning false lets the RecyclerView and its items handle the touch as usual.
        return false;
    }
}
