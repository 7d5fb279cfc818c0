package com.torrilia.mygui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher that reports only the text after each change, together with the view it watches.
 */
public abstract class TextChangedListener<T> implements TextWatcher {

    private T mTarget;

    public TextChangedListener(T target) {
        mTarget = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onTextChanged(mTarget, s);
    }

    public abstract void onTextChanged(T target, Editable s);
}
