/*
 * Carries one in-memory bitmap, which GShareSinaWBEngine saves to a file before sharing.
 */
package com.velrizo.gshare.share_media;

import android.graphics.Bitmap;

/**
 * An image for the vendor SDKs.
 */
public class GShareVendorSDKImageMedia extends GShareBaseMedia
{
    private Bitmap m_image;

    public Bitmap getImage()
    {
        return m_image;
    }

    public void setImage(Bitmap image)
    {
        m_image = image;
    }
}
