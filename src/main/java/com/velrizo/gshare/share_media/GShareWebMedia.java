/*
 * A page link plus a thumbnail; the Weibo engine sends the title and link as text and attaches the
 * thumbnail only when it can save it.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

/**
 * A web page: its link with a thumbnail.
 */
public class GShareWebMedia extends GShareBaseMedia
{
    private String m_strWebPageUrl;
    private Bitmap m_thumb;

    public String getWebPageUrl()
    {
        return m_strWebPageUrl;
    }

    public void setWebPageUrl(String strWebPageUrl)
    {
        m_strWebPageUrl = strWebPageUrl;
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
