/*
 * Stand-in for a Chromecast on the local network running the HomeCast receiver app (there is no
 * device here). start() puts one on the network, where the Cast SDK stand-in
 * (com.google.android.gms.cast.framework) finds it; stop() takes it off.
 * It keeps the cast queue and a status {pos, state, position, duration, volume, type, id}
 * (states: 2 loading, 4 playing, 8 paused, 16 ended), answers every query that carries a
 * szQueryUuid with an ack-query, handles cast-array, query-queue, play-queue, play, pause, volume
 * and position, and sends its status after each command. While it "plays" it moves the position
 * every second, sends started and timeupdate-player, and goes on to the next song of the queue.
 * Everything runs on the main looper.
 */
package com.torrilia.stubs;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HomeCastReceiver
{
    private static final List<HomeCastReceiver> mRunning = new ArrayList<>();

    private final CastDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CastSession mSession;
    private String mszNamespace;
    private JSONArray mQueue = new JSONArray();
    private JSONObject mStatus = new JSONObject();
    /** Every message the app sent, in order. */
    public final List<JSONObject> mReceived = new ArrayList<>();

    private final Runnable mTick = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                int iState = mStatus.getInt("state");
                if (iState == 2)
                {
                    mStatus.put("state", 4);
                    send("started", null);
                }
                else if (iState == 4)
                {
                    int iPosition = mStatus.getInt("position") + 1000;
                    mStatus.put("position", Math.min(iPosition, mStatus.getInt("duration")));
                    if (iPosition >= mStatus.getInt("duration"))
                    {
                        if (mStatus.getInt("pos") + 1 < mQueue.length())
                            startSong(mStatus.getInt("pos") + 1, 0);
                        else
                            mStatus.put("state", 16);
                    }
                }
                send("timeupdate-player", mStatus);
                schedule();
            }
            catch (JSONException e) {}
        }
    };

    private HomeCastReceiver(String szName)
    {
        mDevice = new CastDevice(UUID.randomUUID().toString(), szName);
        try
        {
            mStatus.put("pos", 0).put("state", 16).put("position", 0).put("duration", 0).put("volume", 100).put("type", "").put("id", "");
        }
        catch (JSONException e) {}
    }

    public static HomeCastReceiver start(String szName)
    {
        HomeCastReceiver receiver = new HomeCastReceiver(szName);
        mRunning.add(receiver);
        CastContext.onReceiverChanged(receiver, true);
        return receiver;
    }

    public void stop()
    {
        mRunning.remove(this);
        mHandler.removeCallbacks(mTick);
        CastContext.onReceiverChanged(this, false);
    }

    public static List<HomeCastReceiver> getRunning()
    {
        return new ArrayList<>(mRunning);
    }

    public static HomeCastReceiver find(CastDevice device)
    {
        for (HomeCastReceiver receiver : mRunning)
            if (receiver.mDevice == device)
                return receiver;
        return null;
    }

    public CastDevice getDevice()
    {
        return mDevice;
    }

    public JSONArray getQueue()
    {
        return mQueue;
    }

    public JSONObject getStatus()
    {
        return mStatus;
    }

    /** A session starts: the receiver app is (still) running and talks to it from now on. */
    public boolean launch(String szAppId, CastSession session)
    {
        mSession = session;
        return true;
    }

    /** The session ends; with bStopApp the receiver app quits and forgets its queue. */
    public void disconnect(boolean bStopApp)
    {
        mSession = null;
        if (!bStopApp)
            return;
        mHandler.removeCallbacks(mTick);
        mQueue = new JSONArray();
        try
        {
            mStatus.put("pos", 0).put("state", 16).put("position", 0).put("duration", 0);
        }
        catch (JSONException e) {}
    }

    public void onMessage(String szNamespace, String szMessage)
    {
        try
        {
            mszNamespace = szNamespace;
            JSONObject message = new JSONObject(szMessage);
            mReceived.add(message);
            String szCommand = message.optString("szCommand");
            JSONObject data = message.optJSONObject("data");
            JSONObject ack = new JSONObject().put("szQueryUuid", message.optString("szQueryUuid"));
            int iState = mStatus.getInt("state");
            switch (szCommand)
            {
                case "cast-array":
                    mQueue = data.getJSONArray("queue");
                    mStatus.put("type", data.getString("type")).put("id", data.getString("queue_uuid"));
                    startSong(data.getInt("pos"), 0);
                    break;
                case "query-queue":
                    int iStart = data.getInt("iStart");
                    int iCount = Math.max(0, Math.min(data.getInt("iCount"), mQueue.length() - iStart));
                    JSONArray items = new JSONArray();
                    for (int i = 0; i < iCount; i++)
                        items.put(mQueue.get(iStart + i));
                    ack.put("queue", new JSONObject().put("start", iStart).put("count", iCount)
                            .put("size", mQueue.length()).put("items", items).put("status", mStatus));
                    break;
                case "play-queue":
                    startSong(data.getInt("pos"), data.optInt("streampos"));
                    break;
                case "play":
                    if (iState == 16)
                        startSong(mStatus.getInt("pos") + 1 < mQueue.length() ? mStatus.getInt("pos") : 0, 0);
                    else if (iState == 8)
                        mStatus.put("state", 4);
                    break;
                case "pause":
                    if (iState == 2 || iState == 4)
                        mStatus.put("state", 8);
                    break;
                case "volume":
                    mStatus.put("volume", data.getInt("volume"));
                    break;
                case "position":
                    mStatus.put("position", data.getInt("position"));
                    break;
            }
            if (message.has("szQueryUuid"))
                send("ack-query", ack);
            if (!szCommand.equals("query-queue"))
                send("status", mStatus);
            schedule();
        }
        catch (JSONException e) {}
    }

    private void startSong(int iPos, int iPosition) throws JSONException
    {
        if (iPos < 0 || iPos >= mQueue.length())
            return;
        // A song lasts its iDuration (seconds), as the media would tell the device.
        int iDuration = mQueue.getJSONObject(iPos).optInt("iDuration", 180) * 1000;
        mStatus.put("pos", iPos).put("state", 2).put("position", iPosition).put("duration", iDuration);
    }

    private void schedule()
    {
        mHandler.removeCallbacks(mTick);
        int iState = mStatus.optInt("state");
        if (mSession != null && (iState == 2 || iState == 4))
            mHandler.postDelayed(mTick, 1000);
    }

    private void send(String szCommand, JSONObject data) throws JSONException
    {
        if (mSession == null)
            return;
        JSONObject message = new JSONObject().put("szCommand", szCommand);
        if (data != null)
            message.put("data", new JSONObject(data.toString()));
        mSession.receive(mszNamespace, message.toString());
    }
}
