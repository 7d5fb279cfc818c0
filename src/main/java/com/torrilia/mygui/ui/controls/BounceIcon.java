/*
 * Icon view that plays a bounce when pressed: every constructor calls init, which loads the bounce
 * animation into mAnim and gives it a damped-cosine interpolator. A touch listener then starts
 * mAnim on each ACTION_DOWN, and onClick reuses the same animation object, so a new press restarts
 * it.
 */
package com.torrilia.mygui.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.torrilia.mygui.R;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class BounceIcon extends MaterialIconView implements View.OnClickListener {

	public BounceIcon(Context context)
	{
        super(context);
        init();
    }

    public BounceIcon(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        init();
    }

    public BounceIcon(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
        init();
    }
	
    private void init() {
		mAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
        // Use custom animation interpolator to achieve the bounce effect
        BounceInterpolator interpolator = new BounceInterpolator(0.8, 10);
        mAnim.setInterpolator(interpolator);
		
		// 터치(ACTION_DOWN) 시에 애니메이션을 시작함.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_DOWN == event.getAction())
					v.startAnimation(mAnim);
				return v.onTouchEvent(event);
			}
		});
    }
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public void onClick(View v) {
		v.startAnimation(mAnim);
	}
	
	/**
	 * Shared by the touch listener and onClick; it is set in init, which each constructor calls.
	 */
	Animation mAnim;
	
	public class BounceInterpolator implements Interpolator
	{
		private double mAmplitude = 1;
		private double mFrequency = 10;

		public BounceInterpolator(double amplitude, double frequency) 
		{
			mAmplitude = amplitude;
			mFrequency = frequency;
		}

		@Override
		public float getInterpolation(float x) 
		{
			// Computes 1 - e^(-x/A)·cos(F·x), which is 0 at x = 0 and then swings around 1 with
			// shrinking swings; with A = 0.8 and F = 10, x = 1 gives about 1 + 0.287·0.839 ≈ 1.24.
			return (float)(-1 * Math.pow(Math.E, -x/ mAmplitude) * Math.cos(mFrequency * x) + 1);
		}
	}
}
