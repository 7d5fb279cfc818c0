/*
 * Builds the cast notification from two custom RemoteViews layouts, a compact one and an expanded
 * one. update fills in the song, artist and album text and wires the prev, play/pause and next
 * buttons to CastService actions. It builds the notification, then on the UI thread sets a black
 * background, tinted icons and text colors. Finally it posts through the base class unless stop
 * ran meanwhile. Removing the notification sends a broadcast to CastNotificationReceiver.
 */
package com.torrilia.www.mcast.cast;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.kabouzeid.appthemehelper.util.ColorUtil;
import com.kabouzeid.appthemehelper.util.MaterialValueHelper;
import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.mygui.ImageUtil;
import com.torrilia.www.mcast.MainActivity;
import com.torrilia.www.mcast.R;

public class CastNotificationImpl extends CastNotification
{

    @Override
    public synchronized void update()
    {
        // Cleared here so the deferred post below goes ahead; a stop() call after this point and
        // before the runnable runs suppresses that post.
        stopped = false;

        service.getSong();

        // Ongoing only while started and not paused, so the user can swipe the notification away
        // when playback is paused or not started.
        boolean playing = service.isStarted() && !service.isPaused();

        final String packageName = service.getPackageName();
        final RemoteViews notificationLayout =
        new RemoteViews(service.getPackageName(), R.layout.cast_notif);
        final RemoteViews notificationLayoutBig =
        new RemoteViews(service.getPackageName(), R.layout.cast_notif_big);

        String artistname = service.getArtistName();
        String songname = service.getSongName();
        String albumname = service.getAlbumName();

        // The compact layout shows only song and artist, so its title block is hidden only when
        // both are empty.
        if (TextUtils.isEmpty(songname) && TextUtils.isEmpty(artistname)) {
            notificationLayout.setViewVisibility(R.id.media_titles, View.INVISIBLE);
        } else {
            notificationLayout.setViewVisibility(R.id.media_titles, View.VISIBLE);
            notificationLayout.setTextViewText(R.id.title, songname);
            notificationLayout.setTextViewText(R.id.text, artistname);
        }

        // The expanded layout also shows the album. With only an album name set, the expanded view
        // shows it while the compact view hides its titles.
        if (TextUtils.isEmpty(songname) && TextUtils.isEmpty(artistname) && TextUtils.isEmpty(albumname))
        {
            notificationLayoutBig.setViewVisibility(R.id.media_titles, View.INVISIBLE);
        } else {
            notificationLayoutBig.setViewVisibility(R.id.media_titles, View.VISIBLE);
            notificationLayoutBig.setTextViewText(R.id.title, songname);
            notificationLayoutBig.setTextViewText(R.id.text, artistname);
            notificationLayoutBig.setTextViewText(R.id.text2, albumname);
        }

        linkButtons(notificationLayout, notificationLayoutBig);

        Intent nowPlayingIntent = new Intent(service, MainActivity.class);
        nowPlayingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and flags 0 mean a matching existing PendingIntent is reused rather than
        // replaced.
        PendingIntent clickIntent = PendingIntent.getActivity(service, 0, nowPlayingIntent, 0);

        PendingIntent deleteIntent = buildPendingIntent(service, CastService.ACTION_QUIT, null);

        // The delete intent comes from getDeleteIntent, whose broadcast makes the receiver stop
        // the cast.
        final Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cast_white_24dp)
                .setContentIntent(clickIntent)
                .setDeleteIntent(getDeleteIntent())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_MAX)
                .setContent(notificationLayout)
                .setCustomBigContentView(notificationLayoutBig)
                .setOngoing(playing)
                .build();

        service.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The background is always black, so isColorLight gives false for the text and
                // icon colors.
                int defaultBackgroundColor = service.getResources().getColor(R.color.colorBlack);

                notificationLayout.setInt(R.id.root, "setBackgroundColor", defaultBackgroundColor);
                notificationLayoutBig.setInt(R.id.root, "setBackgroundColor", defaultBackgroundColor);

                setNotificationContent(ColorUtil.isColorLight(defaultBackgroundColor), notificationLayout, notificationLayoutBig);

                // stop() may have run between update() and this runnable; posting now would bring
                // the notification back.
                if (stopped) return; // notification has been stopped before loading finished
                updateNotifyModeAndPostNotification(notification);
            }
        });
    }

    /**
     * Tints the three button icons with the primary text color, renders them at 1.5x scale, and
     * applies the same bitmaps and colors to both layouts.
     */
    private void setNotificationContent(boolean darkMode, RemoteViews notificationLayout, RemoteViews notificationLayoutBig) {
        int primary = MaterialValueHelper.getPrimaryTextColor(service, darkMode);
        int secondary = MaterialValueHelper.getSecondaryTextColor(service, darkMode);

        boolean isStarted = service.isStarted();
        boolean isPlaying = !service.isPaused() && isStarted;
        // Shows the pause icon while playing and the play icon otherwise, matching the toggle
        // action wired in linkButtons.
        int stylePlayPauseButton = isPlaying ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp;

        Bitmap PrevBitmap = ImageUtil.createBitmap(
                ImageUtil.getTintedVectorDrawable(service, R.drawable.ic_skip_previous_white_24dp, primary), 1.5f
        );
        Bitmap NextBitmap = ImageUtil.createBitmap(
                ImageUtil.getTintedVectorDrawable(service, R.drawable.ic_skip_next_white_24dp, primary), 1.5f
        );
        Bitmap PlayPauseBitmap = ImageUtil.createBitmap(
                ImageUtil.getTintedVectorDrawable(service, stylePlayPauseButton, primary), 1.5f
        );

        notificationLayout.setTextColor(R.id.title, primary);
        notificationLayout.setTextColor(R.id.text, secondary);
        notificationLayout.setImageViewBitmap(R.id.action_prev, PrevBitmap);
        notificationLayout.setImageViewBitmap(R.id.action_next, NextBitmap);
        notificationLayout.setImageViewBitmap(R.id.action_play_pause, PlayPauseBitmap);

        notificationLayoutBig.setTextColor(R.id.title, primary);
        notificationLayoutBig.setTextColor(R.id.text, secondary);
        notificationLayoutBig.setTextColor(R.id.text2, secondary);
        notificationLayoutBig.setImageViewBitmap(R.id.action_prev, PrevBitmap);
        notificationLayoutBig.setImageViewBitmap(R.id.action_next, NextBitmap);
        notificationLayoutBig.setImageViewBitmap(R.id.action_play_pause, PlayPauseBitmap);
    }

    private void linkButtons(final RemoteViews notificationLayout, final RemoteViews notificationLayoutBig)
    {
        ComponentName serviceName = new ComponentName(service, CastService.class);

        // Each button sends an explicit intent to CastService. The compact and expanded views
        // share one PendingIntent per action.
        PendingIntent pendingIntent = buildPendingIntent(service, CastService.ACTION_REWIND, serviceName);
        notificationLayout.setOnClickPendingIntent(R.id.action_prev, pendingIntent);
        notificationLayoutBig.setOnClickPendingIntent(R.id.action_prev, pendingIntent);

        pendingIntent = buildPendingIntent(service, CastService.ACTION_TOGGLE_PAUSE, serviceName);
        notificationLayout.setOnClickPendingIntent(R.id.action_play_pause, pendingIntent);
        notificationLayoutBig.setOnClickPendingIntent(R.id.action_play_pause, pendingIntent);

        pendingIntent = buildPendingIntent(service, CastService.ACTION_SKIP, serviceName);
        notificationLayout.setOnClickPendingIntent(R.id.action_next, pendingIntent);
        notificationLayoutBig.setOnClickPendingIntent(R.id.action_next, pendingIntent);
    }

    /**
     * With a null serviceName the intent is implicit, as for the quit action in update. All three
     * button intents use request code 0 but different actions, so they stay distinct
     * PendingIntents.
     */
    private PendingIntent buildPendingIntent(Context context, final String action, final ComponentName serviceName) {
        final Intent intent = new Intent(action);
        intent.setComponent(serviceName);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier delete intent. The main activity serves as the
     * Context.
     */
    protected PendingIntent getDeleteIntent() {
        Intent deleteIntent = new Intent(ApplicationSingleton.getMainActivity(), CastNotificationReceiver.class);
        deleteIntent.setAction("notification_cancelled");
        return PendingIntent.getBroadcast(ApplicationSingleton.getMainActivity(), 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
