package com.velrizo.gshare.listener;

import com.velrizo.gshare.GSharePlatformType;

/**
 * Share result callbacks, named with the platform the share went to.
 */
public interface GShareListener
{
    void onOpen(GSharePlatformType type);

    void onComplete(GSharePlatformType type);

    void onError(GSharePlatformType type, String msg);

    void onCancel(GSharePlatformType type);
}
