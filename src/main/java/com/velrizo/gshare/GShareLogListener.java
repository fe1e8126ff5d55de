/*
 * Wraps a caller's GShareListener so that each share callback is first written to the share log
 * with the platform and the app's package name, then forwarded unchanged. A null listener is
 * allowed and only means the results are logged without being passed on.
 */
package com.velrizo.gshare;

import android.content.Context;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.util.GShareBaseUtility;

/**
 * Logs each share result, then hands it on to the caller's listener when there is one.
 */
public class GShareLogListener implements GShareListener
{
    /**
     * May be null; getPackageName then logs an empty package name.
     */
    private final Context m_context;
    private final GShareListener m_shareListener;

    public GShareLogListener(Context context, GShareListener shareListener)
    {
        m_context = context;
        m_shareListener = shareListener;
    }

    @Override
    public void onOpen(GSharePlatformType type)
    {
        GShareBaseUtility.doLogger("share onOpen, platform:" + type + ", package name:" + getPackageName());
        if (null != m_shareListener) {
            m_shareListener.onOpen(type);
        }
    }

    @Override
    public void onComplete(GSharePlatformType type)
    {
        GShareBaseUtility.doLogger("share onComplete, platform:" + type + ", package name:" + getPackageName());
        if (null != m_shareListener) {
            m_shareListener.onComplete(type);
        }
    }

    @Override
    public void onError(GSharePlatformType type, String msg)
    {
        // msg is logged as is, so a null msg appears as the word null.
        GShareBaseUtility.doLogger("share onError, platform:" + type + ", package name:" + getPackageName() + ", error msg:" + msg);
        if (null != m_shareListener) {
            m_shareListener.onError(type, msg);
        }
    }

    @Override
    public void onCancel(GSharePlatformType type)
    {
        GShareBaseUtility.doLogger("share onCancel, platform:" + type + ", package name:" + getPackageName());
        if (null != m_shareListener) {
            m_shareListener.onCancel(type);
        }
    }

    /**
     * Used only in the log text; the forwarded callbacks never use the context.
     */
    private String getPackageName()
    {
        return null == m_context ? "" : m_context.getPackageName();
    }
}
