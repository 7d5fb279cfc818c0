/*
 * Hands out increasing int IDs from one atomic counter; the first call returns 2.
 */
package com.torrilia.www.mcast;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID
{
    private final static AtomicInteger counter = new AtomicInteger(1);
    public static int getID()
    {
        return counter.incrementAndGet();
    }
}
