/*
 * A text view whose typeface is loaded from an asset path, given either by the typeface XML
 * attribute or later through setFontName. In the layout editor preview the attribute is not read.
 */
package com.torrilia.mygui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class TypeFacedTextView extends TextView
{
    public TypeFacedTextView(Context context)
    {
        super(context);

        if (isInEditMode())
        {
            return;
        }
    }

    public  TypeFacedTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        if (isInEditMode())
        {
            return;
        }

        // Only the typeface attribute is read. The array is recycled right after, so it must not
        // be used past that point.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypeFacedTextView);
        String szFont = a.getString(R.styleable.TypeFacedTextView_typeface);
        a.recycle();
        // With no typeface attribute the view keeps its default typeface.
        if( szFont != null )
        {
            Typeface font = Typeface.createFromAsset(context.getAssets(), szFont);
            setTypeface(font);
        }
    }
    public void setFontName( String szFontName )
    {
        // A null name keeps the current typeface. Each call loads the asset again, so nothing is
        // cached between calls.
        if( szFontName != null )
        {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(),szFontName);
            setTypeface(font);
        }
    }
}
