/*
 * Animates a view from its current scale and margin position to a target 3x3 matrix, then writes
 * the result back into margins and scale. run() captures the start matrix as the view's matrix
 * shifted by its left and top margins, stores target minus start, and zeroes the margins and scale
 * so the animation matrix alone places the view. Each frame applyTransformation blends start and
 * difference element by element. On end the target's translation becomes the new margins and its
 * scale the view's scale.
 */
package com.torrilia.mygui;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

public class MatrixAnimation extends Animation {
    private Matrix  mMatrix         = null;
    private Matrix  mStartMatrix    = null;
    private Matrix  mDiffMatrix     = null;
    private View    mpView          = null;
    private int     miDuration      = 0;
    private String  mszGuid;

    /**
     * Leaves the view and matrices null, so run, startSet, getToGo and the end listener need the
     * other constructor.
     */
    public MatrixAnimation() {
    }

    public MatrixAnimation(View pView, Matrix pMatrix, int iDuration) {
        this.mpView = pView;
        this.mMatrix = new Matrix(pMatrix);
        this.mStartMatrix = new Matrix();
        this.mDiffMatrix = new Matrix();
        this.miDuration = iDuration;
        this.mszGuid = UUID.randomUUID().toString();
        this.setDuration(iDuration);
        this.setFillAfter(false);
        this.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                float[] fAry = new float[9];
                mMatrix.getValues(fAry);
                RelativeLayout.LayoutParams pParams = (RelativeLayout.LayoutParams)mpView.getLayoutParams();
                // Uses the stored target, not the last interpolated frame, so updateMatrix during
                // the animation changes where the view ends up.
                pParams.setMargins((int)fAry[Matrix.MTRANS_X], (int)fAry[Matrix.MTRANS_Y], Integer.MIN_VALUE, Integer.MIN_VALUE);
                mpView.setScaleX(fAry[Matrix.MSCALE_X]);
                mpView.setScaleY(fAry[Matrix.MSCALE_Y]);
                mpView.clearAnimation();
                mpView.requestLayout();
            }
        });
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        Matrix pTemp = new Matrix(mDiffMatrix);
        // Element-wise blend: with start translate X 0, target 100 and interpolatedTime 0.5, X
        // comes out 50; a scale of 1 heading to 2 gives 1.5.
        pTemp = matrixMul(pTemp, interpolatedTime);
        pTemp = matrixAdd(mStartMatrix, pTemp);
        Matrix pCurrent = t.getMatrix();
        pCurrent.set(pTemp);
    }

    public Matrix getMatrix() {
        return this.mMatrix;
    }

    /**
     * Changes the path only once run or startSet recomputes the difference, but onAnimationEnd
     * always applies the latest value.
     */
    public void updateMatrix(Matrix pMatrix) {
        this.mMatrix = new Matrix(pMatrix);
    }

    public Promise run() {
        DeferredObject pDeferred = new DeferredObject();
        RelativeLayout.LayoutParams pParams = (RelativeLayout.LayoutParams)this.mpView.getLayoutParams();
        Matrix pTemp = new Matrix(this.mpView.getMatrix());
        pTemp.postTranslate(pParams.leftMargin, pParams.topMargin);
        this.mStartMatrix = new Matrix(pTemp);
        // matrixSub subtracts its first argument from its second, so this is target minus start.
        this.mDiffMatrix = matrixSub(pTemp, this.mMatrix);
        this.mpView.setScaleX(1f);
        this.mpView.setScaleY(1f);
        pParams.setMargins(0, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
        this.mpView.setLayoutParams(pParams);
        this.mpView.setAnimation(this);
        this.mpView.startAnimation(this);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Resolution happens on the Timer's background thread, not the UI thread, 100 ms
                // after the animation's duration.
                pDeferred.resolve(null);
                timer.cancel();
            }
        }, this.miDuration + 100);
        return pDeferred.promise();
    }

    /**
     * Performs run()'s preparation of start and difference matrices, scale and margins without
     * starting the animation or creating a promise.
     */
    public void startSet() {
        RelativeLayout.LayoutParams pParams = (RelativeLayout.LayoutParams)this.mpView.getLayoutParams();
        Matrix pTemp = new Matrix(this.mpView.getMatrix());
        pTemp.postTranslate(pParams.leftMargin, pParams.topMargin);
        this.mStartMatrix = new Matrix(pTemp);
        this.mDiffMatrix = matrixSub(pTemp, this.mMatrix);
        this.mpView.setScaleX(1f);
        this.mpView.setScaleY(1f);
        pParams.setMargins(0, 0, Integer.MIN_VALUE, Integer.MIN_VALUE);
        this.mpView.setLayoutParams(pParams);
    }

    /**
     * Vertical distance still to cover: a target Y of 300 with a top margin of 120 gives 180;
     * after run() zeroes the margin it is the target Y's absolute value.
     */
    public float getToGo() {
        RelativeLayout.LayoutParams pParams = (RelativeLayout.LayoutParams)this.mpView.getLayoutParams();
        float[] fAry = new float[9];
        this.mMatrix.getValues(fAry);
        return Math.abs(fAry[Matrix.MTRANS_Y] - pParams.topMargin);
    }

    public Matrix matrixSub(Matrix pFirst, Matrix pSecond) {
        Matrix pTemp = new Matrix();
        float[] fFirst = new float[9];
        float[] fSecond = new float[9];
        pSecond.getValues(fSecond);
        pFirst.getValues(fFirst);
        for (int i = 0; i < 9; ++i)
            fSecond[i] -= fFirst[i];
        pTemp.setValues(fSecond);
        return pTemp;
    }

    public Matrix matrixAdd(Matrix pFirst, Matrix pSecond) {
        Matrix pTemp = new Matrix();
        float[] fFirst = new float[9];
        float[] fSecond = new float[9];
        pFirst.getValues(fFirst);
        pSecond.getValues(fSecond);
        for (int i = 0; i < 9; ++i)
            fFirst[i] += fSecond[i];
        pTemp.setValues(fFirst);
        return pTemp;
    }

    /**
     * Scales all nine entries, including the perspective row; at interpolatedTime 0 the product is
     * all zeros and the frame equals the start matrix.
     */
    public Matrix matrixMul(Matrix pFirst, float fValue) {
        Matrix pTemp = new Matrix();
        float[] fFirst = new float[9];
        pFirst.getValues(fFirst);
        for (int i = 0; i < 9; ++i)
            fFirst[i] *= fValue;
        pTemp.setValues(fFirst);
        return pTemp;
    }
}
