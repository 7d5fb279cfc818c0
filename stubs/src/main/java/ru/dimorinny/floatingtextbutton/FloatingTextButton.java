package ru.dimorinny.floatingtextbutton;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Stand-in for FloatingTextButton (ru.dimorinny:floating-text-button), which no registry
 * serves: a plain button view that shows its text (android:text in the layout).
 */
public class FloatingTextButton extends AppCompatButton {

    public FloatingTextButton(Context context) {
        super(context);
    }

    public FloatingTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
