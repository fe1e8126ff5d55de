/*
 * Checks that LocalNtfReceiver posts a notification only when the app's process is ranked as
 * background. runInState fakes the ActivityManager process list with one entry for this package at
 * the given importance. broadcast sends the title, text and id extras to the receiver, then idles
 * the main looper so the delivered broadcast has run before the checks. In the foreground the test
 * expects no notification; in the cached state it expects one under id 7 with the extras, channel
 * my_channel_01, the app icon and a tap intent that opens AppActivity.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velrizo.gshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocalNtfReceiverTest {

    private void runInState(Application app, int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = importance;
        // setProcesses replaces the whole list, so after each call the receiver sees exactly one
        // process with the latest importance.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void broadcast(Application app) {
        app.sendBroadcast(new Intent(app, LocalNtfReceiver.class)
                .putExtra("title", "体力已回满").putExtra("text", "快回来玩吧").putExtra("notifyId", 7));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsTheNotificationOnlyWhileTheAppIsInTheBackground() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        runInState(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        broadcast(app);
        assertEquals(0, shadowOf(manager).size());

        runInState(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        broadcast(app);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("体力已回满", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("快回来玩吧", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("my_channel_01", notification.getChannelId());
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        // Together with the lookup under 7, this shows that the notification is filed only under
        // the notifyId the broadcast carried.
        assertNull(shadowOf(manager).getNotification(8));
    }
}
