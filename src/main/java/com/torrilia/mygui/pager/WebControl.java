/*
 * An abstract base for a web view wrapper: subclasses supply the view, create, load returning a
 * Promise, and JavaScript evaluation. The base class manages a loading overlay, which is a
 * full-size RelativeLayout holding a centred ProgressBar. The overlay is built once, on the first
 * showProgress, and added beside the web view, or beside its SwipeRefreshLayout. After that it is
 * only shown or hidden. init sets the defaults and must run before the overlay is built.
 * setProgressType, setProgressOffset and setProgressBackgroundColor affect building only if called
 * before the first showProgress.
 */
package com.torrilia.mygui.pager;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdeferred2.Deferred;
import org.jdeferred2.Promise;

public abstract class WebControl
{
    /**
     * PROGRESS_NONE never builds an overlay, while the other three differ only in the ProgressBar
     * style.
     */
    public final static int PROGRESS_NONE = 0;
    public final static int PROGRESS_NORMAL = 1;
    public final static int PROGRESS_SMALL = 2;
    public final static int PROGRESS_BIG = 3;

    protected ProgressBar mProgressView = null;
    protected RelativeLayout mProgressContainer = null;
    protected int miProgressType;
    protected boolean mbProgress;
    /**
     * Becomes true once the overlay is built, so createProgress never adds a second container.
     */
    protected boolean mbCreateProgress = false;
    protected int miOffsetProgress = 0;
    protected int mBackgroundColor = 0;
    protected int mOverlayColor = 0;

    /**
     * Stays null until the WebControl() method is called, because init does not assign it.
     */
    public String mszUuid;

    // Plain method (not a constructor): assigns a fresh identifier when called
    public void WebControl()
    {
        mszUuid = UUID.randomUUID().toString();
    }

    public void init()
    {
        mbProgress = true;
        mbCreateProgress = false;
        miProgressType = PROGRESS_BIG;
        // Opaque white, used as the overlay background unless setProgressBackgroundColor replaces
        // it.
        mBackgroundColor = Color.parseColor("#FFFFFFFF");
        // A new counter starting at zero on each init; getLoadCount cannot work before init has
        // run.
        mLoadCount = new AtomicInteger();
    }

    public abstract void init(View view);

    public Deferred mDeferred = null;


    public abstract View getView();

    public abstract boolean create();
    /**
     * Does nothing by default, so subclasses that support nested scrolling override it.
     */
    public void enableNested(boolean bValue)
    {
    }

    /**
     * Turning progress off after the overlay exists stops showProgress, but hideProgress can still
     * hide it.
     */
    public void enableProgress(boolean bValue)
    {
        mbProgress = bValue;
    }

    public void setProgressOffset(int iProgressOffset)
    {
        miOffsetProgress = iProgressOffset;
    }

    public void createProgress()
    {
        if (!mbProgress)
        {
            return;
        }
        if (mbCreateProgress)
        {
            return;
        }
        if (miProgressType == PROGRESS_NONE)
        {
            return;
        }
        mProgressContainer = new RelativeLayout(ApplicationSingleton.getMainActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // The bottom margin keeps the overlay clear of the bottom offset area.
        params.bottomMargin = miOffsetProgress;
        mProgressContainer.setLayoutParams(params);
        // Starts hidden, and only showProgress makes it visible.
        mProgressContainer.setVisibility(View.GONE);

        // Create new progress Bar
        switch (miProgressType)
        {
            case PROGRESS_NORMAL:
                mProgressContainer.setBackgroundColor(mBackgroundColor);
                mProgressView = new ProgressBar(ApplicationSingleton.getMainActivity(), null, android.R.attr.progressBarStyle);
                params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mProgressView.setLayoutParams(params);
                mProgressContainer.addView(mProgressView);
                break;

            case PROGRESS_SMALL:
                mProgressContainer.setBackgroundColor(mBackgroundColor);
                mProgressView = new ProgressBar(ApplicationSingleton.getMainActivity(), null,  android.R.attr.progressBarStyleSmall);
                params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mProgressView.setLayoutParams(params);
                mProgressContainer.addView(mProgressView);
                break;

            case PROGRESS_BIG:
                mProgressContainer.setBackgroundColor(mBackgroundColor);
                mProgressView = new ProgressBar(ApplicationSingleton.getMainActivity(), null,  android.R.attr.progressBarStyleLarge);
                params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mProgressView.setLayoutParams(params);
                mProgressContainer.addView(mProgressView);
                break;
            // An unknown type still adds an empty container, with no background and no
            // ProgressBar, so mProgressView stays null.
            default:
                break;
        }

        // Since the webview is inside a SwipeRefreshLayout hierarchy, we need to get the swipe one as the root element, and add the overlay next to it
        ViewGroup vg = (ViewGroup) getView().getParent();
        // Example: if the parent is a SwipeRefreshLayout, its own parent receives the overlay, so
        // the overlay sits beside the swipe layout rather than inside it.
        if (vg instanceof SwipeRefreshLayout)
        {
            vg = (ViewGroup) vg.getParent();
        }
        if (Define.isset(vg))
        {
            vg.addView(mProgressContainer);
        }
        // This is set even when no parent was found, so the overlay is never added later.
        mbCreateProgress = true;
    }

    public void setProgressBackgroundColor(int miColor)
    {
        mBackgroundColor = miColor;
    }

    public void setProgressType(int miProgressType)
    {
        this.miProgressType = miProgressType;
    }

    public void showProgress()
    {
        if (!mbProgress)
        {
            return;
        }
        createProgress();

        if (Define.isset(mProgressContainer))
        {
            if (mProgressContainer.getVisibility() == View.VISIBLE)
            {
                // An overlay that is already visible returns here, which also skips the padding
                // update below.
                return;
            }
            switch (miProgressType)
            {
                // Reached only if the type was changed to NONE after building, and then the
                // container stays hidden.
                case PROGRESS_NONE:
                    break;

                case PROGRESS_NORMAL:
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mProgressContainer.bringToFront();
                    break;

                case PROGRESS_SMALL:
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mProgressContainer.bringToFront();
                    break;

                case PROGRESS_BIG:
                    mProgressContainer.setVisibility(View.VISIBLE);
                    mProgressContainer.bringToFront();
                    break;
                default:
                    break;
            }
        }
        // Pad the progress bar by the pager's top offset on screen
        Rect theRect = new Rect();
        Pager.getSingleton().getGlobalVisibleRect(theRect);

        if (Define.isset(mProgressView))
        {
            // A bottom padding equal to the pager's top edge on screen moves the centred spinner
            // upwards.
            mProgressView.setPadding(0, 0, 0, theRect.top);
        }
    }

    public void hideProgress()
    {
        // The container is never created when progress is disabled
        if (mProgressContainer == null)
        {
            return;
        }
        // If the type was changed to NONE after the overlay was shown, no case hides it.
        switch (miProgressType)
        {
            case PROGRESS_NONE:
                break;

            case PROGRESS_NORMAL:
                mProgressContainer.setVisibility(View.GONE);
                break;
            case PROGRESS_SMALL:
                mProgressContainer.setVisibility(View.GONE);
                break;
            case PROGRESS_BIG:
                mProgressContainer.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public abstract Promise load(String szUrl);

    public abstract void evaluateJavascript(String js, ValueCallback<String> resultCallback);

    /**
     * Null until init creates it.
     */
    AtomicInteger mLoadCount;
    String mszUrl;

    public String getUrl()
    {
        return mszUrl;
    }
    public int getLoadCount()
    {
        return mLoadCount.get();
    }

    public RelativeLayout getProgressContainer()
    {
        // Null until createProgress has built the overlay.
        return mProgressContainer;
    }
}
