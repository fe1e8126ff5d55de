package com.velrizo.gshare.share_media;

import java.util.ArrayList;
import java.util.List;

/**
 * Audio files for the system share, given by their local paths.
 */
public class GShareSystemPrimalMusicMedia extends GShareBaseMedia
{
    private final List<String> m_lstMediaPaths = new ArrayList<>();

    public void addMediaPath(String strMediaPath)
    {
        m_lstMediaPaths.add(strMediaPath);
    }

    public List<String> getMediaPaths()
    {
        return m_lstMediaPaths;
    }
}
