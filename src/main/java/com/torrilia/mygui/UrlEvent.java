/*
 * Immutable holder carrying a single URL string fixed at construction.
 */
package com.torrilia.mygui;

public class UrlEvent
{
    public final String mszUrl;

    public UrlEvent(String szUrl)
    {
        mszUrl = szUrl;
    }
}
