/*
 * Reports itself as never enabled, casting, started or playing; each control method returns false
 * or does nothing, and the queue methods hand back promises that never settle.
 */
package com.torrilia.www.mcast.cast;

import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;

public class CastGoogleHome extends Cast
{
    public static String        CAST_NAME = "Google Home";

    public CastGoogleHome()
    {

    }

    @Override
    public boolean init() {
        return true;
    }

    @Override
    public String getName() {
        return CAST_NAME;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isCasting() {
        return false;
    }

    @Override
    public boolean stop() {
        return false;
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isEnded() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean play() {
        return false;
    }

    @Override
    public boolean pause() {
        return false;
    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public boolean seek(int pos) {
        return false;
    }

    @Override
    public Promise playQueue(int pos) {
        // The deferred behind each returned promise is held by no other code, so it never resolves
        // or rejects and callbacks attached to it never run.
        return new DeferredObject().promise();
    }

    @Override
    public Promise castArray(JSONArray pArray, int pos) {
        return new DeferredObject().promise();
    }

    @Override
    public Promise castQueue (final String szType, final int iItemId, final int iStartPos, final int iAlbumSize)
    {
        return new DeferredObject().promise();
    }
}
