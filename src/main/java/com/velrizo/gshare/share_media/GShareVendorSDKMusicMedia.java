/*
 * A track link plus a thumbnail bitmap; GShareSinaWBEngine rejects this media type with its
 * unsupported-media error.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

/**
 * A music link with a thumbnail, for the vendor SDKs.
 */
public class GShareVendorSDKMusicMedia extends GShareBaseMedia
{
    private String m_strMusicUrl;
    private Bitmap m_thumb;

    public String getMusicUrl()
    {
        return m_strMusicUrl;
    }

    public void setMusicUrl(String strMusicUrl)
    {
        m_strMusicUrl = strMusicUrl;
    }

    public Bitmap getThumb()
    {
        return m_thumb;
    }

    public void setThumb(Bitmap thumb)
    {
        m_thumb = thumb;
    }
}
