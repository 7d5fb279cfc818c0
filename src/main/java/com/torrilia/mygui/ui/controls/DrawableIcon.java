/*
 * Image view built on AppCompatImageView; each constructor calls init after the superclass, and
 * init does nothing, so the view behaves like its superclass.
 */
package com.torrilia.mygui.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class DrawableIcon extends AppCompatImageView {
    public DrawableIcon(Context context)
    {
        super(context);
        init(context);
    }

    public DrawableIcon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public DrawableIcon(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
    }
}
