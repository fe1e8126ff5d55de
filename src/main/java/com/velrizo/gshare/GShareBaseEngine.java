package com.velrizo.gshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;

/**
 * Base of the vendor SDK share engines. The engines post their listener callbacks through
 * lisHandler, so they reach the caller on the main thread.
 */
public abstract class GShareBaseEngine
{
    protected final Handler lisHandler = new Handler(Looper.getMainLooper());

    /**
     * Called before every share with the platform config of the type shared to.
     */
    public abstract void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform);

    public abstract void share(Activity activity, GShareBaseMedia media, GShareListener listener);

    public boolean isInstall()
    {
        return false;
    }

    /**
     * Every engine gets every activity result; an engine without results of its own ignores them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
