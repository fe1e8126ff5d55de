/*
 * Shares web, image and music media to QQ, and web media to Qzone, through the Tencent SDK.
 * onCreate builds the Tencent instance and a single IUiListener that relays each SDK outcome, via
 * lisHandler, to the GShareListener stored by the latest share call. share checks the app id, the
 * instance and that the QQ package is installed, then reports onOpen. It then writes the media's
 * bitmap to a timestamped JPEG, fills a Bundle whose keys depend on platform type and media class,
 * and calls shareToQzone or shareToQQ. onActivityResult hands the matching results back to the SDK
 * and logs two extras.
 */
package com.velrizo.gshare.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velrizo.gshare.GShareBaseEngine;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

public class GShareQQEngine extends GShareBaseEngine {
    /**
     * Cast from the generic platform in onCreate; its platform type decides between the Qzone
     * branch and the QQ branch in share.
     */
    private GSharePlatformConfig.GShareQQPlatform m_platform;
    /**
     * Stays null when createInstance fails or when onCreate skips creation, and share stops with
     * an error in that case.
     */
    private Tencent m_tencent = null;
    /**
     * Created once in onCreate and reused by every share call, so it reads m_shareListener at
     * callback time rather than capturing a listener.
     */
    private IUiListener m_uiListener;
    /**
     * Replaced on each share call, so SDK callbacks reach the listener of the most recent share,
     * not necessarily the one that started the callback.
     */
    private GShareListener m_shareListener;

    @Override
    public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform) {
        m_platform = (GSharePlatformConfig.GShareQQPlatform) platform;
        // The value found under QQ_APP_ID becomes the platform's app id; share refuses to run only
        // when it is null, so an empty string still passes.
        String appId = GShareUtils.getMetaData(context, "QQ_APP_ID");
        m_platform.setAppID(appId);

        if (m_platform != null) {
            // Set before createInstance so the instance is created with the permission flag
            // already set.
            Tencent.setIsPermissionGranted(true);
            // For package a.b the authority is a.b.gshare.fileprovider; the SDK gets it so local
            // files such as the saved thumbnail can be exposed through that provider.
            String authority = context.getApplicationInfo().packageName
                    + ".gshare.fileprovider";
            m_tencent = Tencent.createInstance(
                    m_platform.getAppID(), context, authority);
        }

        m_uiListener = new IUiListener() {
            @Override
            public void onComplete(Object resp) {
                GShareBaseUtility.doLogger("tencent qq share complete.");
                if (null != m_shareListener) {
                    // Every listener call is posted through the inherited lisHandler instead of
                    // being invoked on the SDK's calling thread.
                    lisHandler.post(() -> m_shareListener.onComplete(m_platform.getPlatformType()));
                }
            }

            @Override
            public void onError(UiError uiError) {
                // The same UiError text is logged and forwarded as the error message.
                String detailError = uiError.toString();
                GShareLogUtils.e(detailError);
                GShareBaseUtility.doLogger("tencent qq share error, error msg is: " + detailError);
                if (null != m_shareListener) {
                    lisHandler.post(() -> m_shareListener.onError(
                            m_platform.getPlatformType(), detailError));
                }
            }

            @Override
            public void onCancel() {
                GShareBaseUtility.doLogger("tencent qq share canceled");
                if (null != m_shareListener) {
                    lisHandler.post(() -> m_shareListener.onCancel(
                            m_platform.getPlatformType()));
                }
            }

            @Override
            public void onWarning(int i) {
                // Only warning code -19 produces output, printed to standard out; every other code
                // is ignored.
                if (i == -19) {
                    System.out.println("请授权手Q访问分享的文件的读取权限");
                }
            }
        };
    }

    @Override
    public void share(Activity activity, GShareBaseMedia media,
                      GShareListener listener) {
        // Stored before any check so that even the early-exit errors below reach this listener.
        m_shareListener = listener;

        if (m_platform.getAppID() == null) {
            GShareLogUtils.e("QQ平台暂未设置其APPID相关信息，导致分享失败。");
            if (null != m_shareListener) {
                lisHandler.post(() -> m_shareListener.onError(
                        m_platform.getPlatformType(),
                        "QQ平台暂未设置其APPID相关信息，导致分享失败。"));
            }
            return;
        }

        GShareBaseUtility.doLogger(
                "into tencent qq share engine share API, "
                +"current package name is:"
                +activity.getPackageName()
                +", app signature is: "
                +GShareBaseUtility.getSignatureMD5(activity)
                +", Tencent QQ app id is:"
                +m_platform.getAppID());

        // Checked after the app id so a missing id is reported first.
        if (m_tencent == null) {
            GShareLogUtils.e("创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。");
            if (null != m_shareListener) {
                lisHandler.post(() -> m_shareListener.onError(
                        m_platform.getPlatformType(),
                        "创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。"));
            }
            return;
        }

        // When the QQ app is absent, the error goes to the listener and the share stops before
        // onOpen.
        boolean bAvailable = GShareUtils.isAvailable(
                activity, "com.tencent.mobileqq");
        // Uses the local listener argument, which is the same object just stored in
        // m_shareListener.
        if (!bAvailable) {
            String errMsg = "腾讯QQ未安装。";
            GShareLogUtils.e(errMsg);
            if(listener != null) {
                lisHandler.post(() -> listener.onError(
                        m_platform.getPlatformType(),
                        errMsg));
            }
            return;
        }

        // onOpen fires only after the three checks pass; an unsupported media type still reports
        // onError after onOpen.
        if(listener != null) {
            lisHandler.post(() -> listener.onOpen(m_platform.getPlatformType()));
        }

        String sdcardPath = "";
        // The name comes from the current millisecond clock, e.g. 12345.jpg, so each share writes
        // a fresh file.
        String imageFileName = System.currentTimeMillis() + ".jpg";
        // If the directory lookup throws, sdcardPath stays empty and the share goes on with that
        // path.
        try {
            sdcardPath = activity.getExternalFilesDir(null).toString()
                    + "/" + imageFileName;
        }
        catch (Exception ex) {
            GShareBaseUtility.doLogger("get external files dir failed. "
            +"Exception message is : "+ex.getMessage());
        }
        GShareBaseUtility.doLogger("QQ share, save image path is:"
                +sdcardPath);
        File thumbFile = new File(sdcardPath);
        // A leftover file at the same path is removed before the new bitmap is saved there.
        if(thumbFile.exists()) {
            thumbFile.delete();
        }

        Bundle params = new Bundle();

        // The Qzone branch accepts only web media; any other media gets an error and no SDK call.
        if(m_platform.getPlatformType() == GSharePlatformType.QZONE_PLATFORM) {
            if (media instanceof GShareWebMedia) {
                GShareWebMedia webMedia = (GShareWebMedia) media;
                GShareBitmapUtils.saveBitmapFile(
                        webMedia.getThumb(), sdcardPath);
                params.putInt("req_type", 1);
                params.putString("title",
                        webMedia.getTitle());
                params.putString("summary",
                        webMedia.getDescription());
                params.putString("targetUrl",
                        webMedia.getWebPageUrl());
                // Qzone takes images as a list under imageUrl; here the list holds the single
                // local thumbnail path, while the QQ branch uses the single-string key
                // imageLocalUrl.
                ArrayList<String> imageUrls = new ArrayList<String>();
                imageUrls.add(sdcardPath);
                params.putStringArrayList("imageUrl",
                        imageUrls);
            } else {

                String errMsg = "不支持的媒体类型。";
                if(m_shareListener != null) {
                    lisHandler.post(() -> m_shareListener.onError(
                            m_platform.getPlatformType(),
                            errMsg));
                }
                return;
            }
            m_tencent.shareToQzone(activity, params, m_uiListener);
        } else {
            // QQ web media uses req_type 1, image media uses 5 with only the local image, and
            // music uses 2 with the music URL as both targetUrl and audio_url.
            if (media instanceof GShareWebMedia) {
                GShareWebMedia webMedia = (GShareWebMedia) media;
                GShareBitmapUtils.saveBitmapFile(
                        webMedia.getThumb(),sdcardPath);
                params.putInt("req_type", 1);
                params.putString("title",
                        webMedia.getTitle());
                params.putString("summary",
                        webMedia.getDescription());
                params.putString("targetUrl",
                        webMedia.getWebPageUrl());
                params.putString("imageLocalUrl",
                        sdcardPath);
            }
            else if (media instanceof GShareVendorSDKImageMedia) {
                GShareVendorSDKImageMedia imageMedia = (GShareVendorSDKImageMedia) media;
                GShareBitmapUtils.saveBitmapFile(
                        imageMedia.getImage(), sdcardPath);
                params.putInt("req_type", 5);
                params.putString("imageLocalUrl",
                        sdcardPath);
            }
            else if(media instanceof GShareVendorSDKMusicMedia) {
                GShareVendorSDKMusicMedia musicMedia = (GShareVendorSDKMusicMedia) media;
                GShareBitmapUtils.saveBitmapFile(
                        musicMedia.getThumb(), sdcardPath);
                params.putInt("req_type", 2);
                params.putString("title",
                        musicMedia.getTitle());
                params.putString("summary",
                        musicMedia.getDescription());
                params.putString("targetUrl",
                        musicMedia.getMusicUrl());
                params.putString("imageLocalUrl",
                        sdcardPath);
                params.putString("audio_url",
                        musicMedia.getMusicUrl());
            }
            else {
                String errMsg = "不支持的媒体类型。";
                if(m_shareListener != null) {
                    lisHandler.post(() -> m_shareListener.onError(
                            m_platform.getPlatformType(),
                            errMsg));
                }
                return;
            }
            // The outcome reaches m_uiListener, which relays it to m_shareListener.
            m_tencent.shareToQQ(activity, params, m_uiListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 10103 and 10104 are handled; results for any other code are ignored.
        if (10103 == requestCode
                || 10104 == requestCode) {
            GShareBaseUtility.doLogger(
                    "tencent qq share engine result, the requestCode is:"
            + requestCode + ", the resultCode is:" + resultCode);
            // No listener is passed here; the extras below are only logged.
            Tencent.onActivityResultData(
                    requestCode, resultCode, data, null);

            if (data != null) {
                String actionId = data.getStringExtra("key_action");
                if (actionId != null && !TextUtils.isEmpty(actionId)) {
                    GShareBaseUtility.doLogger(
                            "tencent qq result, the action type is:"+actionId);
                }

                String result = data.getStringExtra("result");
                if (result != null && !TextUtils.isEmpty(result)) {
                    GShareBaseUtility.doLogger(
                            "tencent qq result, the result is:"+result);
                }
            }
        }
    }
}
