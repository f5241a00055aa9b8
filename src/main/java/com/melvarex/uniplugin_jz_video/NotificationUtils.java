/*
 * A singleton that draws the music notification from a custom RemoteViews layout. show loads the
 * cover image with Glide and then builds a notification with the title, the image and a play/pause
 * icon. The play/pause and close buttons broadcast MUSIC_NOT_PAUSE and MUSIC_NOT_CLOSE, which
 * JzMusicWxModule's receiver handles. The playing flag is static. setIsPlaying redraws the
 * notification from the saved bitmap and title, so the icon follows the state without reloading
 * the image.
 */
package com.melvarex.uniplugin_jz_video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class NotificationUtils {

    private static NotificationUtils instance;
    // 当前播放状态
    private static Boolean isPlaying = true;
    private String TAG = "NotificationUtils";
    private Bitmap mBitmap;
    private String mTitle;
    public static final String MUSIC_NOT_CLOSE = "com.jz.music_not_close";
    public static final String MUSIC_NOT_PAUSE = "com.jz.music_not_pause";
    /**
     * A fixed id, so each notify replaces the same notification and hide cancels it.
     */
    private int notifyId = 10001;  // 通知栏 ID

    public static NotificationUtils getInstance() {
        // Created on first use; every caller shares this instance and its saved bitmap and title.
        if (instance == null) {
            instance = new NotificationUtils();
        }
        return instance;
    }

    public void hide(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
    }

    public void show(Context context, String url, String title) {
        isPlaying = true;
        // A null or empty URL shows the notification at once, without an image.
        if (url == null || url.length() < 1) {
            showNotification(context, null, title);
            return;
        }

        // Glide loads asynchronously, so the notification appears only when the image is ready. If
        // the load fails, it is shown without an image.
        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                showNotification(context, resource, title);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                showNotification(context, null, title);
            }
        };

        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(target);

    }

    private void showNotification(Context context, Bitmap bitmap, String title) {
        // Saved so setIsPlaying can redraw the same content later.
        this.mBitmap = bitmap;
        this.mTitle = title;
        String channelId = "notification";
        //获取NotificationManager实例
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //适配android8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "listen", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setSound(null, null);
            //是否在桌面icon右上角展示小红点
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.music_play)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)//设置通知类别,这里为消息
                .setOngoing(false);//设置是否为持续的,false为可以被清除,true为不能被清除

        builder.setAutoCancel(false);
        builder.setSound(null);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVibrate(null);
        builder.setOnlyAlertOnce(false);
        //layout：xml文件 设置自定义的notification布局
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.superplayer_normal_notification);
        // 设置图片
        if (bitmap != null) {
            // A null bitmap or title leaves the layout's own image or text in place.
            remoteViews.setImageViewBitmap(R.id.not_img, bitmap);
        }
        // 设置标题
        if (title != null) {
            remoteViews.setTextViewText(R.id.not_title, title);
        }
        // 设置播放暂停样式
        remoteViews.setImageViewResource(R.id.not_play,
                isPlaying ? R.drawable.music_pause : R.drawable.music_play);
        builder.setContent(remoteViews);
        builder.setCustomBigContentView(remoteViews);
        // 自定义点击事件
        PendingIntent contentClickIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
        remoteViews.setOnClickPendingIntent(R.id.not_ll, contentClickIntent);

        // 设置播放/暂停点击事件
        PendingIntent pauseIntent = PendingIntent.getBroadcast(context, 1, new Intent(MUSIC_NOT_PAUSE), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pauseIntent);
        remoteViews.setOnClickPendingIntent(R.id.not_play, pauseIntent);
        // 设置关闭点击事件
        PendingIntent closeIntent = PendingIntent.getBroadcast(context, 2, new Intent(MUSIC_NOT_CLOSE), PendingIntent.FLAG_UPDATE_CURRENT);
        // The builder keeps the last content intent it is given, the close broadcast.
        builder.setContentIntent(closeIntent);
        remoteViews.setOnClickPendingIntent(R.id.not_close, closeIntent);

        Notification notification = builder.build();
        // These flags are set after build, so the notification is ongoing and cannot be cleared
        // even though the builder was given setOngoing(false).
        notification.flags |= Notification.FLAG_ONGOING_EVENT;//持续显示
        notification.flags |= Notification.FLAG_NO_CLEAR;//不允许清除
        notification.sound = null;
        // Because the id is the same, a redraw replaces the previous notification instead of
        // adding another.
        notificationManager.notify(notifyId, notification);
    }

    public boolean getIsPlaying() {
        return NotificationUtils.isPlaying;
    }

    public void setIsPlaying(Context context, Boolean isPlaying) {
        NotificationUtils.isPlaying = isPlaying;
        // Redraws at once with the cached bitmap; Glide is not called again.
        this.showNotification(context, this.mBitmap, this.mTitle);
    }

}
