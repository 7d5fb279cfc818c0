package com.torrilia.mygui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Full screen dim layer that the pager lays over its pages.
 */
public class OverlayLayout extends FrameLayout {

    public OverlayLayout(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
