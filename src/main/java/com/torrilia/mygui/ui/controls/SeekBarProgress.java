/*
 * SeekBar that records whether a touch gesture is in progress. onTouchEvent sets mbSeeking on a
 * press or drag and clears it on release, on cancel or when the bar is disabled, always passing
 * the event on, and isSeeking reports that flag.
 */
package com.torrilia.mygui.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class SeekBarProgress extends SeekBar {
    public SeekBarProgress(Context context)
    {
        super(context, null);
    }

    public SeekBarProgress(Context context, AttributeSet attrs)
    {
        super(context, attrs, 0);
        create();
    }

    public SeekBarProgress(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        create();
    }

    public void create()
    {
    }

    /**
     * Actions other than the four handled ones, such as extra-pointer events, leave this flag
     * unchanged.
     */
    boolean mbSeeking = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar cannot be dragged, so the flag is reset before normal handling.
        if (!isEnabled()) {
            mbSeeking = false;
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mbSeeking = true;
                break;
            case MotionEvent.ACTION_MOVE:
                mbSeeking = true;
                break;
            case MotionEvent.ACTION_UP:
                mbSeeking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mbSeeking = false;
                break;
        }

        return super.onTouchEvent(event);
    }

    public boolean isSeeking() {
        return mbSeeking;
    }
}
