/*
 * Floating action button that shows a PlayPauseDrawable and starts in the play shape. toogle asks
 * the Player singleton whether it is playing, moves the icon to the other shape and tells the
 * player to pause or play. play and pause change only the icon, so that callers can follow changes
 * in the player's state.
 */
package com.torrilia.www.mcast;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torrilia.www.mcast.player.Player;

public class PlayPauseButton extends FloatingActionButton
{
    PlayPauseDrawable mDrawable = new PlayPauseDrawable();

    public PlayPauseButton(final Context context)
    {
        this(context, null, 0);
    }

    public PlayPauseButton(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PlayPauseButton(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        setImageDrawable(mDrawable);
        mDrawable.transformToPlay(false);
    }

    public void toogle()
    {
        if(Player.getSingleton().isPlaying())
        {
            // The icon changes before the player is called, so it shows the new state even while
            // the player call is still running.
            mDrawable.transformToPlay(true);
            Player.getSingleton().pause();
        }
        else
        {
            mDrawable.transformToPause(true);
            Player.getSingleton().play();
        }
    }

    public void play()
    {
        mDrawable.transformToPause(true);
    }

    public void pause()
    {
        mDrawable.transformToPlay(true);
    }
}
