/*
 * Floating action button that shows a PlayMonitorDrawable and keeps it redrawing through a
 * runnable that reposts itself every 150 ms. The button listens on the default EventBus. When a
 * MediaEvent with code 23 arrives it asks DoTimeoutManager, under this button's UUID, to run a
 * task after 100 that sets the drawable's state to the event's miData1 and then redraws.
 * Registration happens in the constructor and again on attach, and is dropped on detach. The
 * redraw loop starts in the constructor and follows window visibility.
 */
package com.torrilia.www.mcast;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torrilia.mygui.DoTimeoutManager;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayMonitorButton extends FloatingActionButton
{
    PlayMonitorDrawable mDrawable = new PlayMonitorDrawable();

    public PlayMonitorButton(final Context context)
    {
        this(context, null, 0);
    }

    public PlayMonitorButton(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Random key for this instance, passed to DoTimeoutManager with each scheduled state change.
     */
    String mszUuid = UUID.randomUUID().toString();
    public PlayMonitorButton(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The guard is needed because onAttachedToWindow registers again, and EventBus throws if
        // one subscriber registers twice.
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

        setImageDrawable(mDrawable);

        // Removing first keeps a single copy of the loop queued.
        removeCallbacks(animateView);
        post(animateView);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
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

    /**
     * The button hears the bus only while it is in a window, so a destroyed activity lets it go.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if(!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Once this has run, a later attach registers the button again.
        EventBus.getDefault().unregister(this);
    }

    private Runnable animateView = new Runnable()
    {
        @Override
        public void run()
        {
            // Each pass redraws the button, and through it the drawable, whose visualizer state
            // advances on every draw.
            postDelayed(this, 150);
            invalidate();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final MediaEvent event)
    {
        switch (event.miEvent)
        {
            default: break;
            // Code 23 is the only event code this button reacts to.
            case 23:
                DoTimeoutManager.getInstance().timeOut(mszUuid, 100,
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The value becomes the drawable's miState: 1 draws the triangle, and
                            // 2, 4 and 8 draw the bar animations.
                            mDrawable.setState(event.miData1);
                            invalidate();
                        }
                    });
                break;
        }
    }
}
