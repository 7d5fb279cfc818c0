/*
 * Checks that NetworkStateReceiver calls every listener on each connectivity broadcast and calls a
 * listener added later at once with the current state. Each listener appends its name and "+" or
 * "-" to mCalls. setNetwork sets the active network through the shadow connectivity manager,
 * broadcasts CONNECTIVITY_ACTION and idles the main looper so the receiver has run before the
 * assertions.
 */
package com.torrilia.mygui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {
    private final StringBuilder mCalls = new StringBuilder();

    private NetworkStateReceiver.NetworkStateReceiverListener listener(final String szName) {
        return new NetworkStateReceiver.NetworkStateReceiverListener() {
            public void networkAvailable() { mCalls.append(szName).append("+ "); }
            public void networkUnavailable() { mCalls.append(szName).append("- "); }
        };
    }

    private void setNetwork(Application app, NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the last argument varies between calls; the rest describe a connected, available
        // Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tellsEveryListenerAtEachChangeAndALateListenerAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkStateReceiver receiver = new NetworkStateReceiver();
        receiver.addListener(listener("a"));
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Registering alone calls no listener.
        assertEquals("", mCalls.toString());

        setNetwork(app, NetworkInfo.State.CONNECTED);
        // After a connected broadcast, a new listener is told at once, which is how "b+ " appears
        // with no further broadcast.
        receiver.addListener(listener("b"));
        assertEquals("a+ b+ ", mCalls.toString());

        mCalls.setLength(0);
        setNetwork(app, NetworkInfo.State.DISCONNECTED);
        // Splitting "a- b- " on spaces drops the trailing empty string, giving exactly 2 entries,
        // so each listener was called once; the order is left open.
        assertEquals(2, mCalls.toString().split(" ").length);
        assertEquals(true, mCalls.toString().contains("a- ") && mCalls.toString().contains("b- "));
    }
}
