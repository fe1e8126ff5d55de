package com.velrizo.gshare.share_media;

/**
 * Plain text, shared by the vendor SDKs and by the system share alike.
 */
public class GShareTextMedia extends GShareBaseMedia
{
    private String m_strText;

    public String getText()
    {
        return m_strText;
    }

    public void setText(String strText)
    {
        m_strText = strText;
    }
}
