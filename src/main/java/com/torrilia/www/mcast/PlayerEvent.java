/*
 * Carries a song as JSON together with either a player state or a poster bitmap.
 */
package com.torrilia.www.mcast;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class PlayerEvent
{
    public PlayerEvent(final JSONObject pSong, final int iState)
    {
        mpSong = pSong;
        miState = iState;
        mPoster = null;
    }

    public PlayerEvent(final JSONObject pSong, final Bitmap poster)
    {
        mpSong = pSong;
        // This constructor leaves miState at its default of 0.
        mPoster = poster;
    }

    public JSONObject getSong()
    {
        return mpSong;
    }

    JSONObject mpSong;

    public Bitmap mPoster;
    public int miState;
}
