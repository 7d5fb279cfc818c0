/*
 * Drives a single floating back button that appears only when there is a page to go back to. init
 * must run first: it finds the button in the main view, makes a click call Pager.back, keeps the
 * layout's bottom margin as a floor, and hides the button once the first layout pass has measured
 * it. After that, EventBus delivers pager events to onEvent, and handleBackButton animates the
 * button in or out from the pager's layer count and the top layer's type. Until init finds the
 * view, most methods return early.
 */
package com.torrilia.mygui.pager;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PagerBackButton
{
    /**
     * Created by the first getSingleton call and reused for every later call.
     */
    static PagerBackButton mInstance = null;
    View mFloatingAction = null;
    boolean mbNeeded = false;
    /**
     * Kept even when the button view is missing, because it is stored before the null check.
     */
    int miOffset = 0;
    /**
     * Zero means not measured yet; it is filled by the first global layout or lazily by getHeight.
     */
    int miHeight = 0;
    /**
     * The button's bottom margin from the layout, used by setOffset as the lowest margin allowed.
     */
    int miMinMarging = 0;

    public static PagerBackButton getSingleton()
    {
        if (mInstance == null)
        {
            mInstance = new PagerBackButton();
        }
        return mInstance;
    }

    public void init()
    {
        // The guard lets init be called more than once, since EventBus throws when the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
        // This can be null if the main view has no such id, and then init stops right after
        // resetting mbNeeded.
        mFloatingAction = ApplicationSingleton.getSingleton().getMainView().findViewById(R.id.floating_back);

        mbNeeded = false;
        if (!Define.isset(mFloatingAction))
        {
            return;
        }
        mFloatingAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Pager.getSingleton().back();
            }
        });
        // Store minimum margin
        miMinMarging = ((LinearLayout.LayoutParams) mFloatingAction.getLayoutParams()).bottomMargin;

        // Start hidden
        ViewTreeObserver vto = mFloatingAction.getViewTreeObserver();
        if (vto.isAlive()) {
            // Runs after the first layout so the measured height is real, then starts the button
            // at zero alpha and scale so fadeUp grows it from nothing. The listener removes itself
            // so that later layouts do not hide the button again.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    miHeight = mFloatingAction.getMeasuredHeight();

                    mFloatingAction.setAlpha(0);
                    mFloatingAction.setScaleX(0.0f);
                    mFloatingAction.setScaleY(0.0f);
                    mFloatingAction.setVisibility(View.GONE);
                    // remove the listener
                    if (Build.VERSION.SDK_INT < 16)
                    {
                        //noinspection deprecation
                        mFloatingAction.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else
                    {
                        // removeOnGlobalLayoutListener exists only from API 16, so older devices
                        // use the deprecated name.
                        mFloatingAction.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    public void fadeUp()
    {
        if (!Define.isset(mFloatingAction))
        {
            return;
        }
        // Useless animation
        if (mFloatingAction.getVisibility() == View.VISIBLE)
        {
            return;
        }

        // Visibility must be set before animating, or the animation would run on a GONE view and
        // never be seen.
        mFloatingAction.setVisibility(View.VISIBLE);
        mFloatingAction.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .alpha(1.0f)

                .setDuration(300).start();
    }

    public void fadeDown()
    {
        if (!Define.isset(mFloatingAction))
        {
            return;
        }
        // Useless animation
        if (mFloatingAction.getVisibility() == View.GONE)
        {
            return;
        }

        mFloatingAction.animate()
                .scaleX(0.0f)
                .scaleY(0.0f)
                .alpha(0.0f)

                .setDuration(300).start();
        // The 500 ms delay is longer than the 300 ms animation, so the button becomes GONE only
        // after it has shrunk.
        DoTimeoutManager.getInstance().timeOut(500, new Runnable()
        {
            @Override
            public void run()
            {
                mFloatingAction.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs the same steps as fadeDown: it shrinks and fades out, then becomes GONE after 500 ms.
     */
    public void shrinkDown()
    {
        if (!Define.isset(mFloatingAction))
        {
            return;
        }
        // Useless animation
        if (mFloatingAction.getVisibility() == View.GONE)
        {
            return;
        }
        mFloatingAction.animate()
                .scaleX(0.0f)
                .scaleY(0.0f)
                .alpha(0.0f)

                .setDuration(300).start();
        DoTimeoutManager.getInstance().timeOut(500, new Runnable()
        {
            @Override
            public void run()
            {
                mFloatingAction.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Example: with one layer or fewer the button hides. With three layers, a top layer whose type
     * has every LAYER_TOPMAIN bit set also hides it, and any other top layer shows it.
     */
    void handleBackButton()
    {
        if (Pager.getSingleton().getCount() <= 1)
        {
            fadeDown();
        }
        else
        {
            // Hide the button when the top layer has the LAYER_TOPMAIN type flag
            if ((Pager.getSingleton().getTopLayer().getType() & PagerLayer.LAYER_TOPMAIN) == PagerLayer.LAYER_TOPMAIN)
            {
                fadeDown();
            }
            else
            {
                fadeUp();
            }
        }
    }

    public void setOffset(int iOffset)
    {
        miOffset = iOffset;
        if (!Define.isset(mFloatingAction))
        {
            return;
        }
        LinearLayout.LayoutParams fabParams = (LinearLayout.LayoutParams) mFloatingAction.getLayoutParams();
        // Example: with a minimum of 16, an offset of 40 gives a margin of 40 and an offset of 0
        // gives 16.
        fabParams.bottomMargin = Math.max(iOffset, miMinMarging);
        mFloatingAction.setLayoutParams(fabParams);
    }

    public void setScale(float fFactorScale)
    {
        if (!Define.isset(mFloatingAction))
        {
            return;
        }
        // Useless animation
        if (mFloatingAction.getVisibility() == View.GONE)
        {
            // A GONE button keeps scale 0, so fadeUp still grows it from zero.
            return;
        }

        mFloatingAction.setScaleX(fFactorScale);
        mFloatingAction.setScaleY(fFactorScale);
    }

    public boolean isVisible()
    {
        return (mFloatingAction.getVisibility() == View.VISIBLE);
    }

    public int getHeight()
    {
        if (!Define.isset(mFloatingAction))
        {
            return 0;
        }
        if (miHeight == 0)
        {
            // A MeasureSpec of 0 means UNSPECIFIED with size 0, so the view measures at its
            // natural size, and the result is cached.
            mFloatingAction.measure(0, 0);
            miHeight = mFloatingAction.getMeasuredHeight();
        }
        return miHeight;
    }

    // Called on the main thread when a PagerEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PagerEvent event)
    {
        // Only these four layer events change the button; every other event code is ignored.
        if (event.miEvent == PagerLayer.LAYER_CLOSE
            || event.miEvent == PagerLayer.LAYER_HIDE
            || event.miEvent == PagerLayer.LAYER_OPEN
            || event.miEvent == PagerLayer.LAYER_CLEAR)
        {
            handleBackButton();
        }
    }
}
