/*
 * Draws three vertical bars whose look follows the type given to setType: in the started type they
 * rise together and wrap around, in the playing type each frame gets random heights, in the pause
 * type they hold three fixed heights, and any other type draws nothing. A runnable reposts itself
 * every 150 ms and invalidates the view, so onDraw runs as a steady loop. The constructor starts
 * that loop, a window that turns VISIBLE restarts it and one that turns GONE stops it. setColor
 * and setType change the shared paint and state, then ask for a redraw.
 */
package com.torrilia.www.mcast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Random;

public class MusicVisualizer extends View
{
    /**
     * onDraw matches these values one at a time, so an or-ed combination, like any value not
     * listed, draws nothing.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_STARTED = 2;
    public static final int TYPE_PLAYING = 4;
    public static final int TYPE_PAUSE = 8;

    Random random = new Random();
    int miType = TYPE_NONE;
    Paint paint = new Paint();
    /**
     * Height in pixels of the rising bars in the started type, advanced on every draw and reset by
     * setType.
     */
    int miProgress = 0;

    public MusicVisualizer(Context context)
    {
        this(context, null);
    }

    public MusicVisualizer(Context context, AttributeSet attrs)
    {
        super(context,attrs);

        // Removing before posting keeps a single copy of the loop queued, however often it is
        // started.
        removeCallbacks(animateView);
        post(animateView);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Bars use two thirds of the height minus 19 px. For example, height 150 gives 100 - 19 =
        // 81. This must stay positive for the modulo and nextInt below, so a view lower than 30 px
        // draws no bars.
        int iHeightEffective = ((int) (getHeight() / 1.5f)) - 19;
        if (iHeightEffective <= 0)
            return;
        // Moves the bars up 3 dp per frame and wraps at the effective height. At density 2 that is
        // 6 px, so with an effective height of 81 a progress of 78 becomes 84 % 81 = 3.
        miProgress = (miProgress+ (getDimensionInPixel(3))) % iHeightEffective;



        paint.setStyle(Paint.Style.FILL);
        switch (miType)
        {
            default: break;
            case TYPE_STARTED:
                // The three bars are 7 dp wide, start at 0, 10 and 20 dp, and all stand on the
                // bottom edge of the view.
                canvas.drawRect(getDimensionInPixel(0),
                        getHeight()-miProgress,
                        getDimensionInPixel(7),
                        getHeight(), paint);

                canvas.drawRect(getDimensionInPixel(10),
                        getHeight()-miProgress,
                        getDimensionInPixel(17),
                        getHeight(), paint);

                canvas.drawRect(getDimensionInPixel(20),
                        getHeight()-miProgress,
                        getDimensionInPixel(27),
                        getHeight(), paint);
                break;
            case TYPE_PLAYING:
                // nextInt gets the same bound that was checked to be positive above, so with an
                // effective height of 81 it returns 0 to 80 and each bar is 20 to 100 px tall.
                canvas.drawRect(getDimensionInPixel(0),
                        getHeight()-(20+random.nextInt(((int) (getHeight() / 1.5f))-19)),
                        getDimensionInPixel(7),
                        getHeight(), paint);

                canvas.drawRect(getDimensionInPixel(10),
                        getHeight()-(20+random.nextInt(((int) (getHeight() / 1.5f))-19)),
                        getDimensionInPixel(17),
                        getHeight(), paint);

                canvas.drawRect(getDimensionInPixel(20),
                        getHeight()-(20+random.nextInt(((int) (getHeight() / 1.5f))-19)),
                        getDimensionInPixel(27),
                        getHeight(), paint);
                break;
            case TYPE_PAUSE:
                // The fixed fractions 0.2, 0.8 and 0.5 give a height of 150 bars of 36.2, 84.8 and
                // 60.5 px.
                canvas.drawRect(getDimensionInPixel(0),
                        getHeight()-(20+0.2f*(((int)(getHeight()/1.5f))-19)),
                        getDimensionInPixel(7),
                        getHeight(), paint);

                canvas.drawRect(getDimensionInPixel(10),
                        getHeight()-(20+0.8f*(((int)(getHeight()/1.5f))-19)),
                        getDimensionInPixel(17),
                        getHeight(), paint);

                canvas.drawRect(getDimensionInPixel(20),
                        getHeight()-(20+0.5f*(((int)(getHeight()/1.5f))-19)),
                        getDimensionInPixel(27),
                        getHeight(), paint);
                break;
        }
    }

    public void setColor(int iColor)
    {
        paint.setColor(iColor);
        invalidate();
    }

    public void setType(int iType)
    {
        miType = iType;
        // Clearing the progress makes the started bars grow again from the bottom.
        miProgress = 0;
        invalidate();
    }

    private int getDimensionInPixel(int iDP)
    {
        // Converts dp to pixels for this display and truncates toward zero, so 3 dp at density 1.5
        // gives 4 px.
        return ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iDP, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE matches neither branch, so the loop keeps running.
        if(visibility == VISIBLE)
        {
            removeCallbacks(animateView);
            post(animateView);
        }
        else
        if(visibility == GONE)
        {
            removeCallbacks(animateView);
        }
    }

    private Runnable animateView = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposting before invalidating keeps the loop alive until removeCallbacks runs.
            postDelayed(this, 150);
            invalidate();
        }
    };
}
