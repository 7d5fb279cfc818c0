/*
 * Reference-counted busy indicator: each show() adds one to miLocks and builds or restores a
 * spinning button on the main view, and each release() takes one off, hiding the button when the
 * count reaches zero. A one-permit semaphore serialises the count updates, and callers share the
 * one instance from getSingleton. hideFloat fades the button and removes it from its parent after
 * a delay, while showFloat either builds a new button or revives the one still fading.
 */
package com.torrilia.mygui.ui.controls;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.DoTimeoutManager;
import com.torrilia.mygui.R;
import com.torrilia.mygui.SystemUtil;

import java.util.concurrent.Semaphore;

public class WaitFloating {

    /**
     * Package-private; other code reaches the shared instance through getSingleton.
     */
    WaitFloating() {
    }

    /**
     * One permit, so it acts as a mutex around miLocks and mbShow; an interrupted acquire skips
     * the whole update.
     */
    private static Semaphore mLock = new Semaphore(1);

    private static WaitFloating mInstance = null;

    public static WaitFloating getSingleton() {
        if (mInstance == null) {
            mInstance = new WaitFloating();
        }

        return mInstance;
    }

    /**
     * Count of unmatched show() calls, never below zero. For example, show, show, release leaves 1
     * and the button stays; the next release gives 0 and hides it; a further release stays at 0.
     */
    int miLocks = 0;
    boolean mbShow = false;
    SpinFloatingActionButton mFab = null;

    public void show() {
        try {
            mLock.acquire();

            miLocks++;
            if (mbShow == false) {
                showFloat();
            }

            mLock.release();
        }
        catch (InterruptedException e){
        }
    }

    public void release() {
        try {
            mLock.acquire();

            miLocks = Math.max(miLocks - 1, 0);
            if (miLocks == 0) {
                hideFloat();
            }

            mLock.release();
        }
        catch (InterruptedException e){
        }
    }

    public void hideFloat() {
        mbShow = false;
        if (Define.isset(mFab)) {
            mFab.animate()
                    .scaleX(0f).scaleY(0f).alpha(0f)
                    .setDuration(300).start();

            // Removal waits 500 ms so the 300 ms fade can finish; a later hide replaces the pending
            // removal and showFloat() cancels it. Nulling mFab makes the next showFloat() build a
            // fresh button.
            DoTimeoutManager.getInstance().timeOut("WaitFloating", 500, new Runnable() {
                @Override
                public void run() {
                    mFab.setVisibility(View.GONE);
                    ((ViewGroup) mFab.getParent()).removeView(mFab);
                    mFab = null;
                }
            });
        }
    }

    public void showFloat() {
        mbShow = true;
        if (mFab == null) {
            // Requires the main view to hold a FrameLayout with id main_view; the button goes in
            // its bottom-start corner with 16 dp margins, black, half transparent and spinning.
            FrameLayout layout = (FrameLayout) ApplicationSingleton.getSingleton().getMainView().findViewById(R.id.main_view);

            mFab = new SpinFloatingActionButton(ApplicationSingleton.getContext());

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(SystemUtil.dp2px(16), SystemUtil.dp2px(16), SystemUtil.dp2px(16), SystemUtil.dp2px(16));
            layoutParams.gravity = Gravity.BOTTOM | Gravity.START;

            mFab.setBackgroundTintList(ColorStateList.valueOf(ApplicationSingleton.getResources().getColor(R.color.colorBlack)));
            mFab.setLayoutParams(layoutParams);
            mFab.setImageResource(R.drawable.ic_sync_white_24dp);
            mFab.setSize(FloatingActionButton.SIZE_NORMAL);
            mFab.setAlpha(0.5f);
            layout.addView(mFab);

            mFab.goSpin();
        }
        else {
            // Reuses the existing button, undoing a hide still under way; bringToFront keeps it
            // above views added since.
            DoTimeoutManager.getInstance().clearTimeOut("WaitFloating");
            mFab.animate().scaleX(1f).scaleY(1f).alpha(0.5f).setDuration(300).start();
            mFab.setVisibility(View.VISIBLE);
            mFab.bringToFront();
        }
    }
}
