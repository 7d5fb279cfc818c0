package com.torrilia.mygui;

/**
 * Told by KeyboardHeightProvider when the soft keyboard height changes.
 */
public interface KeyboardHeightObserver {
    /**
     * @param height      keyboard height in pixels, 0 when it is closed.
     * @param orientation Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
