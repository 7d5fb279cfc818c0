/*
 * Stand-in for the Google Cast SDK's CastContext (Play Services, served by no registry). The real
 * one finds receivers through the media router; here the receivers on the network are the running
 * com.torrilia.stubs.HomeCastReceiver stand-ins, and getDevices() plays the media router's route
 * list. Listeners are called on the main thread.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.torrilia.stubs.HomeCastReceiver;

import java.util.ArrayList;
import java.util.List;

public class CastContext
{
    private static CastContext mInstance;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SessionManager mSessionManager = new SessionManager(this);
    private final List<CastStateListener> mListeners = new ArrayList<>();
    String mszAppId;
    private Context mApplication;

    /** One per application (process): a new application gets a new context. */
    public static synchronized CastContext getSharedInstance(Context context)
    {
        if (mInstance == null || mInstance.mApplication != context.getApplicationContext())
        {
            mInstance = new CastContext();
            mInstance.mApplication = context.getApplicationContext();
        }
        return mInstance;
    }

    public SessionManager getSessionManager()
    {
        return mSessionManager;
    }

    public void setReceiverApplicationId(String szAppId)
    {
        mszAppId = szAppId;
    }

    public void addCastStateListener(CastStateListener listener)
    {
        mListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener)
    {
        mListeners.remove(listener);
    }

    public int getCastState()
    {
        if (mSessionManager.getCurrentCastSession() != null)
            return CastState.CONNECTED;
        return HomeCastReceiver.getRunning().isEmpty() ? CastState.NO_DEVICES_AVAILABLE : CastState.NOT_CONNECTED;
    }

    /** The receivers on the network (the media router's routes in the real SDK). */
    public List<CastDevice> getDevices()
    {
        List<CastDevice> devices = new ArrayList<>();
        for (HomeCastReceiver receiver : HomeCastReceiver.getRunning())
            devices.add(receiver.getDevice());
        return devices;
    }

    /** Called by the receiver stand-in when it joins or leaves the network. */
    public static void onReceiverChanged(final HomeCastReceiver receiver, final boolean bRunning)
    {
        final CastContext context = mInstance;
        if (context == null)
            return;
        context.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!bRunning)
                    context.mSessionManager.onReceiverLost(receiver);
                for (CastStateListener listener : new ArrayList<>(context.mListeners))
                    listener.onCastStateChanged(context.getCastState());
            }
        });
    }
}
