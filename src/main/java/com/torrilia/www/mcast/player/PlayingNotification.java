/*
 * Posts the player notification that subclasses build, switching the service between foreground
 * and background as playback changes. init must run first: it stores the service and the
 * notification manager, which update, stop and posting all use, and on Android O or later creates
 * the low-importance channel if it is not there yet. Each post checks whether the service is
 * started and not paused, stays in foreground while it is, and otherwise drops foreground status
 * but keeps the notification visible. stop removes both the foreground state and the notification.
 */
package com.torrilia.www.mcast.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.torrilia.www.mcast.R;

/**
 * Subclasses build the player notification in update; this class posts it, as the service's
 * foreground notification while a song plays and as a plain, dismissable one otherwise.
 */
public abstract class PlayingNotification
{
    /**
     * One ID serves startForeground, notify and cancel, so each post replaces the same
     * notification and stop removes it whichever way it was posted.
     */
    private final static int NOTIFICATION_ID = 1;
    /**
     * Android fixes a channel's importance once the channel exists, so settings changed in
     * createNotificationChannel only reach devices through a new ID.
     */
    final static String NOTIFICATION_CHANNEL_ID = "mcast_notification_play3";

    public abstract void update();

    private static final int NOTIFY_MODE_BACKGROUND = 0;
    private static final int NOTIFY_MODE_FOREGROUND = 1;

    protected MediaPlayerService service;
    private NotificationManager notificationManager;

    /**
     * Starts in background, so the first post while playing goes straight to startForeground with
     * no stopForeground before it.
     */
    private int         notifyMode = NOTIFY_MODE_BACKGROUND;
    boolean         stopped;

    /**
     * Synchronized with stop; must run before update or stop, since both use service and
     * notificationManager.
     */
    public synchronized void init(MediaPlayerService service)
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
        // true also removes the notification tied to foreground; cancel covers one posted by
        // notify in background mode.
        service.stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    void updateNotifyModeAndPostNotification(Notification notification)
    {
        // Started and playing gives foreground; started but paused, or not started, gives
        // background.
        int newNotifyMode = service.isStarted() && !service.isPaused() ? NOTIFY_MODE_FOREGROUND : NOTIFY_MODE_BACKGROUND;

        // Only on the foreground to background change: false keeps the notification on screen, and
        // notify below then replaces it under the same ID.
        if (notifyMode != newNotifyMode && newNotifyMode == NOTIFY_MODE_BACKGROUND) {
            service.stopForeground(false);
        }

        if (newNotifyMode == NOTIFY_MODE_FOREGROUND) {
            // Calling it again while already in foreground just refreshes the shown notification.
            service.startForeground(NOTIFICATION_ID, notification);
        } else {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }

        notifyMode = newNotifyMode;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Looked up first, so a second init reuses the existing channel.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        if (notificationChannel == null) {
            // IMPORTANCE_LOW shows the notification without sound; lights and vibration are also
            // turned off below.
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, service.getString(R.string.playing_notification_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(service.getString(R.string.playing_notification_description));
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
