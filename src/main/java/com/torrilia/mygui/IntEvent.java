package com.torrilia.mygui;

/**
 * This is the event that is communicated through the Event Bus.
 * It stores one integer.
 */
public class IntEvent {
    public final int miEvent;

    public IntEvent(int iEvent){
        miEvent = iEvent;
    }
}
