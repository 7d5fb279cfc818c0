/*
 * Stand-in for the Google Cast SDK's CastSession (Play Services, served by no registry): a
 * connection to one receiver, carrying string messages on custom namespaces to and from the
 * com.torrilia.stubs.HomeCastReceiver stand-in. Both directions are asynchronous, and received
 * messages are delivered on the main thread, as in the SDK.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.torrilia.stubs.HomeCastReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CastSession
{
    private final CastDevice mDevice;
    final HomeCastReceiver mReceiver;
    private final String mszSessionId = UUID.randomUUID().toString();
    private final Map<String, Cast.MessageReceivedCallback> mCallbacks = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    boolean mbConnected = true;

    CastSession(CastDevice device, HomeCastReceiver receiver)
    {
        mDevice = device;
        mReceiver = receiver;
    }

    public CastDevice getCastDevice()
    {
        return mDevice;
    }

    public String getSessionId()
    {
        return mszSessionId;
    }

    public boolean isConnected()
    {
        return mbConnected;
    }

    public void sendMessage(final String namespace, final String message)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mbConnected)
                    mReceiver.onMessage(namespace, message);
            }
        });
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException
    {
        mCallbacks.put(namespace, callback);
    }

    public void removeMessageReceivedCallbacks(String namespace) throws IOException
    {
        mCallbacks.remove(namespace);
    }

    /** The receiver's side: sends a message to the app on the namespace. */
    public void receive(final String namespace, final String message)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Cast.MessageReceivedCallback callback = mCallbacks.get(namespace);
                if (mbConnected && callback != null)
                    callback.onMessageReceived(mDevice, namespace, message);
            }
        });
    }
}
