/*
 * Drawable with two modes, chosen by miState. State 1 builds two paths and morphs them by
 * progress, which stays at 1, so they always form one triangle turned 90 degrees. Any other state
 * draws the three-bar animation of MusicVisualizer in canvas coordinates and scales it into the
 * bounds: state 2 rises, 4 is random and 8 holds fixed heights. It has no timer of its own, so the
 * bars move only when the host draws again.
 */
package com.torrilia.www.mcast;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import java.util.Random;

public class PlayMonitorDrawable extends Drawable
{
    private final static String TAG = PlayPauseDrawable.class.getSimpleName();

    private final Path leftPauseBar = new Path();
    private final Path rightPauseBar = new Path();
    private final Paint paint = new Paint();

    /**
     * Nothing in this class changes it, so every interpolate call below returns its to value.
     */
    private float progress = 1f;

    public PlayMonitorDrawable()
    {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // Field initializers run before this body, so the 0 given to miState below is overwritten
        // and the drawable starts in state 1.
        miState = 1;
    }

    public PlayMonitorDrawable(final int iColor)
    {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(iColor);
        miState = 1;
    }

    private int miState = 0;
    private int miProgress = 0;

    @Override
    public void draw(final Canvas canvas)
    {
        if(miState == 1)
        {
            final long startTime = System.currentTimeMillis();
            leftPauseBar.rewind();
            rightPauseBar.rewind();
            // The later save and restore do not undo this shift, since it comes before the save.
            canvas.translate(getBounds().left, getBounds().top);
            // With a bounds height of 120 the shape is 70 px tall, so at progress 1 barWidth is
            // 40, barGap is 0 and totalWidth is 80.
            final float pauseBarHeight = getBounds().height() * 0.5833333f;
            final float pauseBarWidth = pauseBarHeight / 3f;
            final float pauseBarGap = pauseBarHeight / 3.6f;

            final float barGap = interpolate(pauseBarGap, 0.0f, progress);
            final float barWidth = interpolate(pauseBarWidth, pauseBarHeight / 1.75f, progress);
            // At progress 1 this equals barWidth, which makes the left path a triangle whose
            // slanted side rises to the top right corner.
            final float leftBarMorphedEndX = interpolate(0.0f, barWidth, progress);

            // total width of both bars including the gap
            final float totalWidth = barWidth * 2f + barGap;
            final float rightBarStartX = barGap + barWidth;
            // At progress 1 this equals rightBarStartX, so the right path is the mirror triangle
            // and the two form one isosceles triangle with its apex at x = barWidth.
            final float rightBarMorphedStartX = interpolate(totalWidth, rightBarStartX, progress);

            // The paths are built with their base at y = 0 and extend upward into negative y.
            leftPauseBar.moveTo(0.0f, 0.0f);
            leftPauseBar.lineTo(leftBarMorphedEndX, -pauseBarHeight);
            leftPauseBar.lineTo(barWidth, -pauseBarHeight);
            leftPauseBar.lineTo(barWidth, 0.0f);
            leftPauseBar.close();

            rightPauseBar.moveTo(rightBarStartX, 0.0f);
            rightPauseBar.lineTo(rightBarStartX, -pauseBarHeight);
            rightPauseBar.lineTo(rightBarMorphedStartX, -pauseBarHeight);
            rightPauseBar.lineTo(totalWidth, 0.0f);
            rightPauseBar.close();

            canvas.save();
            final float translationX = interpolate(0, pauseBarHeight / 8f, progress);
            canvas.translate(translationX, 0.0f);
            // Rotating by 90 degrees around the centre of the bounds turns the upward apex to
            // point right.
            final float rotationY = interpolate(0, 90, progress);
            canvas.rotate(rotationY, getBounds().width() / 2f, getBounds().height() / 2f);
            // Centres the shape horizontally and moves its base down to half the shape height
            // below the centre of the bounds.
            canvas.translate(getBounds().width() / 2f - totalWidth / 2f, getBounds().height() / 2f + pauseBarHeight / 2f);

            canvas.drawPath(leftPauseBar, paint);
            canvas.drawPath(rightPauseBar, paint);
            canvas.restore();
            final long drawingTime = System.currentTimeMillis() - startTime;
            // 16 ms is about one frame at 60 frames per second.
            if(drawingTime > 16)
            {
                Log.e(TAG, "Drawing took too long=" + drawingTime);
            }
        }

        if(miState != 1)
        {
            // The bars are laid out in canvas-sized units, and this ratio shrinks them to the
            // width of the bounds.
            float fRatio = (float) getBounds().width() / (float) canvas.getWidth();
            int iHeightEffective = ((int) (canvas.getHeight() / 1.5f)) - 19;
            // Grows the rising bars by 5 dp per draw and wraps at the effective canvas height.
            miProgress = (miProgress+ (getDimensionInPixel(5)))%iHeightEffective;

            int iWidthActual = getDimensionInPixel(27);
            int iWidthDrawable = canvas.getWidth();
            int iHeightDrawable = canvas.getHeight();

            canvas.scale(fRatio, fRatio);
            // Centres the 27 dp group of bars horizontally and lifts it by half the height left
            // unused; the divisions are integer divisions.
            canvas.translate((iWidthDrawable-iWidthActual)/2, -(iHeightDrawable-iHeightEffective)/2);

            switch (miState)
            {
                default:
                    break;
                case 2:
                    canvas.drawRect(getDimensionInPixel(0),
                            canvas.getHeight() - miProgress,
                            getDimensionInPixel(7),
                            canvas.getHeight(), paint);

                    canvas.drawRect(getDimensionInPixel(10),
                            canvas.getHeight() - miProgress,
                            getDimensionInPixel(17),
                            canvas.getHeight(), paint);

                    canvas.drawRect(getDimensionInPixel(20),
                            canvas.getHeight() - miProgress,
                            getDimensionInPixel(27),
                            canvas.getHeight(), paint);
                    break;
                case 4:
                    // nextInt returns 0 up to one less than the effective height, so each bar is
                    // at least 20 px tall.
                    canvas.drawRect(getDimensionInPixel(0),
                            canvas.getHeight() - (20 + mRandom.nextInt(((int) (canvas.getHeight() / 1.5f)) - 19)),
                            getDimensionInPixel(7),
                            canvas.getHeight(), paint);

                    canvas.drawRect(getDimensionInPixel(10),
                            canvas.getHeight() - (20 + mRandom.nextInt(((int) (canvas.getHeight() / 1.5f)) - 19)),
                            getDimensionInPixel(17),
                            canvas.getHeight(), paint);

                    canvas.drawRect(getDimensionInPixel(20),
                            canvas.getHeight() - (20 + mRandom.nextInt(((int) (canvas.getHeight() / 1.5f)) - 19)),
                            getDimensionInPixel(27),
                            canvas.getHeight(), paint);
                    break;
                case 8:
                    canvas.drawRect(getDimensionInPixel(0),
                            canvas.getHeight() - (20 + 0.2f * (((int) (canvas.getHeight() / 1.5f)) - 19)),
                            getDimensionInPixel(7),
                            canvas.getHeight(), paint);

                    canvas.drawRect(getDimensionInPixel(10),
                            canvas.getHeight() - (20 + 0.8f * (((int) (canvas.getHeight() / 1.5f)) - 19)),
                            getDimensionInPixel(17),
                            canvas.getHeight(), paint);

                    canvas.drawRect(getDimensionInPixel(20),
                            canvas.getHeight() - (20 + 0.5f * (((int) (canvas.getHeight() / 1.5f)) - 19)),
                            getDimensionInPixel(27),
                            canvas.getHeight(), paint);
                    break;
            }
        }
    }


    private Random mRandom = new Random();

    /**
     * Does not redraw; PlayMonitorButton calls invalidate right after it.
     */
    public void setState(final int iState)
    {
        miState = iState;
    }

    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
        // Reports translucent because pixels outside the drawn shapes stay untouched.
        return PixelFormat.TRANSLUCENT;
    }

    private int getDimensionInPixel(int iDP)
    {
        // Gets its resources through MyApplication because a Drawable has no Context.
        return ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iDP, MyApplication.getResources().getDisplayMetrics()));
    }

    private static float interpolate(float from, float to, float f)
    {
        // Linear blend: f = 0 gives from, f = 1 gives to, and f = 0.5 between 0 and 90 gives 45.
        return from + (to - from) * f;
    }
}
