/*
 * Lays a zero-width, full-height popup with adjust-resize soft input over the activity, so the
 * keyboard shrinks the popup's visible frame. Each global layout of the popup's view recomputes
 * the keyboard height as the screen height minus that frame's bottom. start() must be called once
 * the activity window has a token; each height change is posted as a KeyboardEvent and passed to
 * the optional observer with the current orientation.
 */
package com.torrilia.mygui;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import org.greenrobot.eventbus.EventBus;

/**
 * Measures the soft keyboard with an invisible full height popup that the keyboard resizes, and
 * tells the observer and the EventBus (KeyboardEvent) when its height changes.
 */
public class KeyboardHeightProvider extends PopupWindow {
    private final Activity mActivity;
    private final View mPopupView;
    private KeyboardHeightObserver mObserver = null;
    /**
     * Last height reported; starting at 0 means a closed keyboard on the first layout posts
     * nothing.
     */
    private int miKeyboardHeight = 0;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        mActivity = activity;
        mPopupView = new View(activity);
        setContentView(mPopupView);
        // Adjust-resize makes the popup's window shrink when the keyboard opens, which is what the
        // measurement reads.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The popup's window is laid out together with the input method, so its frame follows the
        // keyboard.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Zero width keeps the popup from showing over the activity's content.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
        mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                handleOnGlobalLayout();
            }
        });
    }

    /**
     * Shows the popup once the activity's window exists; without a window token nothing happens.
     */
    public void start() {
        View parent = mActivity.findViewById(android.R.id.content);
        if (!isShowing() && parent != null && parent.getWindowToken() != null) {
            showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        mObserver = observer;
    }

    private void handleOnGlobalLayout() {
        Point screenSize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect rect = new Rect();
        mPopupView.getWindowVisibleDisplayFrame(rect);
        // Example: screen height 1920 and frame bottom 1200 give 720 px; a frame reaching past the
        // display size is clamped to 0.
        int iHeight = Math.max(0, screenSize.y - rect.bottom);
        // Unchanged heights are dropped, so layouts that do not move the keyboard post nothing.
        if (iHeight == miKeyboardHeight) {
            return;
        }
        miKeyboardHeight = iHeight;
        EventBus.getDefault().post(new KeyboardEvent(iHeight > 0, iHeight));
        if (mObserver != null) {
            mObserver.onKeyboardHeightChanged(iHeight, mActivity.getResources().getConfiguration().orientation);
        }
    }
}
