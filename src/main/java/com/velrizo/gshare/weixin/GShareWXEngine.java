/*
 * Shares web pages, text, images, music and video to the weixin app through the open SDK's IWXAPI
 * and reports the outcome to a GShareListener. onCreate must run first: it reads the app id,
 * creates and registers the IWXAPI, and registers a local broadcast receiver. share() checks its
 * preconditions, turns the media into a WXMediaMessage, tags the request with a fresh transaction
 * id kept in m_lastTransaction, and sends it. The reply arrives later as a local broadcast; the
 * receiver keeps only the one whose transaction matches, and onShareCallback turns its error code
 * into onComplete, onCancel or onError. Every listener call is posted through lisHandler.
 */
package com.velrizo.gshare.weixin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velrizo.gshare.GShareBaseEngine;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.velrizo.gshare.util.ResourceFinder;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class GShareWXEngine extends GShareBaseEngine {
	// weixin app id, read from the manifest meta-data
	private String mWxAppId;

	// weixin related
	private IWXAPI m_wxApi;
	/**
	 * Transaction id of the most recent request; the receiver drops any reply carrying a different
	 * id, so a late answer to an earlier share is not reported to the current listener.
	 */
	private String m_lastTransaction = "";

	/**
	 * Byte limit for msg.thumbData, 16 * 1024 = 16384; larger thumbnails are recompressed just
	 * before sending.
	 */
	private static final int sm_nMaxLenThumbSupported = 16 * 1024;

	/**
	 * Replaced on every regToWx call, and the previous instance is unregistered first.
	 */
	private BroadcastReceiver wxShareCallbackReceiver;

	private GSharePlatformConfig.GShareWeiXinPlatform m_platform;

	// callback
	private GShareListener m_shareListener;

	// platform relevant
	@Override
    public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform) {
		// The cast requires the weixin platform config; any other subclass throws
		// ClassCastException here.
		m_platform = (GSharePlatformConfig.GShareWeiXinPlatform) platform;

		mWxAppId = GShareUtils.getMetaData(context, "WECHAT_APP_ID");
		// Stored on the platform config so share() can check it: a null id makes share() report an
		// error instead of sending.
		m_platform.setAppID(mWxAppId);

		regToWx(context);
    }

	// control
	private void regToWx(Context context) {
		// Built from the application context so the API object is not tied to the calling
		// activity, then registered under the same app id.
		m_wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), mWxAppId);
		m_wxApi.registerApp(mWxAppId);

		// onCreate runs before every share: drop the previous receiver, so one answer is reported once.
		if (null != wxShareCallbackReceiver) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(wxShareCallbackReceiver);
		}
		wxShareCallbackReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {// get result from weixin app
				String strTransaction = intent.getStringExtra("transaction");
				// A null or different transaction fails equals and is ignored; only the reply to
				// the latest request passes.
				if (!m_lastTransaction.equals(strTransaction)) {
					return;
				}
				// A missing respType reads as 0 and is skipped; only send-message replies are
				// rebuilt into a SendMessageToWX.Resp for onShareCallback.
				int nRespType = intent.getIntExtra("respType", 0);
				if (nRespType == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
					SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
					resp.errCode = intent.getIntExtra("errCode", 0);
					resp.errStr = intent.getStringExtra("errStr");

					onShareCallback(resp);
				}
			}
		};

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		// Only broadcasts sent through LocalBroadcastManager with this exact action reach the
		// receiver, so the sender must use the same string.
		lbm.registerReceiver(wxShareCallbackReceiver, new IntentFilter("com.velrizo.gshare.sharecallbackfromwxentryactivity"));
	}

    @Override
    public boolean isInstall() {
        return m_wxApi.isWXAppInstalled();
    }

    @Override
    public void share(Activity activity, GShareBaseMedia baseMedia, GShareListener listener) {
    	m_shareListener = listener;
		// Checked first, so a missing id is reported before the activity or the IWXAPI is touched.
		if( null == m_platform.getAppID() ){
            GShareLogUtils.e("微信平台暂未设置其APPID相关信息，导致分享失败。");
			if( null != m_shareListener ){
				lisHandler.post(() -> m_shareListener.onError(
						m_platform.getPlatformType(),
						"微信平台暂未设置其APPID相关信息，导致分享失败。"
				));
			}
			return;
		}
    	GShareBaseUtility.doLogger("into weixin share engine share API, " +
				"current package name is:" + activity.getPackageName() +
				", app signature is: " + GShareBaseUtility.getSignatureMD5(activity) +
				", weixin app id is:" + m_platform.getAppID());
    	// check if weixin instance has been installed in current equipment
		if( !this.isInstall() ){
            if(null != m_shareListener){
                lisHandler.post(() -> m_shareListener.onError(
                        m_platform.getPlatformType(), "微信APP未安装。"));
            }
            GShareLogUtils.e("微信APP未安装。");
            return;
        }

		// onOpen is posted before the IWXAPI null check and message building, so a listener can
		// receive onOpen followed by onError.
		if( null != m_shareListener ){
			lisHandler.post(() -> {
				m_shareListener.onOpen(m_platform.getPlatformType());
			});
		}

        if ( null == m_wxApi ) {
            StringBuilder sbLackedInfo = new StringBuilder();
            sbLackedInfo.append(
                    "创建IWXAPI实例失败，当前应用可能未在腾讯微信接入平台审核通过。");
			GShareLogUtils.e(sbLackedInfo.toString());
            if (null != m_shareListener) {
                lisHandler.post(() -> {
                    m_shareListener.onError(m_platform.getPlatformType(), sbLackedInfo.toString());
                });
            }
            return;
        }

		// prepare req packet
		WXMediaMessage msg = new WXMediaMessage();
		// Becomes the prefix of the transaction id; every supported branch sets it, and the
		// unsupported branch returns before it is used.
		String type = "";
		if( baseMedia instanceof GShareWebMedia){
			GShareWebMedia media = (GShareWebMedia) baseMedia;
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = media.getWebPageUrl();
			msg.mediaObject = webpage;

			msg.title = media.getTitle();
			msg.description = media.getDescription();

			// This may exceed the 16384-byte thumbnail limit; the size check after the branches
			// recompresses it.
			msg.thumbData = GShareBitmapUtils.bitmap2Bytes(media.getThumb());

			type = "webpage";
		}else if( baseMedia instanceof GShareTextMedia){
			GShareTextMedia media = (GShareTextMedia) baseMedia;
			WXTextObject textObj = new WXTextObject();
			textObj.text = media.getText();
			msg.mediaObject = textObj;

			msg.description = media.getText();

			type = "text";
		}else if( baseMedia instanceof GShareVendorSDKImageMedia ){
			Log.d("GShareWXEngine", "111 " + System.currentTimeMillis());
			GShareVendorSDKImageMedia media = (GShareVendorSDKImageMedia) baseMedia;

			String strPath = System.currentTimeMillis() + ".jpg";
			String fullPath = "";
			try {
				// The file is named by the current millisecond count plus .jpg; if the directory
				// lookup throws, fullPath stays empty and the failure is only logged.
				fullPath = activity.getExternalFilesDir(null).toString() + "/" + strPath;
			}catch (Exception e){
				GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
			}

			GShareBaseUtility.doLogger("WX share, save image path is:" + fullPath);

			final String savePath = fullPath;

			// image data is compressed to at most 128 KB
			WXImageObject imgObj = new WXImageObject();
			// The full image is capped at 128 * 1024 = 131072 bytes, separate from the 16384-byte
			// thumbnail cap.
			imgObj.imageData = GShareBitmapUtils.compressBitmap(media.getImage(), 128 * 1024);
			msg.mediaObject = imgObj;

			// 缩略图宽200，保持与原图一致的宽高比
			Bitmap image = media.getImage();
			// Width over height as a floating value: an 800x400 image gives 2.0, so the thumbnail
			// is 200 wide and 200 / 2.0 = 100 high.
			float imgWHRatio = (float) (image.getWidth() / (image.getHeight() * 1.0));
			Bitmap bmThumb = Bitmap.createScaledBitmap(media.getImage(),
					200,
					(int) (200 / imgWHRatio),
					true);
			msg.thumbData = GShareBitmapUtils.bitmap2Bytes(bmThumb);

			msg.title = media.getTitle();
			msg.description = media.getDescription();

			// Recycles the thumbnail now and the caller's image once it is saved, so that bitmap
			// cannot be used again after an image share.
			bmThumb.recycle();
			// save the image to the app's external files dir in the background
			new Thread(() -> {
				// Runs on its own thread after the request has already taken the image as byte
				// arrays; the saved file is not referenced by the request.
				GShareBitmapUtils.saveBitmapFile(media.getImage(), savePath);
				media.getImage().recycle();
			}).start();

			type = "image";
		}else if( baseMedia instanceof GShareVendorSDKMusicMedia){
			GShareVendorSDKMusicMedia media = (GShareVendorSDKMusicMedia) baseMedia;
			WXMusicObject musicObj = new WXMusicObject();
			musicObj.musicUrl = media.getMusicUrl();
			msg.mediaObject = musicObj;

			msg.title = media.getTitle();
			msg.description = media.getDescription();

			msg.thumbData = GShareBitmapUtils.bitmap2Bytes(media.getThumb());

			type = "music";
		}else if( baseMedia instanceof GShareVendorSDKVideoMedia ){
			GShareVendorSDKVideoMedia media = (GShareVendorSDKVideoMedia) baseMedia;
			WXVideoObject videoObj = new WXVideoObject();
			videoObj.videoUrl= media.getVideoUrl();
			msg.mediaObject = videoObj;

			msg.title = media.getTitle();
			msg.description= media.getDescription();

			msg.thumbData = GShareBitmapUtils.bitmap2Bytes(media.getThumb());

			type = "video";
		}else{
			// Any other media subclass ends here with the resource string
			// gl_share_error3_media_unsupport and no request is sent.
			final String szErrMsg = ResourceFinder.getString(activity, "gl_share_error3_media_unsupport");
			if( null != m_shareListener ){
				lisHandler.post(() -> m_shareListener.onError(
						m_platform.getPlatformType(), szErrMsg));
			}
			return;
		}

		// A null thumbnail is sent as is; one over 16384 bytes, say 40000, is recompressed to fit,
		// while one of 10000 bytes is left unchanged.
		if( null != msg.thumbData ){
			if( sm_nMaxLenThumbSupported < msg.thumbData.length ){
				msg.thumbData = GShareBitmapUtils.compressBitmap(msg.thumbData, sm_nMaxLenThumbSupported);
			}
		}

		// 调用api接口，发送数据到微信
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		// The id is the type followed by the current milliseconds; saving it in m_lastTransaction
		// before sendReq lets the receiver match the reply.
		req.transaction = buildTransaction(type);

        m_lastTransaction = req.transaction;

        // Plain weixin goes to a chat session and the circle type to the timeline; any other
        // platform type leaves scene as constructed.
        if( m_platform.getPlatformType() == GSharePlatformType.WEIXIN_PLATFORM ){
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }else if( m_platform.getPlatformType() == GSharePlatformType.WEIXIN_CIRCLE_PLATFORM ){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

		// Only a false return is reported here; on success the outcome arrives later through the
		// broadcast receiver.
		if( !m_wxApi.sendReq(req) ){
            if( null != m_shareListener ){
				lisHandler.post(() -> m_shareListener.onError(
						m_platform.getPlatformType(), "wxapi sendReq failed."));
            }
            GShareBaseUtility.doLogger("wxapi sendReq failed.");
            GShareLogUtils.e("wxapi sendReq failed.");
		}
    }

	/**
	 * 微信分享回调
	 * @param resp
	 */
	public void onShareCallback(SendMessageToWX.Resp resp){
		String msg = "";
		// ERR_OK maps to onComplete, ERR_USER_CANCEL to onCancel, and every other code to onError
		// with errStr, which is null when the broadcast had no errStr extra.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				msg = "weixin share complete.";
				GShareBaseUtility.doLogger(msg);
				if( null != m_shareListener ){
					lisHandler.post(() -> m_shareListener.onComplete(m_platform.getPlatformType()));
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				msg = "weixin share canceled.";
				GShareBaseUtility.doLogger(msg);
				if( null != m_shareListener ){
					lisHandler.post(() -> m_shareListener.onCancel(m_platform.getPlatformType()));
				}
				break;
			default:
				GShareBaseUtility.doLogger("weixin share error, " + resp.errCode + ":" + resp.errStr);
				if( null != m_shareListener ) {
					lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), resp.errStr));
				}
				break;
		}
	}
	
	private String buildTransaction(final String type) {
		// A null type yields only the millisecond count; otherwise the type is prefixed, so two
		// calls with the same type in the same millisecond give equal ids.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	public void unregisterReceiver(Context context) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		// Undoes the registration made in regToWx, so no further replies reach onShareCallback.
		lbm.unregisterReceiver(wxShareCallbackReceiver);
	}
}
