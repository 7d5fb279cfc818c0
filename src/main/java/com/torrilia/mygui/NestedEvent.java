/*
 * Mutable holder for a vertical scroll offset and the largest offset it may reach.
 */
package com.torrilia.mygui;

public class NestedEvent {

    public int  miScrollY    = 0;
    public int  miMaxScrollY = 0;

    public NestedEvent(int iScrollY, int iMaxScrollY) {
        this.miScrollY = iScrollY;
        this.miMaxScrollY = iMaxScrollY;
    }

}
