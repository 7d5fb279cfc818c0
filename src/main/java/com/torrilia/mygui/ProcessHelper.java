/*
 * Process lookups for the running app, matched by PID or by process name.
 */
package com.torrilia.mygui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

class ProcessHelper {
    /**
     * Walks the running app processes and returns the name of the one whose PID equals this
     * process's. Returns null if none matches.
     */
    static String getCurrentProcess(Context context) {
        int myPid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
            if (processInfo.pid == myPid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Returns true as soon as any receiver that resolves for the intent (query flags 0) is
     * declared to run in processName. Returns false when none does.
     */
    static boolean hasBroadcastReceiver(String processName, Intent intent, Context context) {
        List<ResolveInfo> broadcasts = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : broadcasts) {
            if (info.activityInfo.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }
}
