/*
 * Drives a Chromecast receiver app over one custom message namespace and mirrors its playback
 * state locally in mStatus and mItems. Every send first passes through sessionInit, which requests
 * a cast session on the UI thread when none exists, so the first command also starts casting.
 * Control methods update mStatus ahead of the reply, set mbLockStatus and send a query. The
 * receiver's ack-query reply, matched by szQueryUuid through mAckMap, resolves that query and
 * clears the lock, while a watchdog thread rejects it after CAST_TIMEOUT. Incoming status and
 * timeupdate-player messages refresh mStatus only while no query holds the lock, and changes are
 * announced as CastEvent posts on the EventBus.
 */
package com.torrilia.www.mcast.cast;

import android.util.Log;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.CastEvent;
import com.torrilia.mygui.Define;
import com.torrilia.mygui.Notific;
import com.torrilia.mygui.Timer;
import com.torrilia.mygui.chromecast.CallbackContext;
import com.torrilia.mygui.chromecast.ChromecastConnection;
import com.torrilia.mygui.pager.Pager;
import com.torrilia.www.mcast.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CastChromeCast extends Cast
{
    public static String        CAST_NAME = "ChromeCast";
    public static String        CAST_APP = "YOUR_CAST_APP_ID";
    public static String        CAST_NAMESPACE = "urn:x-cast:com.ververt.chromecast.homecastmusic";
    /**
     * Reply window for queries in milliseconds: 60 * 1000 = 60000, polled every 100 ms by the
     * watchdog in sendMessageQuery.
     */
    public static int           CAST_TIMEOUT = 60 * 1000;
    /**
     * Set when a session is joined and cleared when it ends; isCasting and sessionInit test it, so
     * while it is null the next send requests a new session.
     */
    CastSession                 mCastSession;
    ChromecastConnection        mConnection; //Mobile->Chromecast
    CallbackContext             mCallBack;
    boolean                     mbInit = false;
    boolean                     mbCanCast = false;
    /**
     * True while a local command awaits its acknowledgement; onReceiveMessage then ignores status
     * and timeupdate-player, so the values written into mStatus ahead of the reply are not
     * overwritten by receiver reports sent before the command took effect.
     */
    boolean                     mbLockStatus = false;
    /**
     * Pending queries keyed by their szQueryUuid; its monitor also guards mAckMapCommand, and the
     * two maps change together in addCastCommand, removeCastCommand and clearCastCommand.
     */
    HashMap<String, DeferredObject> mAckMap = new HashMap<>();
    /**
     * Command name to the uuids of its pending queries; sendMessageQuery clears a command's list
     * before adding its new uuid, so a newer query of the same name replaces the older one.
     */
    Map<String, List<String>>       mAckMapCommand = new HashMap<>();

    public CastChromeCast()
    {
        mbInit = false;
        // Every message arriving on the registered namespace is handed to onReceiveMessage by this
        // listener.
        mConnection = new ChromecastConnection (ApplicationSingleton.getMainActivity(), CAST_APP,  new ChromecastConnection.Listener()
        {

            @Override
            public void onMessageReceived(CastDevice castDevice, String namespace, String message)
            {
                onReceiveMessage (message);
            }

            @Override
            public void onSessionUpdate(JSONObject json)
            {
            }

            @Override
            public void onSessionEnd(JSONObject json)
            {
                onSessionUpdate (json);
                // Clearing the session makes isCasting false and makes sessionInit request a fresh
                // session on the next send.
                mCastSession = null;
                EventBus.getDefault().post (new CastEvent (CastEvent.CAST_STOP, 0));
            }

            @Override
            public void onSessionRejoin(JSONObject json)
            {
            }

            @Override
            public void onReceiverAvailableUpdate(boolean available)
            {
                // Only the true case is announced; losing the receiver just clears the flag that
                // isEnabled returns.
                mbCanCast = available;
                if (available)
                    EventBus.getDefault().post (new CastEvent (CastEvent.CAST_ENABLE, 0));
            }

            @Override
            public void onMediaLoaded(JSONObject json)
            {

            }

            @Override
            public void onMediaUpdate(JSONObject json)
            {
            }
        });
        // The namespace listener is registered here before initialize and again on each join in
        // sessionInit.
        mConnection.getChromecastSession().addMessageListener(CAST_NAMESPACE);
        mConnection.initialize (CAST_APP);
    }

    @Override
    public boolean init()
    {
        return true;
    }

    @Override
    public String   getName()
    {
        return CAST_NAME;
    }

    @Override
    public boolean isEnabled()
    {
        return mbCanCast;
    }

    @Override
    public boolean isCasting()
    {
        // Casting is tied to having a joined session, not to the playback state.
        return (Define.isset (mCastSession));
    }

    @Override
    public boolean stop()
    {
        mConnection.endSession (true, null);
        return true;
    }

    @Override
    public boolean isStarted()
    {
        // State codes come from the receiver's status: 2, 4 and 8 count as started, 4 alone as
        // playing, 8 as paused and 16 as ended; a missing status or a missing state key yields
        // false.
        if (Define.isset (mStatus))
        {
            try
            {
                int     iState = mStatus.getInt ("state");
                if (iState == 2 || iState == 4 || iState == 8)
                    return true;
            }
            catch (JSONException e){}
        }
        return false;
    }

    @Override
    public boolean isPlaying()
    {
        if (Define.isset (mStatus))
        {
            try
            {
                int     iState = mStatus.getInt ("state");
                if (iState == 4)
                    return true;
            }
            catch (JSONException e){}
        }
        return false;
    }

    @Override
    public boolean isEnded()
    {
        if (Define.isset (mStatus))
        {
            try
            {
                if (mStatus.getInt ("state") == 16)
                    return true;
            }
            catch (JSONException e){}
        }
        return false;
    }

    @Override
    public boolean isPaused()
    {
        if (Define.isset (mStatus))
        {
            try
            {
                if (mStatus.getInt ("state") == 8)
                    return true;
            }
            catch (JSONException e){}
        }
        return false;
    }

    @Override
    public boolean play()
    {
        // Writes state 2 into the current song and into mStatus before the receiver answers, so
        // the UI shows the change at once, and mbLockStatus keeps incoming reports from undoing it
        // until the ack.
        JSONObject item = getSong();
        if (item == null)
            return false;
        mbLockStatus = true;
        try
        {
            // Replaying a finished queue restarts from the first item: with 5 items, index 4 and
            // state 16, pos is reset to 0 and getSong is read again. isEnded is false when mStatus
            // is null, so the put here is only reached with a status present.
            if (getSongIndex() == getQueueSize() - 1 && isEnded())
            {
                mStatus.put ("pos", 0);
                item = getSong();
            }
            item.put ("state", 2);
            if (Define.isset (mStatus))
                mStatus.put ("state", 2);
        }
        catch (JSONException e) {}
        EventBus.getDefault().post (new CastEvent (3,  0));
        sendMessageQuery (CAST_TIMEOUT,"play", null)
            .done (new DoneCallback<String>() {
                @Override
                public void onDone(String s) {
                    mbLockStatus = false;
                    EventBus.getDefault().post (new CastEvent (3, 0));
                }
            })
            .fail (new FailCallback () {
                @Override
                public void onFail(Object o) {
                    // The reject value is true for a timeout or failed send and false when
                    // clearCastCommand dropped this query for a newer one of the same command; on
                    // false the lock stays set, because the newer query now owns it.
                    if ((Boolean)o == true)
                        mbLockStatus = false;
                }
            });
        return true;
    }

    @Override
    public boolean pause()
    {
        JSONObject item = getSong();
        if (item == null)
            return false;
        mbLockStatus = true;
        try
        {
            // Same pattern as play, with state 8, the value isPaused checks.
            item.put ("state", 8);
            if (Define.isset (mStatus))
                mStatus.put ("state", 8);
        }
        catch (JSONException e) {}
        sendMessageQuery (CAST_TIMEOUT,"pause", null)
            .done (new DoneCallback<String>() {
                @Override
                public void onDone(String s) {
                    mbLockStatus = false;
                    EventBus.getDefault().post (new CastEvent (7, 0));
                }
            })
            .fail (new FailCallback () {
                @Override
                public void onFail(Object o) {
                    if ((Boolean)o == true)
                        mbLockStatus = false;
                }
            });

        return true;
    }

    @Override
    public void setVolume(final int volume)
    {
        JSONObject  data = new JSONObject();
        try
        {
            // Only the lock is set here; no volume value is written into mStatus locally.
            mbLockStatus = true;
            data.put ("volume", volume);
            sendMessageQuery (CAST_TIMEOUT,"volume", data)
                .done (new DoneCallback<String>() {
                    @Override
                    public void onDone(String s) {
                        mbLockStatus = false;
                    }
                })
                .fail (new FailCallback () {
                    @Override
                    public void onFail(Object o) {
                        if ((Boolean)o == true)
                            mbLockStatus = false;
                    }
                });
        }
        catch (JSONException e) {}
    }

    @Override
    public boolean seek(final int pos)
    {
        // Returns false without sending when no receiver status is known, since the new position
        // is written into mStatus.
        if (!Define.isset (mStatus))
            return false;
        mbLockStatus = true;
        JSONObject  form = new JSONObject();
        try
        {
            form.put ("position", pos);
            // mStatus takes the new position and state 2 ahead of the reply, as in play.
            mStatus.put ("position", pos);
            mStatus.put ("state", 2);
        }
        catch (JSONException e) {e.printStackTrace();}
        EventBus.getDefault().post (new CastEvent (3,  0));
        sendMessageQuery( CAST_TIMEOUT, "position", form)
                .done (new DoneCallback<String>() {
                    @Override
                    public void onDone(String s) {
                        mbLockStatus = false;
                    }
                })
                .fail (new FailCallback () {
                    @Override
                    public void onFail(Object o) {
                        if ((Boolean)o == true)
                            mbLockStatus = false;
                    }
                });
        return true;
    }

    @Override
    public Promise playQueue (final int iPos)
    {
        final DeferredObject cDeferred = new DeferredObject();
        // Rejects without sending when no status is known, because type and id are copied from
        // mStatus.
        if (!Define.isset (mStatus))
            return cDeferred.reject ("");
        mbLockStatus = true;
        JSONObject form = new JSONObject();
        try
        {
            // Example: iPos 3 sends type and id from mStatus with pos 3 and streampos 0, and
            // locally sets pos 3, position 0 and state 2.
            form.put("type", mStatus.getString("type"));
            form.put("id", mStatus.getString("id"));
            form.put("pos", iPos);
            form.put("streampos", 0);
            mStatus.put ("pos", iPos);
            mStatus.put ("position", 0);
            mStatus.put ("state", 2);
        }
        catch (JSONException e){e.printStackTrace();}
        EventBus.getDefault().post (new CastEvent (32,  0));
        // A separate deferred is returned so callers see a plain resolve or reject with an empty
        // string, whatever value the query itself ended with.
        sendMessageQuery( CAST_TIMEOUT,"play-queue", form)
                .done (new DoneCallback<String>() {
                    @Override
                    public void onDone(String s) {
                        mbLockStatus = false;
                        EventBus.getDefault().post (new CastEvent (1,  0));
                        cDeferred.resolve ("");
                    }
                })
                .fail (new FailCallback () {
                    @Override
                    public void onFail(Object o) {
                        if ((Boolean)o == true)
                            mbLockStatus = false;
                        cDeferred.reject ("");
                    }
                });
        return cDeferred.promise();
    }

    //region Session

    public Promise sessionInit()
    {
        final DeferredObject cDeferred = new DeferredObject();

        // With a session already joined the promise resolves at once; otherwise the request runs
        // on the UI thread and the promise settles from its callbacks.
        if (!Define.isset (mCastSession))
        {
            ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    mConnection.requestSession(new ChromecastConnection.RequestSessionCallback()
                    {

                        @Override
                        public void onJoin(CastSession castSession)
                        {

                            mCastSession = castSession;
                            // Re-registered on each join so messages on CAST_NAMESPACE reach
                            // onReceiveMessage for the new session.
                            mConnection.getChromecastSession().addMessageListener(CAST_NAMESPACE);
                            // The command that asked for the session goes first; then the queue on
                            // the receiver (the one just cast, if it was cast-array) is pulled into
                            // mItems and mStatus.
                            cDeferred.resolve(mCastSession);
                            loadCurrentQueue();
                            EventBus.getDefault().post (new CastEvent (CastEvent.CAST_START, 0));
                        }

                        @Override
                        public void onError(int iErrorCode)
                        {
                            cDeferred.reject("Cast error");
                        }

                        @Override
                        public void onCancel()
                        {
                            cDeferred.reject("Cast cancel");
                        }
                    });
                }
            });
            return  cDeferred.promise();
        }
        return cDeferred.resolve(mCastSession);
    }

    @Override
    public Promise castArray (JSONArray items, int pos)
    {
        final DeferredObject cDeferred = new DeferredObject();

        // A fresh queue_uuid is generated for every cast and sent along with the queue.
        mszQueueUuid = UUID.randomUUID().toString();
        JSONObject form = new JSONObject();
        try
        {
            form.put("type", "playlist");
            form.put("pos", pos);
            form.put("queue", items);
            form.put("queue_uuid", mszQueueUuid);

            // mItems and mStatus.pos are set before sending so getSong and the UI reflect the new
            // queue immediately; mStatus is created if absent so the put has a target.
            mItems = items;
            if (!Define.isset (mStatus))
                mStatus = new JSONObject();
            mStatus.put ("pos", pos);
        }
        catch (JSONException e){e.printStackTrace();}
        EventBus.getDefault().post (new CastEvent (32,  0));
        // If no session exists yet, this send triggers the session request, and the join then
        // reloads the queue from the receiver after this query is released.
        sendMessageQuery( CAST_TIMEOUT, "cast-array", form)
                .done (new DoneCallback<String>() {
                    @Override
                    public void onDone(String s) {
                        EventBus.getDefault().post (new CastEvent (32,  0));
                        cDeferred.resolve("");
                    }
                })
                .fail (new FailCallback () {
                    @Override
                    public void onFail(Object o) {
                        if ((Boolean)o == true)
                            mbLockStatus = false;
                        cDeferred.reject ("");
                    }
                });
        return cDeferred.promise();
    }

    @Override
    public Promise castQueue(final String szType, final int iItemId, final int iStartPos, final int iAlbumSize)
    {
        final DeferredObject cDeferred = new DeferredObject();
        // loadQueue supplies the items for szType and iItemId; castArray then runs on the UI
        // thread, and a network error notice is shown whether loading or casting fails.
        loadQueue (szType, iItemId)
                .done (new DoneCallback<JSONArray>()
                {
                    @Override
                    public void onDone(final JSONArray pQueue)
                    {
                        ApplicationSingleton.getMainActivity().runOnUiThread (new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                castArray (pQueue, iStartPos)
                                    .done (new DoneCallback<String>()
                                    {
                                        @Override
                                        public void onDone(String szMessage)
                                        {
                                            cDeferred.resolve ("");
                                        }
                                    })
                                    .fail (new FailCallback<String>() {
                                        @Override
                                        public void onFail(String s) {
                                            Notific.getSingleton().error (ApplicationSingleton.getString (R.string.szErrorNetwork));
                                            cDeferred.reject ("");
                                        }
                                    });
                            }
                        });
                    }
                })
                .fail (new FailCallback<String>()
                {
                    @Override
                    public void onFail(String s)
                    {
                        Notific.getSingleton().error (ApplicationSingleton.getString (R.string.szErrorNetwork));
                        cDeferred.reject ("");
                    }
                });
        return cDeferred.promise();
    }

    /**
     * Pulls the receiver's queue in pages through query-queue, appending each page's items and
     * chaining the next request from the reply's start plus count until size is reached; only then
     * are mItems and mStatus replaced and an event posted, so a partial queue is never exposed.
     * Example with size 250 and iCount 100: requests start at 0, 100 and 200, and a last page of
     * count 50 brings start to 250, which ends the chain.
     */
    void loadQueuePart (final int iStart, final int iCount, final JSONArray queue)
    {
        JSONObject  form = new JSONObject();

        try
        {
            form.put ("iStart", iStart);
            form.put ("iCount", iCount);
            sendMessageQuery(CAST_TIMEOUT, "query-queue", form)
                    .done (new DoneCallback<String>() {
                        @Override
                        public void onDone(String szData) {
                            // An empty reply, or one without a queue object, ends the chain with
                            // nothing stored.
                            if (!Define.isset (szData))
                                return ;
                            try {
                                JSONObject data = new JSONObject (szData);
                                if (!data.isNull("queue")) {
                                    data = data.getJSONObject("queue");
                                    int iQueueStart = data.getInt("start");
                                    int iQueueCount = data.getInt("count");
                                    int iSize = data.getInt("size");

                                    // Exactly count items are copied from the reply's items array.
                                    for (int i = 0; i < iQueueCount; i++)
                                        queue.put(data.getJSONArray("items").get(i));
                                    iQueueStart += iQueueCount;
                                    // Request the next chunk with the originally requested size
                                    if (iQueueStart < iSize)
                                        loadQueuePart(iQueueStart, iCount, queue);
                                    else
                                    {
                                        mItems = queue;
                                        mStatus = data.getJSONObject("status");
                                        EventBus.getDefault().post (new CastEvent (1,  0));
                                    }
                                }
                            } catch (JSONException e) {}
                        }
                    })
                    .fail (new FailCallback<String>() {
                        // A failed or replaced page request just stops the chain, leaving the
                        // previous mItems and mStatus in place.
                        @Override
                        public void onFail(String s) {
                        }
                    });
        }
        catch (JSONException e) {}
    }

    void loadCurrentQueue()
    {
        JSONArray queue = new JSONArray ();

        // Rejecting any pending query-queue request cuts off an older paging chain, since its done
        // callback then never fires and it asks for no further page.
        clearCastCommand ("query-queue");
        loadQueuePart (0, 100, queue);
    }

    //endregion

    //region Message
    void onReceiveMessage (String message)
    {
        Log.e ("TAG", message);
        try
        {
            // An absent szCommand leaves it empty, which matches none of the branches below unless
            // szOriginalCommand replaces it.
            String szCommand = "";
            JSONObject  data = new JSONObject (message);

            if (!data.isNull ("szCommand"))
                szCommand = data.getString ("szCommand");
            // Replies carry the query uuid in data.szQueryUuid; the matching deferred resolves
            // with the data object as a string, and removeCastCommand then only unlinks it because
            // it is no longer pending. An unknown uuid, such as one already timed out, is ignored.
            if (szCommand.equals ("ack-query"))
            {
                String szQueryUuid = data.getJSONObject ("data").getString("szQueryUuid");
                synchronized(mAckMap)
                {
                    DeferredObject  defered = mAckMap.get (szQueryUuid);
                    if (Define.isset (defered))
                    {
                        defered.resolve (data.getJSONObject("data").toString());
                        removeCastCommand (szQueryUuid);
                    }
                }
            }
            // An ack names the command it answers in szOriginalCommand, so an ack for a status
            // query is also handled as a status message below.
            if (!data.isNull ("data"))
            {
                JSONObject subData = data.getJSONObject("data");

                if (!subData.isNull("szOriginalCommand"))
                    szCommand = subData.getString ("szOriginalCommand");
            }
            // A full status replaces mStatus only when no local command holds the lock.
            if (szCommand.equals ("status") && mbLockStatus == false)
            {
                mStatus = data.getJSONObject ("data");
                EventBus.getDefault().post (new CastEvent (32, 0));
            }
            if (szCommand.equals ("started"))
            {
                EventBus.getDefault().post (new CastEvent (3,  0));
            }
            if (szCommand.equals ("timeupdate-player") && mbLockStatus == false)
            {
                // When a status is held, a change of pos, or of state to 8, 4 or 2, posts its own
                // event; the message then always becomes mStatus and event 5 follows. A missing
                // pos or state key throws, and the rest of the message is skipped.
                JSONObject subData = data.getJSONObject ("data");

                if (Define.isset (mStatus))
                {
                    if (subData.getInt ("pos") != mStatus.getInt ("pos"))
                    {
                        mStatus = data.getJSONObject("data");
                        EventBus.getDefault().post (new CastEvent (32, 0));
                    }
                    if (subData.getInt ("state") != mStatus.getInt("state"))
                    {
                        mStatus = data.getJSONObject("data");
                        if (subData.getInt ("state") == 8)
                            EventBus.getDefault().post (new CastEvent (7,  0));
                        if (subData.getInt ("state") == 4)
                            EventBus.getDefault().post (new CastEvent (4,  0));
                        if (subData.getInt ("state") == 2)
                            EventBus.getDefault().post (new CastEvent (3,  0));
                    }
                }
                mStatus = data.getJSONObject ("data");
                EventBus.getDefault().post (new CastEvent (5,  0));
            }
        }
        catch (JSONException e)  {}
    }

    /**
     * Wraps a command as szCommand, szUrlLocal, szUuid and optional data and sends it without
     * registering an ack, so the promise resolves as soon as the session accepts the string.
     */
    public Promise sendMessage(final String szCommand, JSONObject pData)
    {
        final DeferredObject cDeferred = new DeferredObject();
        final String    szUuid = UUID.randomUUID().toString();

        JSONObject form = new JSONObject();
        try
        {
            form.put ("szCommand", szCommand);
            form.put ("szUrlLocal", Pager.getSingleton().getRootUrl());
            form.put ("szUuid", szUuid);
            if (Define.isset (pData))
                form.put ("data", pData);
        }
        catch (JSONException e) {
            return cDeferred.reject ("");
        }
        return sendMessageString (form.toString());
    }

    public Promise sendMessage(final String szMessage)
    {
        return sendMessageString (szMessage);
    }

    /**
     * All outgoing messages pass through here, after sessionInit, which may first request a
     * session. The promise resolves with the sent string once it is handed to the session on the
     * UI thread, not when the receiver replies, and rejects with an empty string if no session is
     * obtained.
     */
    public Promise sendMessageString(final String szMessage)
    {
        final DeferredObject cDefered = new DeferredObject();

        this.sessionInit()
                .done (new DoneCallback<CastSession>()
                {
                    @Override
                    public void onDone(final CastSession pSession)
                    {
                        ApplicationSingleton.getMainActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                pSession.sendMessage (CAST_NAMESPACE, szMessage);
                                cDefered.resolve (szMessage);
                            }
                        });
                    }
                })
                .fail (new FailCallback<String>() {
                    @Override
                    public void onFail(String s) {
                        cDefered.reject ("");
                    }
                });
        return cDefered.promise();
    }

    public Promise sendMessageCommand(final String szCommand)
    {
        return sendMessageCommand (szCommand, null);
    }

    public Promise sendMessageCommand(final String szCommand, JSONObject pData)
    {
        return sendMessageCommand (szCommand, pData, true);
    }

    public Promise sendMessageCommand(final String szCommand, JSONObject pData, boolean bWithCallback)
    {
        return sendMessageCommand (szCommand, UUID.randomUUID().toString(), pData, bWithCallback, true);
    }

    /**
     * Builds the envelope with the caller's szUuid and sends it through sendMessageString; unlike
     * sendMessageQuery, no ack is tracked.
     */
    public Promise sendMessageCommand (final String szCommand, final String szUuid, JSONObject pData, final boolean bWithCallback, final boolean bMaster)
    {
        final DeferredObject cDeferred = new DeferredObject();

        JSONObject form = new JSONObject();
        try
        {
            form.put ("szCommand", szCommand);
            form.put ("szUrlLocal", Pager.getSingleton().getRootUrl());
            form.put("szUuid", szUuid);
            if (Define.isset (pData))
                form.put ("data", pData);
        }
        catch (JSONException e) {
            return cDeferred.reject ("");
        }
        return sendMessageString (form.toString());
    }
    //endregion

    void clearCastCommand (String szCommand)
    {
        synchronized (mAckMap)
        {
            List<String> cList = mAckMapCommand.get (szCommand);
            if (cList != null)
            {
                for (int i = 0; i < cList.size(); i++)
                {
                    String  szUuid = cList.get(i);
                    DeferredObject  defered = mAckMap.get(szUuid);
                    if (Define.isset (defered))
                    {
                        synchronized (defered)
                        {
                            if (defered.isPending())
                                defered.reject (false);
                        }
                    }
                    mAckMap.remove (szUuid);
                }
                cList.clear();
            }
            mAckMapCommand.remove (szCommand);
        }
    }

    /**
     * Registers a query under both its uuid and its command name; sendMessageQuery clears the
     * command first.
     */
    void addCastCommand (String szCommand, String szUuid, DeferredObject pDefered)
    {
        synchronized (mAckMap)
        {
            mAckMap.put (szUuid, pDefered);
            List<String> cList = mAckMapCommand.get (szCommand);
            if (cList == null)
            {
                cList = new ArrayList<String>();
                mAckMapCommand.put (szCommand, cList);
            }
            cList.add (szUuid);
        }
    }

    /**
     * Unlinks a query from both maps; a still-pending deferred is rejected with false, while one
     * already resolved by an ack or rejected by the watchdog is left as is. Unknown uuids are
     * ignored.
     */
    void removeCastCommand (String szUuid)
    {
        synchronized (mAckMap)
        {
            DeferredObject defered = mAckMap.get(szUuid);
            if (Define.isset (defered))
            {
                if (defered.isPending())
                    defered.reject (false);
                mAckMap.remove(szUuid);
                for (Map.Entry<String, List<String>> entry : mAckMapCommand.entrySet())
                {
                    List<String>    cList = entry.getValue();
                    for (int i = 0; i < cList.size();i++)
                    {
                        if (szUuid.equals (cList.get(i)))
                        {
                            cList.remove (i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends szCommand with a fresh szQueryUuid and returns a promise that resolves with the
     * receiver's ack data, or rejects with true on send failure or timeout and with false when
     * replaced by a newer query for the same command.
     */
    public Promise sendMessageQuery (final int iMSReply, final String szCommand, JSONObject pData)
    {
        final DeferredObject    pDeferred = new DeferredObject();
        final String    szUuid = UUID.randomUUID().toString();

        JSONObject form = new JSONObject();
        try
        {
            form.put ("szCommand", szCommand);
            form.put ("szUrlLocal", Pager.getSingleton().getRootUrl());
            form.put("szQueryUuid", szUuid);
            if (Define.isset (pData))
                form.put ("data", pData);
        }
        catch (JSONException e) {
            return pDeferred.reject ("");
        }
        clearCastCommand (szCommand);
        addCastCommand (szCommand, szUuid, pDeferred);
        sendMessageString (form.toString())
                .done (new DoneCallback<String>() {
                    @Override
                    public void onDone(String s) {
                        // The timeout clock starts only once the message has been handed to the
                        // session, so time spent requesting a session does not count.
                        final Timer time = new Timer();

                        // Reject the query if no acknowledgement arrives in time
                        new Thread (new Runnable() {
                            @Override
                            public void run() {
                                while (time.getMilliSeconds() < iMSReply)
                                {
                                    // An ack or a replacement ends the watchdog early; otherwise
                                    // it checks every 100 ms, about 600 checks for CAST_TIMEOUT.
                                    if (!pDeferred.isPending())
                                        return;
                                    try { Thread.sleep (100);Thread.yield();}
                                    catch (InterruptedException e) { return; }
                                }
                                // Rejecting with true before unlinking means removeCastCommand
                                // finds the deferred no longer pending and does not reject it
                                // again with false.
                                pDeferred.reject (true);
                                removeCastCommand (szUuid);
                            }
                        }).start();
                    }
                })
                .fail (new FailCallback ()  {
                    @Override
                    public void onFail(Object o) {
                        pDeferred.reject (true);
                        removeCastCommand (szUuid);
                    }
                });

        return pDeferred.promise();
    }
}
