package com.torrilia.mygui.chromecast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.torrilia.mygui.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection to Chromecast receivers through the Cast SDK. It reports whether a receiver is on the
 * network, lets the user pick a device to start a session, hands on the receiver's messages and
 * tells when a session ends. Every callback runs on the main thread.
 */
public class ChromecastConnection
{
    public interface Listener
    {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
        void onSessionUpdate(JSONObject json);
        void onSessionEnd(JSONObject json);
        void onSessionRejoin(JSONObject json);
        void onReceiverAvailableUpdate(boolean available);
        void onMediaLoaded(JSONObject json);
        void onMediaUpdate(JSONObject json);
    }

    public interface RequestSessionCallback
    {
        void onJoin(CastSession castSession);
        void onError(int errorCode);
        void onCancel();
    }

    Activity                mActivity;
    String                  mszAppId;
    Listener                mListener;
    CastContext             mCastContext;
    ChromecastSession       mSession;
    RequestSessionCallback  mRequestCallback = null;
    boolean                 mbAvailable = false;

    public ChromecastConnection(Activity act, String szAppId, Listener listener)
    {
        mActivity = act;
        mszAppId = szAppId;
        mListener = listener;
        mSession = new ChromecastSession (listener);
        mCastContext = CastContext.getSharedInstance (act);
        mCastContext.getSessionManager().addSessionManagerListener (new SessionManagerListener<CastSession>()
        {
            @Override
            public void onSessionStarted(CastSession castSession, String szSessionId)
            {
                mSession.setSession (castSession);
                RequestSessionCallback callback = mRequestCallback;
                mRequestCallback = null;
                if (callback != null)
                    callback.onJoin (castSession);
            }

            @Override
            public void onSessionStartFailed(CastSession castSession, int iError)
            {
                RequestSessionCallback callback = mRequestCallback;
                mRequestCallback = null;
                if (callback != null)
                    callback.onError (iError);
            }

            @Override
            public void onSessionEnded(CastSession castSession, int iError)
            {
                mSession.setSession (null);
                mListener.onSessionEnd (toJSON (castSession, iError == 0 ? "stopped" : "disconnected"));
            }
        }, CastSession.class);
    }

    public ChromecastSession getChromecastSession()
    {
        return mSession;
    }

    /**
     * Sets the receiver app and starts listening for receivers: onReceiverAvailableUpdate is called
     * whenever receivers appear on the network or all of them go away.
     */
    public void initialize(String szAppId)
    {
        mszAppId = szAppId;
        mCastContext.setReceiverApplicationId (szAppId);
        mCastContext.addCastStateListener (new CastStateListener()
        {
            @Override
            public void onCastStateChanged(int iState)
            {
                updateAvailable (iState);
            }
        });
        updateAvailable (mCastContext.getCastState());
    }

    void updateAvailable(int iState)
    {
        boolean bAvailable = iState != CastState.NO_DEVICES_AVAILABLE;
        if (bAvailable != mbAvailable)
        {
            mbAvailable = bAvailable;
            mListener.onReceiverAvailableUpdate (bAvailable);
        }
    }

    /**
     * Joins the current session, or shows the list of receivers so the user picks one; then
     * exactly one of the callback's methods is called: onJoin, onError (no receiver, or the
     * session could not start) or onCancel (the list was dismissed).
     */
    public void requestSession(final RequestSessionCallback callback)
    {
        CastSession castSession = mCastContext.getSessionManager().getCurrentCastSession();
        if (castSession != null)
        {
            mSession.setSession (castSession);
            callback.onJoin (castSession);
            return;
        }
        final List<CastDevice> devices = mCastContext.getDevices();
        if (devices.isEmpty())
        {
            callback.onError (0);
            return;
        }
        String[] aszNames = new String[devices.size()];
        for (int i = 0; i < aszNames.length; i++)
            aszNames[i] = devices.get(i).getFriendlyName();
        new AlertDialog.Builder (mActivity)
            .setTitle (R.string.szCastSelectDevice)
            .setItems (aszNames, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int iWhich)
                {
                    mRequestCallback = callback;
                    mCastContext.getSessionManager().startSession (devices.get (iWhich));
                }
            })
            .setOnCancelListener (new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    callback.onCancel();
                }
            })
            .show();
    }

    /**
     * Ends the current session, stopping the receiver app when bStopCasting; the listener's
     * onSessionEnd follows.
     */
    public void endSession(boolean bStopCasting, CallbackContext callbackContext)
    {
        mCastContext.getSessionManager().endCurrentSession (bStopCasting);
    }

    JSONObject toJSON(CastSession castSession, String szStatus)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put ("sessionId", castSession.getSessionId());
            json.put ("appId", mszAppId);
            json.put ("receiver", new JSONObject().put ("friendlyName", castSession.getCastDevice().getFriendlyName()));
            json.put ("status", szStatus);
        }
        catch (JSONException e) {}
        return json;
    }
}
