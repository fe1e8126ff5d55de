/*
 * Turns a broadcast into a status-bar notification, but only while the game is not in the
 * foreground. It reads the title, text and id from the intent extras, looks up an icon drawable by
 * name, and builds a notification that opens AppActivity when tapped. It then posts the
 * notification under the given id. On API 26 and above it first registers a channel and uses the
 * platform builder; below that it uses the support-library builder, which needs no channel.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * 本地通知接收器，通常用于接收游戏内部推送的通知消息
 */
public class LocalNtfReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("cocos2d", "LocalNtfReceiver  onReceive 111");

        // The check runs before anything is built, so a foreground game posts nothing at all.
        if(AppActivity.isRunningForeground(context))//游戏在前台就不需要发送通知
        {
            return;
        }

        Log.i("cocos2d", "LocalNtfReceiver  onReceive 222");

        String strTitle = intent.getStringExtra("title");
        String strText = intent.getStringExtra("text");
        // If the extra is missing, the id falls back to 0. Posting a new notification under an id
        // already shown replaces it, so only senders that pass distinct ids get separate entries.
        int notifyId = intent.getIntExtra("notifyId", 0);

        //通知的ICON资源ID
        int smallIcon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent appIntent = new Intent(context, AppActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this receiver
        // share one PendingIntent, which is updated in place rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notify = null;

        System.out.println("LocalNtfReceiver  onReceive SDK_INT = " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            System.out.println("LocalNtfReceiver  onReceive SDK_INT >= 26");
            // Android 8.0 起通知需要先创建通知渠道
            final String channelId = "my_channel_01";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String channelName = "通知";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            // The values alternate off and on durations in milliseconds, beginning with a 100 ms
            // wait before the first buzz.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            // This runs on every broadcast. Creating a channel whose id already exists does not
            // add a second channel.
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context, channelId);
            builder.setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(strTitle)
                    .setContentText(strText)
                    .setSmallIcon(smallIcon)
                    .setOngoing(false)
                    .setWhen(System.currentTimeMillis());
            notify = builder.build();

        } else {

            System.out.println("LocalNtfReceiver  onReceive SDK_INT >= 23");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(strTitle)
                    .setContentText(strText)
                    .setSmallIcon(smallIcon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setWhen(System.currentTimeMillis());
            notify = builder.build();
        }

        if (notify != null) {
            System.out.println("LocalNtfReceiver  onReceive：notifyId=" + notifyId);
            manager.notify(notifyId, notify);
        }
    }

}
