/*
 * Checks its preconditions in a fixed order, app key first and then the installed Weibo app, then
 * reports onOpen and builds an ACTION_SEND intent whose type and extras depend on the media
 * subclass. Bitmaps are saved first to a time-named file in the app's external files directory.
 * onCreate must run before share, since share reads the config it stores. Every callback is posted
 * through lisHandler, so it arrives after share returns.
 */
package com.velrizo.gshare.sina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.velrizo.gshare.GShareBaseEngine;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.velrizo.gshare.util.ResourceFinder;

import java.io.File;

/**
 * Share engine for Sina Weibo. It hands the share to the Weibo app with an intent: text, a web page
 * as its title and link with the thumbnail, an image, or a local video. The Weibo app gives no
 * result back, so a launched share ends with onOpen.
 */
public class GShareSinaWBEngine extends GShareBaseEngine {
    /**
     * Used for the install check and to restrict the intent to that app.
     */
    private static final String SINA_WB_PACKAGE_NAME = "com.sina.weibo";

    private GSharePlatformConfig.GShareSinaWBPlatform m_platform;
    /**
     * Replaced by each share; posted callbacks read this field when they run, so they reach
     * whichever listener is current at that moment.
     */
    private GShareListener m_shareListener;

    @Override
    public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform) {
        m_platform = (GSharePlatformConfig.GShareSinaWBPlatform) platform;
        // Each onCreate replaces any key set through GSharePlatformConfig.setSinaWB with the value
        // GShareUtils.getMetaData returns for WEIBO_APP_KEY.
        m_platform.setAppKey(GShareUtils.getMetaData(context, "WEIBO_APP_KEY"));
    }

    @Override
    public void share(Activity activity, GShareBaseMedia media, GShareListener listener) {
        m_shareListener = listener;

        // A null or empty key stops the share before anything else, with onError and no onOpen.
        if (TextUtils.isEmpty(m_platform.getAppKey())) {
            GShareLogUtils.e("新浪微博平台暂未设置其APPKEY相关信息，导致分享失败。");
            if (null != m_shareListener) {
                lisHandler.post(() -> m_shareListener.onError(
                        m_platform.getPlatformType(),
                        "新浪微博平台暂未设置其APPKEY相关信息，导致分享失败。"));
            }
            return;
        }

        GShareBaseUtility.doLogger("into sina weibo share engine share API, current package name is:" + activity.getPackageName()
                + ", app signature is: " + GShareBaseUtility.getSignatureMD5(activity)
                + ", Sina weibo app key is:" + m_platform.getAppKey());

        // Runs after the key check, so when both are missing only the key error is reported.
        if (!GShareUtils.isAvailable(activity, SINA_WB_PACKAGE_NAME)) {
            String errMsg = "新浪微博未安装。";
            GShareLogUtils.e(errMsg);
            if (null != m_shareListener) {
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), errMsg));
            }
            return;
        }

        // As in the QQ engine, onOpen comes before the media check, so unsupported media gives
        // onOpen then onError.
        if (null != m_shareListener) {
            lisHandler.post(() -> m_shareListener.onOpen(m_platform.getPlatformType()));
        }

        // Stays empty when getExternalFilesDir returns null, because the toString call then throws
        // into the catch.
        String strImagePath = "";
        try {
            // A name such as <external files dir>/<current millis>.jpg.
            strImagePath = activity.getExternalFilesDir(null).toString() + "/" + System.currentTimeMillis() + ".jpg";
        } catch (Exception e) {
            GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The branches are tried in order, and a media object matching none of them falls through
        // to the unsupported-media error.
        if (media instanceof GShareTextMedia) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, ((GShareTextMedia) media).getText());
        } else if (media instanceof GShareWebMedia) {
            GShareWebMedia webMedia = (GShareWebMedia) media;
            // Title and link are joined by a space: title "Hi" and link "u" give "Hi u".
            intent.putExtra(Intent.EXTRA_TEXT, webMedia.getTitle() + " " + webMedia.getWebPageUrl());
            // Falls back to text only when the thumbnail could not be saved, so the link still
            // goes out.
            if (GShareBitmapUtils.saveBitmapFile(webMedia.getThumb(), strImagePath)) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(strImagePath)));
            } else {
                intent.setType("text/plain");
            }
        } else if (media instanceof GShareVendorSDKImageMedia) {
            GShareVendorSDKImageMedia imageMedia = (GShareVendorSDKImageMedia) media;
            GShareBitmapUtils.saveBitmapFile(imageMedia.getImage(), strImagePath);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(strImagePath)));
            if (!TextUtils.isEmpty(imageMedia.getDescription())) {
                intent.putExtra(Intent.EXTRA_TEXT, imageMedia.getDescription());
            }
        } else if (media instanceof GShareVendorSDKVideoMedia
                && !((GShareVendorSDKVideoMedia) media).getVideoUrl().startsWith("http://")
                && !((GShareVendorSDKVideoMedia) media).getVideoUrl().startsWith("https://")) {
            GShareVendorSDKVideoMedia videoMedia = (GShareVendorSDKVideoMedia) media;
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(videoMedia.getVideoUrl())));
            if (!TextUtils.isEmpty(videoMedia.getDescription())) {
                intent.putExtra(Intent.EXTRA_TEXT, videoMedia.getDescription());
            }
        } else {
            // Music and network video: the Weibo app takes neither.
            final String errMsg = ResourceFinder.getString(activity, "gl_share_error3_media_unsupport");
            if (null != m_shareListener) {
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), errMsg));
            }
            return;
        }

        // Only the Weibo app's activities can receive the intent.
        intent.setPackage(SINA_WB_PACKAGE_NAME);
        activity.startActivity(intent);
    }
}
