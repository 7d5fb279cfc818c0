/*
 * Draws two filled quadrilaterals whose corners are blended by progress between the pause table
 * and the play table. The icon is sized from the shorter side of the bounds and drifts right as it
 * turns into play. Changes of progress go through the PROGRESS property, either directly or
 * through a 250 ms ObjectAnimator, and every change redraws the icon. A new morph cancels the
 * running one and starts from the current progress.
 */
package com.torrilia.www.mcast;

import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * A play/pause icon that morphs between two pause bars (progress 0) and a right-pointing play
 * triangle (progress 1).
 */
public class PlayPauseDrawable extends Drawable
{
    /**
     * Gives ObjectAnimator access to the private progress field, and invalidates on each set so
     * every animation frame redraws.
     */
    private static final Property<PlayPauseDrawable, Float> PROGRESS =
            new Property<PlayPauseDrawable, Float>(Float.class, "progress") {
                @Override
                public Float get(PlayPauseDrawable d) {
                    return d.progress;
                }

                @Override
                public void set(PlayPauseDrawable d, Float value) {
                    d.progress = value;
                    d.invalidateSelf();
                }
            };

    /**
     * Corners of the two shapes, as fractions of the icon size around its centre: two bars for
     * pause, the two halves of a right-pointing triangle for play.
     */
    private static final float[] PAUSE_SHAPE = {
            -0.5f, -0.5f, -1f / 6f, -0.5f, -1f / 6f, 0.5f, -0.5f, 0.5f,
            1f / 6f, -0.5f, 0.5f, -0.5f, 0.5f, 0.5f, 1f / 6f, 0.5f};
    /**
     * The right half repeats its tip corner (0.5, 0), so that quadrilateral draws as a triangle.
     */
    private static final float[] PLAY_SHAPE = {
            -0.5f, -0.5f, 0f, -0.25f, 0f, 0.25f, -0.5f, 0.5f,
            0f, -0.25f, 0.5f, 0f, 0.5f, 0f, 0f, 0.25f};

    /**
     * Reused and rewound on each draw, so draw allocates no paths.
     */
    private final Path leftPauseBar = new Path();
    private final Path rightPauseBar = new Path();
    private final Paint paint = new Paint();

    /**
     * Starts at 1, so a new icon shows play.
     */
    private float progress = 1f;
    private ObjectAnimator mAnimator = null;

    public PlayPauseDrawable()
    {
        this(Color.WHITE);
    }

    public PlayPauseDrawable(final int iColor)
    {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(iColor);
    }

    public void transformToPlay(boolean animate)
    {
        morphTo(1f, animate);
    }

    public void transformToPause(boolean animate)
    {
        morphTo(0f, animate);
    }

    private void morphTo(float target, boolean animate)
    {
        // Cancelling leaves progress at its current value, so the next animation starts there
        // instead of jumping.
        if (mAnimator != null) mAnimator.cancel();
        if (animate && progress != target) {
            mAnimator = ObjectAnimator.ofFloat(this, PROGRESS, progress, target);
            mAnimator.setDuration(250);
            mAnimator.start();
        } else {
            // Also used without animation, so listeners of invalidation still see the change.
            PROGRESS.set(this, target);
        }
    }

    @Override
    public void draw(final Canvas canvas)
    {
        // Example: 48 px bounds give a size of about 28, and each shape spans 28 px across, from
        // -0.5 to 0.5 of the size.
        final float size = Math.min(getBounds().width(), getBounds().height()) * 0.5833333f;
        // The centre moves right by size/8 as progress reaches 1: 3.5 px at size 28.
        final float centerX = getBounds().exactCenterX() + size * progress / 8f;
        final float centerY = getBounds().exactCenterY();

        // Each corner moves in a straight line from its place on a pause bar to its place on
        // one half of the triangle.
        for (int iShape = 0; iShape < 2; ++iShape) {
            final Path path = iShape == 0 ? leftPauseBar : rightPauseBar;
            path.rewind();
            // Each shape takes eight floats, four x,y corners, starting at index 0 or 8.
            for (int i = iShape * 8; i < iShape * 8 + 8; i += 2) {
                final float x = centerX + size * interpolate(PAUSE_SHAPE[i], PLAY_SHAPE[i], progress);
                final float y = centerY + size * interpolate(PAUSE_SHAPE[i + 1], PLAY_SHAPE[i + 1], progress);
                if (i == iShape * 8) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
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
        return PixelFormat.TRANSLUCENT;
    }

    private static float interpolate(float from, float to, float f)
    {
        // Example: from -1/6 to 0 at f = 0.5 gives -1/12.
        return from + (to - from) * f;
    }
}
