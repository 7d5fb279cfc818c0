package com.torrilia.mygui;

/**
 * This is the event that is communicated through the Event Bus.
 * It tells whether the keyboard is shown and its height.
 */
public class KeyboardEvent {
    public final int miHeight;
    public final boolean mbShow;

    public KeyboardEvent(boolean bShow, int iHeight){
        mbShow = bShow;
        miHeight = iHeight;
    }
}
