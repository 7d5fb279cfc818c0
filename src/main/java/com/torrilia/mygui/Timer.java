/*
 * Measures wall-clock time elapsed since a start mark, which is set at construction, by reset, or
 * to a given value by setStart.
 */
package com.torrilia.mygui;

public class Timer
{
	private long mStartTime;

	public Timer()
	{
		reset();
	}

	public long getMilliSeconds()
	{
		return System.currentTimeMillis() - mStartTime;
	}

	public float getSeconds()
	{
		return (float) (System.currentTimeMillis() - mStartTime) / 1000.0f;
	}

	public void setStart(long time)
	{
		mStartTime=time;
	}

	public void reset()
	{
		mStartTime = System.currentTimeMillis();
	}
}
