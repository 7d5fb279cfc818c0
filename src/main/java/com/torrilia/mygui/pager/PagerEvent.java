/*
 * A message posted through EventBus to describe a pager event, with its event code, the uuid of
 * the page it concerns, a URL, and x, y and scroll positions. Each constructor fills the values it
 * is not given with "" or 0. Only mbAck can change after construction.
 */
package com.torrilia.mygui.pager;

public class PagerEvent
{
    public final String mPageUuid;
    public final int miEvent;

    public final String mszUrl;
    /**
     * Not final and always false at first, so a receiver can set it on the posted object.
     */
    public boolean      mbAck;

    public final int miX;
    public final int miY;
    public final int miScrollY;


    /**
     * Without a page, mPageUuid stays "" rather than null.
     */
    public PagerEvent(int miEvent)
    {
        this.mPageUuid = "";
        this.miEvent = miEvent;
        this.mszUrl = "";
        mbAck = false;
        miX = 0;
        miY = 0;
        miScrollY = 0;
    }

    public PagerEvent(int miEvent, String szUrl)
    {
        this.mPageUuid = "";
        this.miEvent = miEvent;
        this.mszUrl = szUrl;
        mbAck = false;
        miX = 0;
        miY = 0;
        miScrollY = 0;
    }

    /**
     * pPage must not be null, because its uuid is read at once.
     */
    public PagerEvent(PagerLayer pPage, int miEvent)
    {
        this.mPageUuid = pPage.getUuid();
        this.miEvent = miEvent;
        this.miX = 0;
        this.miY = 0;
        this.miScrollY = 0;
        this.mbAck = false;
        this.mszUrl = "";
    }

    public PagerEvent(PagerLayer pPage, int miEvent, int iX, int iY, int iScrollY)
    {
        this.mPageUuid = pPage.getUuid();
        this.miEvent = miEvent;
        miX = iX;
        miY = iY;
        miScrollY = iScrollY;
        mbAck = false;
        mszUrl = "";
    }
}
