package com.velrizo.gshare.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class GShareBitmapUtils
{
    /**
     * Writes the bitmap to the path as a JPEG. False when there is no bitmap or the file can't be
     * written.
     */
    public static boolean saveBitmapFile(Bitmap bitmap, String strPath)
    {
        if (null == bitmap) {
            return false;
        }
        try (FileOutputStream outputStream = new FileOutputStream(strPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            return true;
        } catch (Exception e) {
            GShareBaseUtility.doLogger("save bitmap file failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The bitmap as JPEG bytes, or null when there is no bitmap.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap)
    {
        if (null == bitmap) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * JPEG bytes of at most nMaxSize bytes: the quality is lowered step by step to 10, then the
     * bitmap is halved until it fits.
     */
    public static byte[] compressBitmap(Bitmap bitmap, int nMaxSize)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int nQuality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, outputStream);
        while (outputStream.size() > nMaxSize && nQuality > 10) {
            nQuality -= 10;
            outputStream.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, outputStream);
        }

        Bitmap scaled = bitmap;
        while (outputStream.size() > nMaxSize && (scaled.getWidth() > 1 || scaled.getHeight() > 1)) {
            scaled = Bitmap.createScaledBitmap(scaled, Math.max(1, scaled.getWidth() / 2), Math.max(1, scaled.getHeight() / 2), true);
            outputStream.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, nQuality, outputStream);
        }
        return outputStream.toByteArray();
    }

    public static byte[] compressBitmap(byte[] data, int nMaxSize)
    {
        return compressBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), nMaxSize);
    }
}
