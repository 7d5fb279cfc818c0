package com.torrilia.mygui.chromecast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the namespaces listened to, and installs their message callback on the current Cast
 * session and on every later one, so messages reach the listener whether the namespace was added
 * before or after the session started.
 */
public class ChromecastSession
{
    ChromecastConnection.Listener mListener;
    CastSession                   mCastSession = null;
    Set<String>                   mNamespaces = new LinkedHashSet<>();

    ChromecastSession(ChromecastConnection.Listener listener)
    {
        mListener = listener;
    }

    public void addMessageListener(String szNamespace)
    {
        mNamespaces.add (szNamespace);
        listen (szNamespace);
    }

    void setSession(CastSession castSession)
    {
        mCastSession = castSession;
        for (String szNamespace : mNamespaces)
            listen (szNamespace);
    }

    private void listen(String szNamespace)
    {
        if (mCastSession == null)
            return;
        try
        {
            mCastSession.setMessageReceivedCallbacks (szNamespace, new Cast.MessageReceivedCallback()
            {
                @Override
                public void onMessageReceived(CastDevice castDevice, String namespace, String message)
                {
                    mListener.onMessageReceived (castDevice, namespace, message);
                }
            });
        }
        catch (IOException e) {}
    }
}
