package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Stand-in for the MaterialIconView of the Material icon library
 * (net.steamcrafted:materialiconlib), which no registry serves: an image view whose icon is
 * the solid placeholder of its IconValue. An android:src given in a layout shows until
 * setIcon is called.
 */
public class MaterialIconView extends AppCompatImageView {

    public MaterialIconView(Context context) {
        super(context);
    }

    public MaterialIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIcon(MaterialDrawableBuilder.IconValue icon) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(icon.miColor);
        int iSize = Math.round(24 * getResources().getDisplayMetrics().density);
        shape.setSize(iSize, iSize);
        setImageDrawable(shape);
    }
}
