/*
 * Event carrying an integer code; BadgeService stops itself on STOP_SERVICE.
 */
package com.torrilia.www.mcast;

public class BadgeEvent {
    final public static int STOP_SERVICE = 1;
    public int miEvent;

    public BadgeEvent(int event) {
        miEvent = event;
    }
}
