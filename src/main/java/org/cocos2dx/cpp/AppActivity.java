/*
 * The main activity: on create it starts the GHome channel SDK and the share SDK, then forwards
 * each lifecycle step to GHome. Activity and permission results go to GShareInterface.
 * isRunningForeground is a static check callable from any context.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velrizo.gshare.GShareInterface;
import com.velrizo.sdk.GHome;

import java.util.List;

/**
 * The game's main activity. The cocos2d-x engine that draws the game is not part of this build, so
 * it only hands the lifecycle on to the channel SDK and the share SDK.
 */
public class AppActivity extends Activity {

    /**
     * Share listener made in onCreate and given this activity.
     */
    private MyShareListener m_shareListener;

    /**
     * True while this app's process is the foreground process.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The name must equal the package exactly, so a separate process such as
            // "package:remote" never matches.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        // Reached when this app's process is not in the list.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GHome sees onCreate before the share SDK is set up.
        GHome.getInstance().onCreate(this);

        GShareInterface.getInstance(this);
        // Runs after getInstance has been given this activity.
        GShareInterface.initRecordService(this);
        m_shareListener = new MyShareListener();
        m_shareListener.setCurActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GHome.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GHome.getInstance().onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GHome.getInstance().onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is forwarded; the share SDK picks out its own.
        GShareInterface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GShareInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
