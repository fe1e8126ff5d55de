/*
 * Maps the chosen platform type to the target app's package, and for both WeChat types to a
 * specific activity class. It then checks that the app is installed, builds a send intent from
 * text or from a list of file paths, and starts it. Unlike the vendor engines it calls the
 * listener inline on the caller's thread, with no handler. It is used through one lazily created
 * instance.
 */
package com.velrizo.gshare.system_primal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.velrizo.gshare.util.ResourceFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The system share: an ACTION_SEND intent straight to the chosen platform's app, carrying text or
 * the media files as file:// streams (GShareInterface.initPhotoError lets file:// uris through).
 * The apps give no result back, so a launched share ends with onOpen.
 */
public class GShareSystemPrimalEngine
{
    /**
     * Created on the first getInstance call; the class has no instance state, so one object serves
     * every share.
     */
    private static GShareSystemPrimalEngine sm_instance;

    public static GShareSystemPrimalEngine getInstance()
    {
        if (null == sm_instance) {
            sm_instance = new GShareSystemPrimalEngine();
        }
        return sm_instance;
    }

    /**
     * listener must not be null, because every outcome calls it directly.
     */
    public void share(Activity activity, GSharePlatformType platformType, GShareBaseMedia shareMedia, GShareListener listener)
    {
        String strPackageName;
        // Null unless a WeChat type sets it; only then is the intent pinned to one activity.
        String strClassName = null;
        String strAppName;
        switch (platformType) {
            // Both WeChat types share a package, and the class name picks friend chat or Moments.
            case WEIXIN_PLATFORM:
                strPackageName = "com.tencent.mm";
                strClassName = "com.tencent.mm.ui.tools.ShareImgUI";
                strAppName = "微信APP";
                break;
            case WEIXIN_CIRCLE_PLATFORM:
                strPackageName = "com.tencent.mm";
                strClassName = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
                strAppName = "微信APP";
                break;
            case QQ_PLATFORM:
                strPackageName = "com.tencent.mobileqq";
                strAppName = "腾讯QQ";
                break;
            case QZONE_PLATFORM:
                strPackageName = "com.qzone";
                strAppName = "QQ空间";
                break;
            case SINA_WB_PLATFORM:
                strPackageName = "com.sina.weibo";
                strAppName = "新浪微博";
                break;
            // SDK_CHOOSE_PLATFORM lands here, since it names no app.
            default:
                listener.onError(platformType, ResourceFinder.getString(activity, "gl_share_error3_media_unsupport"));
                return;
        }

        // The error names the app: QZONE_PLATFORM without its app, for example, gives onError with
        // the QZone app name plus the not-installed suffix.
        if (!GShareUtils.isAvailable(activity, strPackageName)) {
            GShareLogUtils.e(strAppName + "未安装。");
            listener.onError(platformType, strAppName + "未安装。");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (shareMedia instanceof GShareTextMedia) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, ((GShareTextMedia) shareMedia).getText());
        } else {
            List<String> lstMediaPaths;
            // Only text and the three system-share media types are accepted; vendor SDK and web
            // media reach the unsupported-media branch.
            if (shareMedia instanceof GShareSystemPrimalImageMedia) {
                intent.setType("image/*");
                lstMediaPaths = ((GShareSystemPrimalImageMedia) shareMedia).getMediaPaths();
            } else if (shareMedia instanceof GShareSystemPrimalVideoMedia) {
                intent.setType("video/*");
                lstMediaPaths = ((GShareSystemPrimalVideoMedia) shareMedia).getMediaPaths();
            } else if (shareMedia instanceof GShareSystemPrimalMusicMedia) {
                intent.setType("audio/*");
                lstMediaPaths = ((GShareSystemPrimalMusicMedia) shareMedia).getMediaPaths();
            } else {
                listener.onError(platformType, ResourceFinder.getString(activity, "gl_share_error3_media_unsupport"));
                return;
            }

            ArrayList<Uri> lstUris = new ArrayList<>();
            for (String strPath : lstMediaPaths) {
                lstUris.add(Uri.fromFile(new File(strPath)));
            }
            // Exactly one path keeps ACTION_SEND with a single stream; any other count, three
            // paths for example, switches to ACTION_SEND_MULTIPLE with the whole list, and so does
            // an empty list.
            if (1 == lstUris.size()) {
                intent.putExtra(Intent.EXTRA_STREAM, lstUris.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, lstUris);
            }
            // Only file media send the description as EXTRA_TEXT; text media send their own text
            // instead.
            if (!TextUtils.isEmpty(shareMedia.getDescription())) {
                intent.putExtra(Intent.EXTRA_TEXT, shareMedia.getDescription());
            }
        }

        intent.setPackage(strPackageName);
        // Targets that activity directly instead of letting the system resolve among the package's
        // activities.
        if (null != strClassName) {
            intent.setClassName(strPackageName, strClassName);
        }

        // An ActivityNotFoundException, when nothing in the package accepts the intent, becomes
        // onError with the exception's message.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            GShareBaseUtility.doLogger("system share failed: " + e.getMessage());
            listener.onError(platformType, e.getMessage());
            return;
        }
        GShareBaseUtility.doLogger("system share launched, platform:" + platformType + ", type:" + intent.getType());
        // Reached only after startActivity returns, so onOpen means the intent was handed to the
        // system, not that the share went through.
        listener.onOpen(platformType);
    }
}
