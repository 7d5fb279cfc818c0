/*
 * Handles the notification's delete broadcast, or any intent sent here, by stopping the cast
 * through the CastManager singleton.
 */
package com.torrilia.www.mcast.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CastNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CastManager.getSingleton().stopCast();
    }
}
