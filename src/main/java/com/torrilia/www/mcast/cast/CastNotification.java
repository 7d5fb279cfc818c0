/*
 * Shared base for the cast playback notification. init stores the service, looks up the
 * NotificationManager, and creates the channel on Android O and later. init must run before update
 * or stop, which use both fields. Subclasses build a notification in update and hand it to
 * updateNotifyModeAndPostNotification, which chooses between a foreground post and a plain one.
 * stop sets stopped and removes the notification.
 */
package com.torrilia.www.mcast.cast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.Define;
import com.torrilia.www.mcast.R;

public abstract class CastNotification
{
    /**
     * Foreground and plain posts share this id, so each post replaces the previous one.
     */
    private final static int NOTIFICATION_ID = 2;
    final static String NOTIFICATION_CHANNEL_ID = "mcast_notification_cast3";

    public abstract void update();

    private static final int NOTIFY_MODE_BACKGROUND = 0;
    private static final int NOTIFY_MODE_FOREGROUND = 1;

    protected CastService service;
    private NotificationManager notificationManager;

    /**
     * Remembers the last mode, so a move from foreground to background can be detected.
     */
    private int         notifyMode = NOTIFY_MODE_BACKGROUND;
    /**
     * Set by stop and cleared by update. Subclasses check it before posting from a deferred
     * runnable.
     */
    boolean         stopped;

    public synchronized void init(CastService service)
    {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createNotificationChannel();
        }
    }

    public synchronized void stop()
    {
        stopped = true;
        // Passing true also removes the notification that was shown in the foreground.
        service.stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    void updateNotifyModeAndPostNotification(Notification notification)
    {
        int newNotifyMode;
        // Foreground requires casting plus either a live activity or active playback (not paused,
        // not ended). With no singleton, only active playback counts. For example, casting while
        // paused with the activity destroyed gives background.
        if (service.isCasting() && (Define.isset(ApplicationSingleton.getSingleton())
                ? (!ApplicationSingleton.getSingleton().getActivity().isDestroyed() || (!service.isPaused() && !service.isEnded()))
                : (!service.isPaused() && !service.isEnded()))) {
            newNotifyMode = NOTIFY_MODE_FOREGROUND;
        } else {
            newNotifyMode = NOTIFY_MODE_BACKGROUND;
        }

        // Runs only on a foreground-to-background change. With false, the notification stays
        // visible so that notify below can update it. The first background post skips this,
        // because the initial mode is already background.
        if (notifyMode != newNotifyMode && newNotifyMode == NOTIFY_MODE_BACKGROUND) {
            service.stopForeground(false);
        }

        if (newNotifyMode == NOTIFY_MODE_FOREGROUND) {
            // Posts the notification under the same id and makes the service a foreground service.
            service.startForeground(NOTIFICATION_ID, notification);
        } else if (newNotifyMode == NOTIFY_MODE_BACKGROUND) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }

        notifyMode = newNotifyMode;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        // The channel is created only when none with this id exists.
        if (notificationChannel == null) {
            // Low importance keeps the channel silent, and lights and vibration are turned off
            // below.
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, service.getString(R.string.playing_notification_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(service.getString(R.string.playing_notification_description));
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
