package com.torrilia.mygui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Base of the services: onStartService when created, onStopService then onDestroyService when
 * destroyed, and onReceiveMessage (main thread) for each Message a ServiceManager sends.
 */
public abstract class AbstractService extends Service {

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onReceiveMessage(msg);
        }
    };

    private final ServiceBinder mBinder = new ServiceBinder();

    /**
     * The binder bound clients get: the service itself, and the way in for messages.
     */
    public class ServiceBinder extends Binder {
        public AbstractService getService() {
            return AbstractService.this;
        }

        void send(Message msg) {
            mHandler.sendMessage(msg);
        }
    }

    public abstract void onStartService();

    public abstract void onStopService();

    public abstract void onDestroyService();

    public abstract void onReceiveMessage(Message msg);

    @Override
    public void onCreate() {
        super.onCreate();
        onStartService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        onStopService();
        onDestroyService();
        super.onDestroy();
    }
}
