/*
 * Builds and posts the playback notification for the media player service, with previous,
 * play/pause and next buttons. update() works out the play state and the open and dismiss intents
 * on the calling thread. It then hands the rest to the service's UI thread, which picks the
 * artwork and a matching colour, builds a MediaStyle notification and posts it. The inherited
 * stopped flag is shared between the two steps, so a stop that lands while the runnable is still
 * queued keeps the stale notification from being posted.
 */
package com.torrilia.www.mcast.player;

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

public class PlayingNotificationImpl24 extends PlayingNotification {

    @Override
    public synchronized void update() {
        // Cleared at the start, so the check inside the posted runnable only reacts to stopped
        // being set again after this update began.
        stopped = false;

        // Started and not paused counts as playing. A started but paused player therefore shows
        // the play arrow and a non-ongoing notification, which the user can swipe away.
        final boolean isPlaying = service.isStarted() && !service.isPaused();
        final int playButtonResId = isPlaying ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp;

        Intent openUI = new Intent(service, MainActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification body opens MainActivity. CLEAR_TOP closes any activities above
        // an existing instance in its task instead of stacking a new one.
        final PendingIntent clickIntent = PendingIntent.getActivity(service, 0, openUI, 0);

        ComponentName serviceName = new ComponentName(service, MediaPlayerService.class);
        Intent quitIntent = new Intent(MediaPlayerService.ACTION_QUIT);
        quitIntent.setComponent(serviceName);

        // Sent to MediaPlayerService with ACTION_QUIT when the notification is dismissed. Only a
        // non-ongoing (not playing) notification can be swiped away.
        final PendingIntent deleteIntent = PendingIntent.getService(service, 0, quitIntent, 0);

        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Artwork preference is the group poster when the service reports one, falling
                // back to the song poster if that poster is null. Otherwise the song poster is
                // used directly, and it may also be null.
                Bitmap albumArt = null;
                if (service.haveGroupPoster()) {
                    albumArt = service.getGroupPoster();
                    if (albumArt == null) {
                        albumArt = service.getSongPoster();
                    }
                } else {
                    albumArt = service.getSongPoster();
                }

                // Defaults to the theme's player background. With artwork, it takes the palette's
                // dark vibrant swatch, and the same theme colour is the fallback when no such
                // swatch exists.
                int backgroundColor = SystemUtil.getThemeColor(R.attr.playerBackground);
                if (albumArt != null) {
                    backgroundColor = Palette.from(albumArt)
                            .generate()
                            .getDarkVibrantColor(SystemUtil.getThemeColor(R.attr.playerBackground));
                }

                // Order matters: the addAction calls below place previous, play/pause and next at
                // indices 0, 1 and 2, which setShowActionsInCompactView refers to.
                final NotificationCompat.Action playPauseAction = new NotificationCompat.Action(playButtonResId,
                        service.getString(R.string.szPlayerPause),
                        retrievePlaybackAction(MediaPlayerService.ACTION_TOGGLE_PAUSE));
                final NotificationCompat.Action previousAction = new NotificationCompat.Action(R.drawable.ic_skip_previous_white_24dp,
                        service.getString(R.string.szPlayerPrev),
                        retrievePlaybackAction(MediaPlayerService.ACTION_REWIND));
                final NotificationCompat.Action nextAction = new NotificationCompat.Action(R.drawable.ic_skip_next_white_24dp,
                        service.getString(R.string.szPlayerNext),
                        retrievePlaybackAction(MediaPlayerService.ACTION_SKIP));

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_player)
                        .setLargeIcon(albumArt)
                        .setContentIntent(clickIntent)
                        .setDeleteIntent(deleteIntent)
                        .setContentTitle(service.getSongName())
                        .setContentText(service.getArtistName())
                        .setOngoing(isPlaying)
                        .setShowWhen(false)
                        .addAction(previousAction)
                        .addAction(playPauseAction)
                        .addAction(nextAction);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Linking the style to the service's media session token ties the notification
                    // to that session. All three actions stay visible in the collapsed view.
                    builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(service.getMediaSession().getSessionToken())
                            .setShowActionsInCompactView(0, 1, 2));
                    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                    // The background colour is applied only on API levels up to O.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                        builder.setColor(backgroundColor);
                    }
                }

                if (stopped) {
                    // notification has been stopped before loading was finished
                    return;
                }
                updateNotifyModeAndPostNotification(builder.build());
            }
        });
    }

    /**
     * Each button intent targets MediaPlayerService explicitly and differs only by action string.
     * The shared request code 0 still yields distinct PendingIntents, because intent equality
     * compares actions.
     */
    private PendingIntent retrievePlaybackAction(final String action) {
        final ComponentName serviceName = new ComponentName(service, MediaPlayerService.class);
        Intent intent = new Intent(action);
        intent.setComponent(serviceName);
        return PendingIntent.getService(service, 0, intent, 0);
    }
}
