package com.torrilia.mygui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import com.torrilia.mygui.pager.PagerEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the main activity. Posts an OrientationEvent when the screen turns and a SizeEvent when
 * the visible part of the window changes (keyboard, bars, rotation).
 */
public class ActivityBase extends AppCompatActivity {

    private SizeEvent mLastSize = null;
    private SystemUtil.OrientationManager.ScreenOrientation mLastOrientation = null;

    private boolean isMainActivity() {
        return ApplicationSingleton.getSingleton() != null && ApplicationSingleton.getMainActivity() == this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mLastOrientation = SystemUtil.OrientationManager.getScreenOrientation(this);
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isMainActivity())
                    return;
                SizeEvent size = ApplicationSingleton.getSingleton().getEventSize();
                // The first layout gives the layers built before it (update page, selector) their size.
                if (mLastSize == null || !size.equals(mLastSize))
                    EventBus.getDefault().post(size);
                mLastSize = size;
            }
        });
    }

    /**
     * Asked by Pager before it opens a page (code 4096, the page's URL): setting mbAck tells the
     * pager the activity handled the URL itself, and no page is opened.
     */
    public void onEvent(PagerEvent event) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isMainActivity())
            return;
        SystemUtil.OrientationManager.ScreenOrientation orientation = SystemUtil.OrientationManager.getScreenOrientation(this);
        if (orientation != mLastOrientation) {
            mLastOrientation = orientation;
            EventBus.getDefault().post(new OrientationEvent(orientation));
        }
    }
}
