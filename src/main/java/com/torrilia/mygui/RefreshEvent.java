/*
 * Carries the uuid read from a PagerLayer when the event is built.
 */
package com.torrilia.mygui;

import com.torrilia.mygui.pager.PagerLayer;

public class RefreshEvent {
    public final String mPageUuid;
    public RefreshEvent(PagerLayer view){
        mPageUuid =view.getUuid();
    }
}
