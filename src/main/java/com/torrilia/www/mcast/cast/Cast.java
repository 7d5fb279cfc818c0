/*
 * Abstract base for a cast target that keeps the target's last status and play queue as JSON and
 * answers queries about them. mStatus holds keys such as pos, duration, position and volume, and
 * mItems holds queue entries with szName, szArtist and szAlbum; subclasses fill both and supply
 * playback through the abstract methods. The getters fall back to 0, empty text or null when
 * either is unset or a key is missing. next and prev move pos in mStatus and then hand the index
 * to the subclass's playQueue, while loadQueue fetches a queue from the server as a promise.
 */
package com.torrilia.www.mcast.cast;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.pager.Pager;

import java.util.UUID;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Cast {

	JSONObject mStatus = null;
	JSONArray mItems = null;

	public String getQueueUuid() { return mszQueueUuid; }
	String mszQueueUuid = "";

	/**
	 * Random per instance, so every cast object gets its own id.
	 */
	public String mszUUID = UUID.randomUUID().toString();


    public abstract String getName();
    public abstract boolean isEnabled();
    public abstract boolean isCasting();
    public abstract boolean isStarted();
    public abstract boolean isEnded();
    public abstract boolean isPlaying();
    public abstract boolean isPaused();

    public abstract boolean init();


    public abstract boolean seek(int iPosition);
    public abstract boolean pause();
    public abstract boolean stop();
    public abstract boolean play();
    public abstract void setVolume(int volume);
    public abstract Promise castQueue( String szType, int iItemId, int iStartPos, int iAlbumSize);


    public abstract Promise playQueue( int iSongIndex );

    public abstract Promise castArray(JSONArray items, int index );





    /**
     * Current queue index read from pos; 0 when there is no status or no pos.
     */
    int getSongIndex() {
        if(!Define.isset(mStatus))
            return 0;
        try {
            return mStatus.getInt("pos");
        }
        catch (JSONException e)
        {
            return 0;
        }
    }


    int getQueueSize() {
        if(!Define.isset(mItems))
            return 0;
        return mItems.length();
    }

    JSONObject getSong()
    {
        if(!Define.isset(mStatus))
            return null;

        if(!Define.isset(mItems))
            return null;

        int iIndex = getSongIndex();
        // An index past the end of the queue gives null rather than an exception.
        if(iIndex >= mItems.length())
        {
            return null;
        }

        try {

            return mItems.getJSONObject(iIndex);

        } catch (JSONException e) {
            return null;
        }
    }

    JSONObject getQueueSongAt(int iSongIndex) {
        if(!Define.isset(mItems))
            return null;
        // An index at or past the queue size returns null; a negative one reaches getJSONObject,
        // which throws, and also ends as null.
        if(iSongIndex >= getQueueSize() )
            return null;
        try {

            return mItems.getJSONObject(iSongIndex);

        } catch (JSONException e) {
            return null;
        }
    }


    String getSongName() {

        JSONObject object = getSong();
        // Empty text when there is no current song or the entry lacks szName; the album and artist
        // getters below follow the same rules.
        if(Define.isset(object)) {
            try {
                return object.getString("szName");
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }

    String getAlbumName() {

        JSONObject object = getSong();
        if(Define.isset(object)) {
            try {
                return object.getString("szAlbum");
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }
    String getArtistName() {

        JSONObject object = getSong();
        if(Define.isset(object)) {
            try {
                return object.getString("szArtist");
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }



    int getDuration() {
        if(!Define.isset(mStatus))
            return 0;
        try {
            return mStatus.getInt("duration");
        }
        catch (JSONException e)
        {
            return 0;
        }
    }
    int getPosition() {
        if(!Define.isset(mStatus))
            return 0;
        try {
            return mStatus.getInt("position");
        }
        catch (JSONException e)
        {
            return 0;
        }
    }
    int getVolume() {
        if(!Define.isset(mStatus))
            return 0;
        try {
            return mStatus.getInt("volume");
        }
        catch (JSONException e)
        {
            // With no status at all the volume reads 0, but a status lacking volume reads 100.
            return 100;
        }
    }

    public Promise loadQueue(String szType, int iItemId)
    {

        final DeferredObject<JSONArray,String, Void> cDeferred = new  DeferredObject<>();

        // Sends the load-album-playlist command for the given type and id. The promise resolves
        // with the response's queue array and rejects with an empty message when the request
        // fails, queue is missing or null, or it is not an array. The result is not stored in
        // mItems.
        ApplicationSingleton.getSingleton().httpQueryJSON(Pager.getSingleton().getRootUrl() + "ajax_query?command=load-album-playlist&sztype="+szType+"&id="+iItemId).done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(final JSONObject result) {

                try {
                        if(!result.isNull("queue"))
                        {
                            cDeferred.resolve(result.getJSONArray("queue"));
                            return;
                        }

                } catch (JSONException e) {
                }
                cDeferred.reject("");
            }
        }).fail(new FailCallback<String>() {
            @Override
            public void onFail(String result) {

                cDeferred.reject("");
            }
        });

        return cDeferred.promise();
    }

    public Promise next() {
        DeferredObject<Void,String, Void> cDeferred = new  DeferredObject<>();
        // Status and queue are both needed; without either, an already rejected promise is
        // returned and nothing plays.
        if(!Define.isset(mStatus))
            return cDeferred.reject("");
        if(!Define.isset(mItems))
            return cDeferred.reject("");
        int index = 0;
        try {
            // Advances and wraps: with 5 items and pos 4 the index becomes 5, which is not below
            // 5, so it goes back to 0. State 2 and the new pos are written before playQueue, so
            // the status already points at the target. If pos is missing, getInt throws before the
            // assignment and index stays 0.
            index = mStatus.getInt("pos")+ 1;
            int length = mItems.length();
            if(index>=length)
                index = 0;
            mStatus.put("state", 2);
            mStatus.put("pos", index);
        }
        catch (JSONException e)
        {

        }

        return playQueue( index );
    }

    public Promise prev() {
        DeferredObject<Void,String, Void> cDeferred = new  DeferredObject<>();
        if(!Define.isset(mStatus))
            return cDeferred.reject("");
        if(!Define.isset(mItems))
            return cDeferred.reject("");
        int index = 0;
        try {
            // Steps back without wrapping: pos 0 gives -1, clamped to 0, so the first song plays
            // again.
            index = mStatus.getInt("pos")-1;
            if(index<0)
                index = 0;
            mStatus.put("state", 2);
            mStatus.put("pos", index);
        }
        catch (JSONException e)
        {

        }

        return playQueue( index );



    }
}
