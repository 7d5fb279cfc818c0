/*
 * Builds the cast notification with the standard layout and three action buttons instead of custom
 * views. Intents are prepared on the calling thread. The poster lookup, palette coloring and the
 * build and post then run on the UI thread, and posting is skipped if stop ran in between. All
 * playback actions and the delete intent target MediaPlayerService.
 */
package com.torrilia.www.mcast.cast;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.palette.graphics.Palette;

import com.torrilia.mygui.SystemUtil;
import com.torrilia.www.mcast.MainActivity;
import com.torrilia.www.mcast.R;
import com.torrilia.www.mcast.player.MediaPlayerService;

public class CastNotificationImpl24 extends CastNotification
{
    @Override
    public synchronized void update() {
        // Cleared so the deferred post proceeds unless stop() runs before the runnable.
        stopped = false;

        boolean isPlaying = service.isStarted() && !service.isPaused();

        final int playButton = isPlaying ?
                R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp;

        Intent nowPlayingIntent = new Intent(service, MainActivity.class);
        nowPlayingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent clickIntent = PendingIntent.getActivity(service, 0, nowPlayingIntent, 0);

        // The swipe-away intent targets MediaPlayerService with the quit action, not the broadcast
        // receiver used by the custom-layout variant.
        ComponentName componentName = new ComponentName(service, MediaPlayerService.class);
        Intent quitIntent = new Intent("com.torrilia.www.mcast.quitservice");
        quitIntent.setComponent(componentName);
        PendingIntent deleteIntent = PendingIntent.getService(service, 0, quitIntent, 0);

        service.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap icon = null;

                // Prefers the group poster and falls back to the song poster when the group has
                // none; the icon may still end up null.
                if (service.haveGroupPoster()) {
                    icon = service.getGroupPoster();
                    if (icon == null) {
                        icon = service.getSongPoster();
                    }
                } else {
                    icon = service.getSongPoster();
                }

                // With no poster the theme's player background color is used. Otherwise the
                // palette's dark vibrant swatch is used, falling back to that same theme color.
                int defaultNotificationColor = SystemUtil.getThemeColor(R.attr.playerBackground);

                if (icon != null)
                {
                    defaultNotificationColor = Palette.from(icon)
                        .generate()
                        .getDarkVibrantColor(
                                SystemUtil.getThemeColor(R.attr.playerBackground)
                        );
                }

                // The play/pause action always carries the pause label; only its icon changes with
                // the playback state.
                NotificationCompat.Action playPauseAction = new NotificationCompat.Action(playButton,
                        service.getString(R.string.szPlayerPause), retrievePlaybackAction("com.torrilia.www.mcast.togglepause"));
                NotificationCompat.Action prevAction = new NotificationCompat.Action(R.drawable.ic_skip_previous_white_24dp,
                        service.getString(R.string.szPlayerPrev), retrievePlaybackAction("com.torrilia.www.mcast.rewind"));
                NotificationCompat.Action nextAction = new NotificationCompat.Action(R.drawable.ic_skip_next_white_24dp,
                        service.getString(R.string.szPlayerNext), retrievePlaybackAction("com.torrilia.www.mcast.skip"));

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_cast_white_24dp)
                        .setLargeIcon(icon)
                        .setContentIntent(clickIntent)
                        .setDeleteIntent(deleteIntent)
                        .setContentTitle(service.getSongName())
                        .setContentText(service.getArtistName())
                        .setOngoing(isPlaying)
                        .setShowWhen(false)
                        .addAction(prevAction)
                        .addAction(playPauseAction)
                        .addAction(nextAction);

                // The accent color is applied only from Lollipop through O inclusive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O)
                {
                    builder.setColor(defaultNotificationColor);
                }

                // Skips the post if stop() ran while this runnable was queued, so a stopped
                // notification does not reappear.
                if (stopped) return; // notification has been stopped before loading finished
                updateNotifyModeAndPostNotification(builder.build());
            }
        });
    }

    /**
     * All actions share request code 0, but their action strings differ, so each gets its own
     * PendingIntent.
     */
    private PendingIntent retrievePlaybackAction(final String action) {
        final ComponentName serviceName = new ComponentName(service, MediaPlayerService.class);
        Intent intent = new Intent(action);
        intent.setComponent(serviceName);
        return PendingIntent.getService(service, 0, intent, 0);
    }
}
