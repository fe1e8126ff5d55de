package com.velrizo.gshare.share_media;

/**
 * Base of all share media: the title and description a platform shows with the content.
 */
public abstract class GShareBaseMedia
{
    private String m_strTitle;
    private String m_strDescription;

    public String getTitle()
    {
        return m_strTitle;
    }

    public void setTitle(String strTitle)
    {
        m_strTitle = strTitle;
    }

    public String getDescription()
    {
        return m_strDescription;
    }

    public void setDescription(String strDescription)
    {
        m_strDescription = strDescription;
    }
}
