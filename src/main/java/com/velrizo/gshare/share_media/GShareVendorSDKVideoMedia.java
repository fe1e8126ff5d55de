package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

/**
 * A video for the vendor SDKs: a network video (http:// or https:// url) or a local video file
 * (a path).
 */
public class GShareVendorSDKVideoMedia extends GShareBaseMedia
{
    private String m_strVideoUrl;
    private Bitmap m_thumb;

    public String getVideoUrl()
    {
        return m_strVideoUrl;
    }

    public void setVideoUrl(String strVideoUrl)
    {
        m_strVideoUrl = strVideoUrl;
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
