/*
 * Broadcast receiver that starts BadgeService unless the monitor_badge preference is false; an
 * unset preference counts as true.
 */
package com.torrilia.www.mcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrilia.mygui.PreferenceUtil;

public class BadgeAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // PreferenceUtil reads through this static context, so it is set before any lookup.
        PreferenceUtil.mpContext = context;
        if (PreferenceUtil.getSharedPreferenceBoolean("monitor_badge", true)) {
            Intent badgeIntent = new Intent(context, BadgeService.class);
            context.startService(badgeIntent);
        }
    }
}
