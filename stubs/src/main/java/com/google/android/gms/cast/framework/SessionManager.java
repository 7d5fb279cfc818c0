/*
 * Stand-in for the Google Cast SDK's SessionManager (Play Services, served by no registry). In the
 * real SDK a session starts when the user selects a route; startSession(CastDevice) plays that
 * selection here. It connects to the com.torrilia.stubs.HomeCastReceiver behind the device.
 * Listeners are called on the main thread.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.torrilia.stubs.HomeCastReceiver;

import java.util.ArrayList;
import java.util.List;

public class SessionManager
{
    /** CastStatusCodes.NETWORK_ERROR of the SDK. */
    static final int NETWORK_ERROR = 7;
    private final CastContext mContext;
    private final List<SessionManagerListener<CastSession>> mListeners = new ArrayList<>();
    private CastSession mCurrent;

    SessionManager(CastContext context)
    {
        mContext = context;
    }

    /**
     * sessionClass is ignored in this stub, so every listener gets every session's callbacks,
     * unlike the SDK, which calls a listener only for sessions of the class it was registered
     * with.
     */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass)
    {
        mListeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass)
    {
        mListeners.remove(listener);
    }

    public CastSession getCurrentCastSession()
    {
        return mCurrent;
    }

    public void startSession(final CastDevice device)
    {
        mContext.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                HomeCastReceiver receiver = HomeCastReceiver.find(device);
                CastSession session = new CastSession(device, receiver);
                if (receiver == null || !receiver.launch(mContext.mszAppId, session))
                {
                    for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners))
                        listener.onSessionStartFailed(session, NETWORK_ERROR);
                    return;
                }
                mCurrent = session;
                for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners))
                    listener.onSessionStarted(session, session.getSessionId());
            }
        });
    }

    /**
     * Unlike the SDK, no onSessionEnding callback comes first; listeners get only onSessionEnded,
     * with error 0.
     */
    public void endCurrentSession(boolean stopCasting)
    {
        end(stopCasting, 0);
    }

    void onReceiverLost(HomeCastReceiver receiver)
    {
        if (mCurrent != null && mCurrent.mReceiver == receiver)
            end(false, NETWORK_ERROR);
    }

    private void end(boolean bStopCasting, final int iError)
    {
        final CastSession session = mCurrent;
        if (session == null)
            return;
        mCurrent = null;
        session.mbConnected = false;
        session.mReceiver.disconnect(bStopCasting);
        mContext.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners))
                    listener.onSessionEnded(session, iError);
            }
        });
    }
}
