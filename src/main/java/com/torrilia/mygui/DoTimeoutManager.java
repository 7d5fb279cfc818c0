/*
 * Runs Runnables on one Handler by string id, where registering an id cancels the timer already
 * under it. timeOut fires once; repeatTimeOut reposts itself after each run until cleared or
 * replaced. mTimeOutMap is a plain HashMap, touched both by callers and by runners on the
 * Handler's thread.
 */
package com.torrilia.mygui;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Named one-shot and repeating timers on one Handler. An id stays in mTimeOutMap while its timer is
 * pending or repeating.
 */
public class DoTimeoutManager{
    private static DoTimeoutManager mInstance;
    /**
     * A Handler built with no arguments binds to the Looper of the constructing thread, so every
     * timer runs on that thread; the constructor then swaps in a second Handler on the same
     * thread.
     */
    public Handler mHandler = new Handler();
    Map<String, Runnable> mTimeOutMap = new HashMap<>();

    public DoTimeoutManager(){
        mHandler = new Handler();
    }

    public static DoTimeoutManager getInstance(){
        return getSingleton();
    }

    /**
     * Checks without a lock first; only when no instance is seen does it enter the synchronized
     * getSync, which checks again before creating one.
     */
    public static DoTimeoutManager getSingleton(){
        if(mInstance == null){
            mInstance = getSync();
        }
        return mInstance;
    }

    private static synchronized DoTimeoutManager getSync(){
        if(mInstance == null){
            mInstance = new DoTimeoutManager();
        }
        return mInstance;
    }

    public void timeOut(final int iTimeout, final Runnable pFunc){
        // The random UUID id leaves callers no way to clear or replace this timer.
        timeOut(UUID.randomUUID().toString(), iTimeout, pFunc);
    }

    public void timeOut(final String szId, final int iTimeout, final Runnable pFunc){
        if(mTimeOutMap.get(szId) != null){
            Runnable pRun = mTimeOutMap.get(szId);
            mHandler.removeCallbacks(pRun);
            mTimeOutMap.remove(szId);
        }

        Runnable pRunner = new Runnable(){
            @Override
            public void run(){
                pFunc.run();

                // The entry is removed only after pFunc runs, so isTimeOut(szId) is still true
                // inside pFunc. A timer that pFunc registered again under szId stays.
                if(mTimeOutMap.get(szId) == this){
                    mTimeOutMap.remove(szId);
                }
            }
        };
        mTimeOutMap.put(szId, pRunner);
        mHandler.postDelayed(pRunner, iTimeout);
    }

    public void repeatTimeOut(final String szId, final int iTimeout, final Runnable pFunc){
        if(mTimeOutMap.get(szId) != null){
            Runnable pOldRunner = mTimeOutMap.get(szId);
            mHandler.removeCallbacks(pOldRunner);
            mTimeOutMap.remove(szId);
        }

        Runnable pRunner = new Runnable(){
            @Override
            public void run(){
                pFunc.run();

                // Reposting only while this runner is still the map entry lets clearTimeOut, or a
                // new registration under szId inside pFunc, end the repeat.
                if(mTimeOutMap.get(szId) == this){
                    mHandler.postDelayed(this, iTimeout);
                }
            }
        };
        mTimeOutMap.put(szId, pRunner);
        mHandler.postDelayed(pRunner, iTimeout);
    }

    public void clearTimeOut(String szId){
        if(mTimeOutMap.get(szId) != null){
            Runnable pRun = mTimeOutMap.get(szId);
            mHandler.removeCallbacks(pRun);
            mTimeOutMap.remove(szId);
        }
    }

    public boolean isTimeOut(String szId){
        if(mTimeOutMap.get(szId) != null){
            return true;
        }
        return false;
    }

}
