/*
 * Keeps the last known connectivity in a three-state flag and pushes it to listeners. onReceive
 * refreshes the flag from the active network info and then notifies every registered listener.
 * addListener registers a listener and replays the current state to it straight away. A listener
 * added before the first broadcast hears nothing until that broadcast arrives.
 */
package com.torrilia.mygui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells its listeners whether a network is available, at each CONNECTIVITY_ACTION broadcast and
 * to a listener added once the state is known.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    protected final Set<NetworkStateReceiverListener> mListeners = new HashSet<>();
    /**
     * Null until the first broadcast, so notifyState stays silent while no state is known.
     */
    protected Boolean mbConnected = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        mbConnected = info != null && info.isConnected();
        // Iterates a copy, so a listener that adds another listener from its callback does not
        // disturb the loop.
        for (NetworkStateReceiverListener listener : new HashSet<>(mListeners))
            notifyState(listener);
    }

    private void notifyState(NetworkStateReceiverListener listener) {
        if (mbConnected == null || listener == null)
            return;
        if (mbConnected)
            listener.networkAvailable();
        else
            listener.networkUnavailable();
    }

    public void addListener(NetworkStateReceiverListener listener) {
        mListeners.add(listener);
        notifyState(listener);
    }
}
