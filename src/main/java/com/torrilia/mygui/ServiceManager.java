package com.torrilia.mygui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

/**
 * Starts an AbstractService, binds to it and sends it Messages (handled by its
 * onReceiveMessage).
 */
public class ServiceManager {

    private final Context mContext;
    private final Class<? extends AbstractService> mServiceClass;
    private AbstractService.ServiceBinder mBinder = null;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (AbstractService.ServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    };

    /**
     * The services answer nothing back, so incomingHandler receives no message.
     */
    public ServiceManager(Context ctx, Class<? extends AbstractService> serviceClass, Handler incomingHandler) {
        mContext = ctx;
        mServiceClass = serviceClass;
    }

    public void start() {
        Intent intent = new Intent(mContext, mServiceClass);
        mContext.startService(intent);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Delivers the message to the service; throws when it is not bound (yet).
     */
    public void send(Message msg) throws RemoteException {
        if (mBinder == null)
            throw new RemoteException(mServiceClass.getSimpleName() + " is not bound");
        mBinder.send(msg);
    }
}
