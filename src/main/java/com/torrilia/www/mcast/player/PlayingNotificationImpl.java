/*
 * Builds and posts the player service's media notification, using a compact and an expanded
 * RemoteViews layout. update fills the titles, wires previous, play/pause and next to service
 * intents, and builds the Notification right away. It then switches to the UI thread to pick a
 * cover bitmap, derive a background colour from it, tint text and icons to contrast with it, and
 * post the notification. Posting happens only if the inherited stopped flag is still false at that
 * point. The layouts are changed after the Notification is built, inside the UI-thread step,
 * before it is posted.
 */
package com.torrilia.www.mcast.player;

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
import androidx.palette.graphics.Palette;

import com.kabouzeid.appthemehelper.util.ColorUtil;
import com.kabouzeid.appthemehelper.util.MaterialValueHelper;
import com.torrilia.mygui.ImageUtil;
import com.torrilia.mygui.SystemUtil;
import com.torrilia.www.mcast.MainActivity;
import com.torrilia.www.mcast.R;

public class PlayingNotificationImpl extends PlayingNotification {

    /**
     * 该方法异步处理，所以有可能播放结束后，还在更新状态栏，所以需要stop标志变量
     * 发送通知前都要检查 stopped 的值
     */
    @Override
    public synchronized void update() {
        // 开始更新时清除已停止的标志
        stopped = false;

        // Started and not paused; for example, started but paused gives false, so the notification
        // is not ongoing and can be dismissed.
        boolean isPlaying = service.isStarted() && !service.isPaused();

        // Two separate layouts, compact and expanded; each later step sets both.
        final RemoteViews notificationLayout = new RemoteViews(service.getPackageName(), R.layout.notification);
        final RemoteViews notificationLayoutBig = new RemoteViews(service.getPackageName(), R.layout.notification_big);

        //标题 和 艺术家
        if (TextUtils.isEmpty(service.getSongName()) && TextUtils.isEmpty(service.getArtistName())) {
            notificationLayout.setViewVisibility(R.id.media_titles, View.INVISIBLE);
        }
        else {
            notificationLayout.setViewVisibility(R.id.media_titles, View.VISIBLE);
            notificationLayout.setTextViewText(R.id.title, service.getSongName());
            notificationLayout.setTextViewText(R.id.text, service.getArtistName());
        }
        //大视图装配 标题、艺术家和专辑名
        if (TextUtils.isEmpty(service.getSongName()) && TextUtils.isEmpty(service.getArtistName())&& TextUtils.isEmpty(service.getAlbumName())) {
            notificationLayoutBig.setViewVisibility(R.id.media_titles, View.INVISIBLE);
        }
        else {
            notificationLayoutBig.setViewVisibility(R.id.media_titles, View.VISIBLE);
            notificationLayoutBig.setTextViewText(R.id.title, service.getSongName());
            notificationLayoutBig.setTextViewText(R.id.text, service.getArtistName());
            notificationLayoutBig.setTextViewText(R.id.text2, service.getAlbumName());
        }

        linkButtons(notificationLayout, notificationLayoutBig);

        // Tapping the notification opens MainActivity; CLEAR_TOP removes activities above an
        // existing instance.
        Intent action = new Intent(service, MainActivity.class);
        action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent clickIntent = PendingIntent.getActivity(service, 0,
                action, 0);

        // Sent to MediaPlayerService with ACTION_QUIT when the user dismisses the notification.
        PendingIntent pendingIntent = buildPendingIntent(service, MediaPlayerService.ACTION_QUIT, new ComponentName(service, MediaPlayerService.class));

        // NOTIFICATION_CHANNEL_ID and service come from the PlayingNotification base class.
        final Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_player)
                .setContentIntent(clickIntent)
                .setDeleteIntent(pendingIntent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContent(notificationLayout)
                .setCustomBigContentView(notificationLayoutBig)
                .setOngoing(isPlaying)
                .build();

        // 在 UI 线程上取封面、设置颜色后再发送通知
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap albumCover;
                // The group poster is tried first, with the song poster used when it is null;
                // without a group poster only the song poster is tried, and albumCover may still
                // end up null.
                if (service.haveGroupPoster())
                {
                    albumCover = service.getGroupPoster();
                    if (albumCover == null)
                    {
                        albumCover = service.getSongPoster();
                    }
                }
                else
                {
                    albumCover = service.getSongPoster();
                }

                //默认使用主题的播放器背景色,如果有图片则换成图片主色, 因为 Remoteviews只支持明确色彩，不支持 Drawable的
                int initialColor = SystemUtil.getThemeColor(R.attr.playerBackground);

                if (albumCover != null) {
                    //提取封面主题色， 取不到时使用主题的播放器背景色
                    initialColor = Palette.from(albumCover).generate().getDarkVibrantColor(SystemUtil.getThemeColor(R.attr.playerBackground));

                    //指定封面图片
                    notificationLayout.setImageViewBitmap(R.id.image, albumCover);
                    notificationLayoutBig.setImageViewBitmap(R.id.image, albumCover);
                }

                //不论有没有背景， 都会用主色调构造背景
                notificationLayout.setInt(R.id.root, "setBackgroundColor", initialColor);
                notificationLayoutBig.setInt(R.id.root, "setBackgroundColor", initialColor);
                // A light background passes true, which selects dark text and icon colours.
                setNotificationContent(ColorUtil.isColorLight(initialColor), notificationLayout, notificationLayoutBig);

// 最后判断是否 已经被停止更新，如果没有则更新
                if (!stopped)
                    updateNotifyModeAndPostNotification(notification);
            }
        });
    }

    /**
     * 设置通知内容的颜色基于当前背景颜色
     * @param dark 背景是否为浅色（为 true 时使用深色文字和图标）
     */
    private void setNotificationContent(final boolean dark, final RemoteViews notificationLayout, final RemoteViews notificationLayoutBig) {
        // 文字与按钮的颜色
        int foregroundColor = MaterialValueHelper.getPrimaryTextColor(service, dark);
        int secondaryTextColor = MaterialValueHelper.getSecondaryTextColor(service, dark);

        //是否显示PlayPause的图片
        boolean showPause = service.isStarted() && !service.isPaused();

        //可使用 ImageUtil创建vectordrawable 转换成 bitmap后作用于View显示
        Bitmap prevIcon = (ImageUtil.createBitmap(ImageUtil.getTintedVectorDrawable(service, R.drawable.ic_skip_previous_white_24dp, foregroundColor), 1.5f));
        Bitmap nextIcon = (ImageUtil.createBitmap(ImageUtil.getTintedVectorDrawable(service, R.drawable.ic_skip_next_white_24dp, foregroundColor), 1.5f));
        Bitmap playPauseIcon = (ImageUtil.createBitmap(ImageUtil.getTintedVectorDrawable(service, showPause ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp, foregroundColor), 1.5f));

        //题目色和副标颜色
        notificationLayout.setTextColor(R.id.title, foregroundColor);
        notificationLayout.setTextColor(R.id.text, secondaryTextColor);
        //上一首的图标设置
        notificationLayout.setImageViewBitmap(R.id.action_prev, prevIcon);
        //下一首的图标设置
        notificationLayout.setImageViewBitmap(R.id.action_next, nextIcon);
        //播放或暂停图标设置
        notificationLayout.setImageViewBitmap(R.id.action_play_pause, playPauseIcon);

        //Big 视图的设置, 多了个 text2， 故设置
        notificationLayoutBig.setTextColor(R.id.title, foregroundColor);
        notificationLayoutBig.setTextColor(R.id.text, secondaryTextColor);
        notificationLayoutBig.setTextColor(R.id.text2, secondaryTextColor);
        //上一首的图标设置
        notificationLayoutBig.setImageViewBitmap(R.id.action_prev, prevIcon);
        //下一首的图标设置
        notificationLayoutBig.setImageViewBitmap(R.id.action_next, nextIcon);
        //播放或暂停图标设置
        notificationLayoutBig.setImageViewBitmap(R.id.action_play_pause, playPauseIcon);

    }

    /**
     * Each button gets one PendingIntent that is used in both layouts, so both views send the same
     * action.
     */
    private void linkButtons(final RemoteViews notificationLayout, final RemoteViews notificationLayoutBig) {
        PendingIntent pendingIntent;

        // Every button targets MediaPlayerService explicitly and differs only in its action
        // string.
        final ComponentName serviceName = new ComponentName(service, MediaPlayerService.class);
        // Previous track
        pendingIntent = buildPendingIntent(service, MediaPlayerService.ACTION_REWIND, serviceName);
        notificationLayout.setOnClickPendingIntent(R.id.action_prev, pendingIntent);
        notificationLayoutBig.setOnClickPendingIntent(R.id.action_prev, pendingIntent);

        // Play and pause
        pendingIntent = buildPendingIntent(service, MediaPlayerService.ACTION_TOGGLE_PAUSE, serviceName);
        notificationLayout.setOnClickPendingIntent(R.id.action_play_pause, pendingIntent);
        notificationLayoutBig.setOnClickPendingIntent(R.id.action_play_pause, pendingIntent);


        // 下一首音乐
        pendingIntent = buildPendingIntent(service, MediaPlayerService.ACTION_SKIP, serviceName);
        notificationLayout.setOnClickPendingIntent(R.id.action_next, pendingIntent);
        notificationLayoutBig.setOnClickPendingIntent(R.id.action_next, pendingIntent);

    }

    /**
     * Request code and flags are always 0. Intents that differ in action are not equal under
     * Intent.filterEquals, so the quit, rewind, toggle and skip intents stay distinct
     * PendingIntents.
     */
    private PendingIntent buildPendingIntent(Context context, final String action, final ComponentName serviceName) {
        final Intent intent = new Intent(action);
        intent.setComponent(serviceName);
        return PendingIntent.getService(context, 0, intent, 0);
    }
}
