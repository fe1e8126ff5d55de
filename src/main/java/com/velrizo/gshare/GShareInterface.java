/*
 * Static entry point of the sharing layer: callers set platform app IDs or load a downloaded JSON
 * channel config, then call doShareWithVendorSDK or doShareWithSystemPrimal with a platform type
 * and a media object. With SDK_CHOOSE_PLATFORM, both share methods show a GShareDialog built from
 * three parallel lists (labels, icon IDs, platform types), filtered by media type. A tapped row
 * calls the same method again with a concrete platform. The vendor path requires the platform's
 * manifest meta-data and SDK classes and, when a channel was matched, an APK signature equal to
 * the configured one; otherwise it converts the media to a system image share and takes the system
 * path. Engines are created per platform on first use and kept in a static map so activity results
 * can be forwarded to them, while recording calls pass through to GRecordEngine and a finished
 * recording is offered through the system chooser.
 */
package com.velrizo.gshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.listener.GShareRecordListener;
import com.velrizo.gshare.qq.GShareQQEngine;
import com.velrizo.gshare.record.GRecordEngine;
import com.velrizo.gshare.share_dialog.GShareDialog;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.sina.GShareSinaWBEngine;
import com.velrizo.gshare.system_primal.GShareSystemPrimalEngine;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.velrizo.gshare.util.ResourceFinder;
import com.velrizo.gshare.util.glog.GLogUtils;
import com.velrizo.gshare.weixin.GShareWXEngine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static; the one instance exists so its constructor runs once to fill the default
 * dialog rows and install the VM policy, while the two share methods are instance methods.
 */
public class GShareInterface
{
    /**
     * Only written to the log when the singleton is constructed.
     */
    private static final String GSHARE_SDK_VERSION = "1";

    /**
     * Held weakly so this static field does not keep the first Context alive; after that Context
     * is collected, get() yields null, and it stays null if getInstance was first called with a
     * null context.
     */
    private static WeakReference<Context> m_context;
    /**
     * Created on the first getInstance call and kept for the life of the process; later context
     * arguments are ignored.
     */
    private static GShareInterface sm_shareInterface;
    /**
     * One engine per platform type, created on demand by getShareEngine; WeChat and Moments each
     * get their own GShareWXEngine, and QQ and QZone each get their own GShareQQEngine.
     */
    private final static Map<GSharePlatformType, GShareBaseEngine> m_mapShareEngine = new HashMap<>(4);

    // channel share cloud config
    private static boolean m_bIsChannelShareEnvInitSucceed = false;
    /**
     * Package name to channel entry, filled while parsing the cloud config; the first channel
     * listed for a package wins, and entries persist across repeated initChannelShareEnv calls.
     */
    private final static Map<String, GShareChannelInfos> m_mapPackageNameShareInfos = new HashMap<>(2);
    /**
     * Platform entries from default_gshare_infos, appended to on every parse and merged into the
     * matched channel for any platform ID it lacks.
     */
    private static GShareChannelInfos m_defaultChannelInfos = null;
    /**
     * Chosen on the background thread of initChannelShareEnv, so it stays null until the download
     * and parse finish; while null, doShareWithVendorSDK skips the signature check.
     */
    private static GShareChannelInfos m_curChannelShareInfos = null;

    //自定义share dialog平台类型
    public static int WEIXIN_PLATFORM_SUPPORT_OPTION = 1;
    public static int WEIXIN_CIRCLE_PLATFORM_SUPPORT_OPTION = 2;
    public static int QQ_PLATFORM_SUPPORT_OPTION = 4;
    public static int QZONE_PLATFORM_SUPPORT_OPTION = 8;
    public static int SINA_WB_PLATFORM_SUPPORT_OPTION = 16;

    /**
     * Parallel lists where index i in each describes the same dialog row, so every add or remove
     * must touch all three at the same index; the constructor fills them with five defaults,
     * setPlatformSupportOptions replaces them, and the share methods only ever filter copies.
     */
    private static final List<String> m_GShareDialog_Texts = new ArrayList<>(8);
    private static final List<Integer> m_GShareDialog_Imgs = new ArrayList<>(8);
    private static final List<GSharePlatformType> m_GShareDialog_platformTypes = new ArrayList<>(8);

    private static final int WEIXIN_PLATFORM_LARGE_ASSORTMENT_TYPE = 0;
    private static final int QQ_PLATFORM_LARGE_ASSORTMENT_TYPE = 1;
    private static final int SINA_WB_PLATFORM_LARGE_ASSORTMENT_TYPE = 2;

    /**
     * One entry of channels_gshare_infos: channel ID, package name, expected signature MD5 and the
     * per-platform app IDs.
     */
    private static class GShareChannelInfos
    {
        public String m_strChannelID;
        public String m_strPackageName;
        public String m_strSignature;

        public List<GShareChannelSharePlatformInfo> m_lstSharePlatformsInfos = new ArrayList<>();

        GShareChannelInfos()
        {
        }
    }

    /**
     * A platform_id/app_id pair; setPlatformAppID sends ID 0 to the WeChat setter, 1 to QQ and 2
     * to Sina Weibo, and an absent platform_id leaves the int at its default 0.
     */
    private static class GShareChannelSharePlatformInfo
    {
        public int m_nPlatformID;
        public String m_strAppID;

        GShareChannelSharePlatformInfo()
        {

        }
    }

    /**
     * Resolves the five default icons by drawable name in the host package and appends the
     * defaults to the dialog lists. With a null context it returns right after logging, so the
     * lists stay empty, m_context stays null and initPhotoError is not run, yet getInstance still
     * caches this instance.
     */
    private GShareInterface(Context context)
    {
        GShareBaseUtility.doLogger("current share engine version name is:" + GSHARE_SDK_VERSION);

        if (null == context) {
            GShareBaseUtility.doLogger("the context param is null.");
            return;
        }
        m_context = new WeakReference<>(context);

        // 自定义dialog为默认分享样式
        String[] arrShareText = {"微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博"};
        // Icons are looked up by name, so the host app supplies these drawables; the labels, icons
        // and platform types below are listed in the same order so index i lines up across them.
        int iconIDWeixin = GShareBaseUtility.getResourceId(context, "ic_share_wx", "drawable", context.getPackageName());
        int iconIDWeixinCircle = GShareBaseUtility.getResourceId(context, "ic_share_wx_friends", "drawable", context.getPackageName());
        int iconIDQQ = GShareBaseUtility.getResourceId(context, "ic_share_qq", "drawable", context.getPackageName());
        int iconIDQQZone = GShareBaseUtility.getResourceId(context, "ic_share_qq_space", "drawable", context.getPackageName());
        int iconIDSinaWb = GShareBaseUtility.getResourceId(context, "ic_share_xl", "drawable", context.getPackageName());
        Integer[] arrShareIcons = {iconIDWeixin, iconIDWeixinCircle, iconIDQQ, iconIDQQZone, iconIDSinaWb};
        GSharePlatformType[] arrPlatformTypes = {GSharePlatformType.WEIXIN_PLATFORM, GSharePlatformType.WEIXIN_CIRCLE_PLATFORM, GSharePlatformType.QQ_PLATFORM, GSharePlatformType.QZONE_PLATFORM, GSharePlatformType.SINA_WB_PLATFORM};
        // addAll appends, so rows set by setPlatformSupportOptions before the first getInstance
        // call would be followed by these five defaults; calling it after getInstance replaces
        // them.
        m_GShareDialog_Texts.addAll(Arrays.asList(arrShareText));
        m_GShareDialog_Imgs.addAll(Arrays.asList(arrShareIcons));
        m_GShareDialog_platformTypes.addAll(Arrays.asList(arrPlatformTypes));

        initPhotoError();
    }

    /**
     * Creates the singleton on first use; the context argument only matters on that first call.
     */
    public static GShareInterface getInstance(Context context)
    {
        if (null == sm_shareInterface) {
            sm_shareInterface = new GShareInterface(context);
        }

        return sm_shareInterface;
    }

    /**
     * Stops the record service, then unregisters the receivers of the WeChat and Moments engines
     * if they were created, using the context stored by the constructor; the engines stay in the
     * map, so a later share reuses them.
     */
    public static void free()
    {
        GRecordEngine.destroyRecordService();
        if (null == m_mapShareEngine) {
            return;
        }

        if (null != m_mapShareEngine.get(GSharePlatformType.WEIXIN_PLATFORM)) {
            // The cast holds because getShareEngine only stores GShareWXEngine under the WeChat
            // and Moments keys.
            GShareWXEngine engine = (GShareWXEngine) m_mapShareEngine.get(GSharePlatformType.WEIXIN_PLATFORM);
            if (null != engine && null != m_context) {
                engine.unregisterReceiver(m_context.get());
            }
        }

        if (null != m_mapShareEngine.get(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM)) {
            GShareWXEngine engine = (GShareWXEngine) m_mapShareEngine.get(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM);
            if (null != engine && null != m_context) {
                engine.unregisterReceiver(m_context.get());
            }
        }
    }

    /**
     * Same as free() but unregisters with the caller's context instead of the weakly held one; a
     * null context skips unregistering, while the record service is still destroyed.
     */
    public static void free(Context context)
    {
        GRecordEngine.destroyRecordService();
        if (null == m_mapShareEngine) {
            return;
        }

        if (null != m_mapShareEngine.get(GSharePlatformType.WEIXIN_PLATFORM)) {
            GShareWXEngine engine = (GShareWXEngine) m_mapShareEngine.get(GSharePlatformType.WEIXIN_PLATFORM);
            if (null != engine && null != context) {
                engine.unregisterReceiver(context);
            }
        }

        if (null != m_mapShareEngine.get(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM)) {
            GShareWXEngine engine = (GShareWXEngine) m_mapShareEngine.get(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM);
            if (null != engine && null != context) {
                engine.unregisterReceiver(context);
            }
        }
    }

    /**
     * Sets the scene first so the share intent recorded by GLogUtils carries this scene name.
     */
    public static void intentToShare(Context context, String strScene)
    {
        GShareInterface.setSceneName(strScene);
        GLogUtils.intentToShare(context);
    }

    public static void setSceneName(String strScene)
    {
        GLogUtils.setSceneName(strScene);
    }

    public static void setCustomDataValue(String strKey, String strValue)
    {
        GLogUtils.setCustomDataValue(strKey, strValue);
    }

    public static void clearCustomData()
    {
        GLogUtils.clearCustomData();
    }

    /**
     * Returns the cached engine, or creates one for WeChat, Moments, QQ, QZone or Sina Weibo; for
     * SDK_CHOOSE_PLATFORM or any other type nothing is stored and null is returned, which callers
     * have to handle.
     */
    public static GShareBaseEngine getShareEngine(GSharePlatformType platformType)
    {
        if (null == m_mapShareEngine.get(platformType)) {
            switch (platformType) {
                case WEIXIN_PLATFORM:
                case WEIXIN_CIRCLE_PLATFORM:
                    m_mapShareEngine.put(platformType, new GShareWXEngine());
                    break;
                case QQ_PLATFORM:
                case QZONE_PLATFORM:
                    m_mapShareEngine.put(platformType, new GShareQQEngine());
                    break;
                case SINA_WB_PLATFORM:
                    m_mapShareEngine.put(platformType, new GShareSinaWBEngine());
                    break;
                default:
                    break;
            }
        }

        return m_mapShareEngine.get(platformType);
    }

    /**
     * Logs package name, signature MD5 and the ID first, then stores the ID only when non-empty,
     * so a null or empty ID leaves any earlier value in place.
     */
    public static void setWXAppID(Context context, String strWXAppID)
    {
        if (null != context) {
            GShareBaseUtility.doLogger("into setWXAppID API, current package name is:" + context.getPackageName() +
                    ", app signature is: " + GShareBaseUtility.getSignatureMD5(context) + ", WX app id is:" + strWXAppID);
        }

        if (null == strWXAppID || TextUtils.isEmpty(strWXAppID)) {
            return;
        }

        GSharePlatformConfig.setWeixin(strWXAppID);
    }

    /**
     * Same pattern as setWXAppID: logged always, stored only when the ID is non-empty.
     */
    public static void setQQAppID(Context context, String strQQAppID)
    {
        if (null != context) {
            GShareBaseUtility.doLogger("into setQQAppID API, current package name is:" + context.getPackageName() +
                    ", app signature is: " + GShareBaseUtility.getSignatureMD5(context) + ", Tencent QQ app id is:" + strQQAppID);
        }

        if (null == strQQAppID || TextUtils.isEmpty(strQQAppID)) {
            return;
        }

        GSharePlatformConfig.setQQ(strQQAppID);
    }

    /**
     * Same pattern as setWXAppID, for the Sina Weibo app key.
     */
    public static void setSinaWBAppKey(Context context, String strSinaWBAppKey)
    {
        if (null != context) {
            GShareBaseUtility.doLogger("into setSinaWBAppKey API, current package name is:" + context.getPackageName() +
                    ", app signature is: " + GShareBaseUtility.getSignatureMD5(context) + ", Sina weibo app key is:" + strSinaWBAppKey);
        }

        if (null == strSinaWBAppKey || TextUtils.isEmpty(strSinaWBAppKey)) {
            return;
        }

        GSharePlatformConfig.setSinaWB(strSinaWBAppKey);
    }

    /**
     * Downloads the JSON config on a new thread and returns at once, so the channel and platform
     * IDs are set later; a share started before then runs without the channel signature check. The
     * flag checked here is set only once a channel matched, so a failed download, unparsable JSON
     * or no match lets a later call try again.
     */
    public static void initChannelShareEnv(final Context context, final String strCloudConfigUrl)
    {
        // 已初始化成功则不再重复初始化
        if (m_bIsChannelShareEnvInitSucceed) {
            GShareBaseUtility.doLogger("the channel share env is already initialized succeed.");
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs off the main thread because it is a network download; a null or empty
                // result ends the thread without touching any state.
                String strTxtFileInfo = GShareBaseUtility.downloadTxtFile(strCloudConfigUrl);
                if (null == strTxtFileInfo || TextUtils.isEmpty(strTxtFileInfo)) {
                    GShareBaseUtility.doLogger("init with cloud config file failed, because the file download failed.");
                } else {
                    GShareBaseUtility.doLogger("the cloud config file info is:" + strTxtFileInfo);

                    Map<String, GShareChannelInfos> mapChannelsShareInfos = parseChannelsCloudConfig(strTxtFileInfo);
                    GShareChannelInfos curChannelShareInfos = null;

                    // first: find channel info With channel id.
                    String strChannelID = GShareBaseUtility.getChannelID(context);
                    // Lookup by channel ID comes first; only when that misses is the package-name
                    // map tried.
                    if (null != strChannelID && !TextUtils.isEmpty(strChannelID) && mapChannelsShareInfos.containsKey(strChannelID)) {
                        curChannelShareInfos = mapChannelsShareInfos.get(strChannelID);
                        setPlatformAppID(curChannelShareInfos);
                    } else {
                        // second: find channel info With package name.
                        String strCurAppPackageName = context.getPackageName();
                        // m_mapPackageNameShareInfos is static and never cleared, so a package
                        // match can come from an entry parsed in an earlier download.
                        if (null != strCurAppPackageName && !TextUtils.isEmpty(strCurAppPackageName) && m_mapPackageNameShareInfos.containsKey(strCurAppPackageName)) {
                            curChannelShareInfos = m_mapPackageNameShareInfos.get(strCurAppPackageName);
                            setPlatformAppID(curChannelShareInfos);
                            GShareBaseUtility.doLogger("current channel is not exist in the share cloud config file. set platform app ID With package name");
                        } else {
                            GShareBaseUtility.doLogger("current channel is not exist in the share cloud config file.");
                        }
                    }

                    // Written even when no channel matched, which resets it to null for this run.
                    m_curChannelShareInfos = curChannelShareInfos;
                }
            }

            // Merges the defaults into the channel entry in place, then pushes each app ID to its
            // setter. Example: defaults [0→A, 1→B] and channel [0→C] give the channel [0→C, 1→B],
            // so WeChat gets C and QQ gets B. The list object may also be the value in
            // m_mapPackageNameShareInfos, so that entry sees the merge too.
            private void setPlatformAppID(GShareChannelInfos curChannelInfos)
            {
                if (null != m_defaultChannelInfos) {
                    //add the default platform infos that the current channel does not contain.
                    int nMapSharePlatformInfoSize = m_defaultChannelInfos.m_lstSharePlatformsInfos.size();
                    for (int i = 0; i < nMapSharePlatformInfoSize; ++i) {
                        GShareChannelSharePlatformInfo tmpSharePlatformInfo = m_defaultChannelInfos.m_lstSharePlatformsInfos.get(i);
                        boolean bExistTag = false;
                        int nCurChannelShareInfosSharePlatformListSize = curChannelInfos.m_lstSharePlatformsInfos.size();
                        // Compares by platform ID only, so a default is added only when no channel
                        // platform has the same ID.
                        for (int j = 0; j < nCurChannelShareInfosSharePlatformListSize; ++j) {
                            if (tmpSharePlatformInfo.m_nPlatformID == curChannelInfos.m_lstSharePlatformsInfos.get(j).m_nPlatformID) {
                                bExistTag = true;
                            }
                        }
                        if (!bExistTag) {
                            curChannelInfos.m_lstSharePlatformsInfos.add(tmpSharePlatformInfo);
                        }
                    }
                }

                // Set before the setters run, so no further download is started even if some app
                // IDs are null and get ignored by the setters.
                m_bIsChannelShareEnvInitSucceed = true;

                int nSharePlatformSize = curChannelInfos.m_lstSharePlatformsInfos.size();
                for (int i = 0; i < nSharePlatformSize; ++i) {
                    GShareChannelSharePlatformInfo tmpSharePlatformInfo = curChannelInfos.m_lstSharePlatformsInfos.get(i);

                    // IDs other than 0, 1 and 2 have no case and are skipped.
                    switch (tmpSharePlatformInfo.m_nPlatformID) {
                        case 0:
                            GShareBaseUtility.doLogger("current channel wechat app id is:" + tmpSharePlatformInfo.m_strAppID);
                            GShareInterface.setWXAppID(context, tmpSharePlatformInfo.m_strAppID);
                            break;
                        case 1:
                            GShareBaseUtility.doLogger("current channel qq app id is:" + tmpSharePlatformInfo.m_strAppID);
                            GShareInterface.setQQAppID(context, tmpSharePlatformInfo.m_strAppID);
                            break;
                        case 2:
                            GShareBaseUtility.doLogger("current channel sina weibo app id is:" + tmpSharePlatformInfo.m_strAppID);
                            GShareInterface.setSinaWBAppKey(context, tmpSharePlatformInfo.m_strAppID);
                            break;
                    }
                }
            }
        }).start();
    }

    /**
     * Builds the channel-ID map for this download and, as side effects, appends to
     * m_defaultChannelInfos and m_mapPackageNameShareInfos. Keys that are absent or JSON null are
     * skipped; a value of the wrong type throws JSONException, which stops parsing and returns
     * whatever entries were already added.
     */
    private static Map<String, GShareChannelInfos> parseChannelsCloudConfig(String strTxtFileInfo)
    {
        Map<String, GShareChannelInfos> mapChannelsCloudConfig = new HashMap<>();

        try {
            JSONObject jsonObjChannelsShareCloudConfig = new JSONObject(strTxtFileInfo);

            // default app info key.
            if (!jsonObjChannelsShareCloudConfig.isNull("default_gshare_infos")) {
                // Only an array is read; any other type under this key is ignored.
                Object objTmp = jsonObjChannelsShareCloudConfig.get("default_gshare_infos");
                if (objTmp instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) objTmp;
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject tmpInternalObj = jsonArray.getJSONObject(i);
                        GShareChannelSharePlatformInfo tmpPlatformInfo = new GShareChannelSharePlatformInfo();

                        if (!tmpInternalObj.isNull("platform_id")) {
                            tmpPlatformInfo.m_nPlatformID = tmpInternalObj.getInt("platform_id");
                        }
                        if (!tmpInternalObj.isNull("app_id")) {
                            tmpPlatformInfo.m_strAppID = tmpInternalObj.getString("app_id");
                        }
                        // Created lazily, so it stays null when the key is missing or the array is
                        // empty, and setPlatformAppID then merges nothing.
                        if (null == m_defaultChannelInfos) {
                            m_defaultChannelInfos = new GShareChannelInfos();
                        }
                        m_defaultChannelInfos.m_lstSharePlatformsInfos.add(tmpPlatformInfo);
                    }
                }
            }

            // channels app info key.
            if (!jsonObjChannelsShareCloudConfig.isNull("channels_gshare_infos")) {
                Object objTmp1 = jsonObjChannelsShareCloudConfig.get("channels_gshare_infos");
                if (objTmp1 instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) objTmp1;
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        GShareChannelInfos tmpChannelShareInfos = new GShareChannelInfos();

                        JSONObject tmpInternalObj = jsonArray.getJSONObject(i);
                        if (!tmpInternalObj.isNull("channel_id")) {
                            tmpChannelShareInfos.m_strChannelID = tmpInternalObj.getString("channel_id");
                        }
                        if (!tmpInternalObj.isNull("package_name")) {
                            tmpChannelShareInfos.m_strPackageName = tmpInternalObj.getString("package_name");
                        }
                        if (!tmpInternalObj.isNull("signature")) {
                            tmpChannelShareInfos.m_strSignature = tmpInternalObj.getString("signature");
                        }

                        if (!tmpInternalObj.isNull("gshare_infos")) {
                            Object objTmp2 = tmpInternalObj.get("gshare_infos");
                            if (objTmp2 instanceof JSONArray) {
                                JSONArray jsonArrayInternal = (JSONArray) objTmp2;
                                for (int j = 0; j < jsonArrayInternal.length(); ++j) {
                                    JSONObject tmpInternalObjTmp2 = jsonArrayInternal.getJSONObject(j);
                                    GShareChannelSharePlatformInfo tmpPlatformInfo = new GShareChannelSharePlatformInfo();

                                    if (!tmpInternalObjTmp2.isNull("platform_id")) {
                                        tmpPlatformInfo.m_nPlatformID = tmpInternalObjTmp2.getInt("platform_id");
                                    }
                                    if (!tmpInternalObjTmp2.isNull("app_id")) {
                                        tmpPlatformInfo.m_strAppID = tmpInternalObjTmp2.getString("app_id");
                                    }
                                    tmpChannelShareInfos.m_lstSharePlatformsInfos.add(tmpPlatformInfo);
                                }
                            }
                        }
                        // A later entry with the same channel_id replaces an earlier one here; an
                        // entry without channel_id is stored under the null key, which HashMap
                        // allows.
                        mapChannelsCloudConfig.put(tmpChannelShareInfos.m_strChannelID, tmpChannelShareInfos);

                        // Unlike the channel map, this keeps the first entry for a package; an
                        // entry without package_name goes under the null key.
                        if (!m_mapPackageNameShareInfos.containsKey(tmpChannelShareInfos.m_strPackageName)) {
                            m_mapPackageNameShareInfos.put(tmpChannelShareInfos.m_strPackageName, tmpChannelShareInfos);
                        }
                    }
                }
            }

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }

        return mapChannelsCloudConfig;
    }

    /**
     * True only when a channel is selected, both the APK's MD5 and the configured value are
     * non-empty, and the two strings are equal, so any difference in case or separators fails the
     * match.
     */
    private static boolean isMatchSignatureMD5(Context context)
    {
        if (null != m_curChannelShareInfos) {
            String strSignatureMD5 = GShareBaseUtility.getSignatureMD5(context);
            GShareLogUtils.d("Signature", "apk-MD5:[" + strSignatureMD5 + "], config-MD5:[" + m_curChannelShareInfos.m_strSignature + "].");
            if (!TextUtils.isEmpty(strSignatureMD5) && !TextUtils.isEmpty(m_curChannelShareInfos.m_strSignature)
                    && strSignatureMD5.equals(m_curChannelShareInfos.m_strSignature)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the app ID from manifest meta-data, stores it in the platform config, then checks what
     * that platform's SDK needs. The result is true only when both flags end up set. WeChat needs
     * a non-empty ID and the IWXAPI class. QQ and QZone need an ID, the Tencent class and both
     * AuthActivity and AssistActivity. Sina Weibo only needs a non-empty key. SDK_CHOOSE_PLATFORM,
     * other types and a missing platform config give false.
     */
    private static boolean isSupportedShareWithVendorSDK(Context context, GSharePlatformType platformType)
    {
        GSharePlatformConfig.GSharePlatform platformConfig = GSharePlatformConfig.getPlatform(platformType);
        if (null == platformConfig) {
            return false;
        }

        String strAppID;
        boolean bIsSharePlatformSDKExistTag;
        boolean bIsSupportSDKShareTag = false;
        switch (platformType) {
            case WEIXIN_PLATFORM:
            case WEIXIN_CIRCLE_PLATFORM: {
                // The manifest value is stored even when empty, replacing whatever the platform
                // config held before.
                strAppID = GShareUtils.getMetaData(context, "WECHAT_APP_ID");
                ((GSharePlatformConfig.GShareWeiXinPlatform) platformConfig).setAppID(strAppID);
                if (!TextUtils.isEmpty(strAppID)) {
                    bIsSharePlatformSDKExistTag = GShareBaseUtility.isClassExist("com.tencent.mm.opensdk.openapi.IWXAPI");
                    GShareBaseUtility.doLogger("the com.tencent.mm.opensdk.openapi.IWXAPI exist status is:" + bIsSharePlatformSDKExistTag);
                    // Set whatever the class check returned, so once the ID is present the class
                    // check alone decides the WeChat result.
                    bIsSupportSDKShareTag = true;
                } else {
                    bIsSharePlatformSDKExistTag = false;
                    GShareBaseUtility.doLogger("the wechat app id is does not set.");
                }
                break;
            }

            case QQ_PLATFORM:
            case QZONE_PLATFORM: {
                strAppID = GShareUtils.getMetaData(context, "QQ_APP_ID");
                ((GSharePlatformConfig.GShareQQPlatform) platformConfig).setAppID(strAppID);
                if (null != strAppID && !TextUtils.isEmpty(strAppID)) {
                    bIsSharePlatformSDKExistTag = GShareBaseUtility.isClassExist("com.tencent.tauth.Tencent");
                    GShareBaseUtility.doLogger("the com.tencent.tauth.Tencent exist status is:" + bIsSharePlatformSDKExistTag);

                    boolean bQQAuthActivityExist = GShareBaseUtility.isActivityExist(context, "com.tencent.tauth.AuthActivity");
                    GShareBaseUtility.doLogger("the com.tencent.tauth.AuthActivity exist status is:" + bQQAuthActivityExist);
                    boolean bQQAssistActivityExist = GShareBaseUtility.isActivityExist(context, "com.tencent.connect.common.AssistActivity");
                    GShareBaseUtility.doLogger("the com.tencent.connect.common.AssistActivity exist status is:" + bQQAssistActivityExist);
                    // Either activity missing keeps the support flag false and routes the share to
                    // the system path, even with the Tencent class present.
                    if (bQQAuthActivityExist && bQQAssistActivityExist) {
                        bIsSupportSDKShareTag = true;
                    }
                } else {
                    GShareBaseUtility.doLogger("the qq app id is does not set.");
                    bIsSharePlatformSDKExistTag = bIsSupportSDKShareTag;
                }
                break;
            }

            case SINA_WB_PLATFORM: {
                strAppID = GShareUtils.getMetaData(context, "WEIBO_APP_KEY");
                ((GSharePlatformConfig.GShareSinaWBPlatform) platformConfig).setAppKey(strAppID);
                if (null != strAppID && !TextUtils.isEmpty(strAppID)) {
                    // No class or activity check is made for Weibo; a non-empty key is enough.
                    bIsSharePlatformSDKExistTag = true;
                    GShareBaseUtility.doLogger("the com.sina.weibo.sdk.web.WbShareTransActivity exist status is:" + bIsSharePlatformSDKExistTag);
                    bIsSupportSDKShareTag = true;
                } else {
                    GShareBaseUtility.doLogger("the sina weibo app id is does not set.");
                    bIsSharePlatformSDKExistTag = bIsSupportSDKShareTag;
                }
                break;
            }

            case SDK_CHOOSE_PLATFORM: {
                bIsSharePlatformSDKExistTag = bIsSupportSDKShareTag;
                break;
            }
            default:
                bIsSharePlatformSDKExistTag = bIsSupportSDKShareTag;
                break;
        }

        // Example: QQ with an ID and the Tencent class but no AssistActivity gives true && false,
        // i.e. false.
        return bIsSharePlatformSDKExistTag && bIsSupportSDKShareTag;
    }

    //通过平台SDK分享；当前应用不支持SDK分享或签名不匹配时，改用系统原生分享。
    public void doShareWithVendorSDK(final Activity parentActivity, final GSharePlatformType platformType, final GShareBaseMedia shareMedia, final GShareListener shareListener)
    {
        long lThreadId = Thread.currentThread().getId();
        GShareLogUtils.i("into doShareWithVendorSDK, thread id:", String.valueOf(lThreadId));

        // 日志监听，可以做具体业务，而且回调又给调用者
        final GShareLogListener shareLogListener = new GShareLogListener(parentActivity, shareListener);
        // Runs before the null-media check, so a null media still opens the chooser; it fails
        // every instanceof test below, only QZone is dropped, and the error is reported once a row
        // is tapped.
        if (platformType == GSharePlatformType.SDK_CHOOSE_PLATFORM) {
            // With a null activity no dialog is shown, but the share is still logged below and the
            // method returns without any callback.
            if (null != parentActivity) {
                parentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GShareLogUtils.i("doShareWithVendorSDK: runOnUiThread thread id:", String.valueOf(Thread.currentThread().getId()));

                        // arraylist.clear() 完全将需要的数据摧毁，而并非将arraylist中所有的对象值引用置空，必须用新的对象处理而非引用指向
                        List<String> shareTexts = new ArrayList<>(m_GShareDialog_Texts);
                        List<Integer> Imgs = new ArrayList<>(m_GShareDialog_Imgs);
                        List<GSharePlatformType> platformTypes = new ArrayList<>(m_GShareDialog_platformTypes);

                        // With all five default rows: image media keeps WeChat, Moments, QQ and
                        // Weibo; text keeps WeChat, Moments and Weibo; a remote video keeps WeChat
                        // and Moments; a local video shows Weibo alone; music keeps WeChat,
                        // Moments and QQ; web media keeps all five.
                        final String strQZoneText = "QQ空间";
                        final String strQQFriendText = "QQ好友";
                        // Rows are found by these labels, so they must match the strings added by
                        // the constructor and setPlatformSupportOptions; a label that is not
                        // present is simply not removed.
                        final String strSinaWBText = "新浪微博";

                        // filter the condition.
                        // 过滤掉系统类型不支持的分享SDK
                        if (!(shareMedia instanceof GShareWebMedia) && shareTexts.contains(strQZoneText)) {
                            // indexOf gives an int, so Imgs.remove picks the remove-by-index
                            // overload of List<Integer> rather than remove-by-value, and using the
                            // same index on all three lists keeps them aligned.
                            int nQZoneIndex = shareTexts.indexOf(strQZoneText);
                            shareTexts.remove(nQZoneIndex);
                            Imgs.remove(nQZoneIndex);
                            platformTypes.remove(nQZoneIndex);
                        }
                        if (shareMedia instanceof GShareTextMedia || shareMedia instanceof GShareVendorSDKVideoMedia) {
                            // 过滤掉不支持纯文本及视频分享的平台
                            if (shareTexts.contains(strQQFriendText)) {
                                int nQQFriendIndex = shareTexts.indexOf(strQQFriendText);
                                shareTexts.remove(nQQFriendIndex);
                                Imgs.remove(nQQFriendIndex);
                                platformTypes.remove(nQQFriendIndex);
                            }

                            // 网络视频：过滤掉新浪微博
                            if (
                                    shareMedia instanceof GShareVendorSDKVideoMedia && (
                                            ((GShareVendorSDKVideoMedia) shareMedia).getVideoUrl().startsWith("http://")
                                                    || ((GShareVendorSDKVideoMedia) shareMedia).getVideoUrl().startsWith("https://"))
                                            && shareTexts.contains(strSinaWBText)
                            ) {
                                // Remote video only: Weibo is dropped as well, leaving WeChat and
                                // Moments from the defaults.
                                int nSinaWBIndex = shareTexts.indexOf(strSinaWBText);
                                shareTexts.remove(nSinaWBIndex);
                                Imgs.remove(nSinaWBIndex);
                                platformTypes.remove(nSinaWBIndex);
                            }

                            // 本地视频：只保留新浪微博
                            if (shareMedia instanceof GShareVendorSDKVideoMedia && !((GShareVendorSDKVideoMedia) shareMedia).getVideoUrl().startsWith("http://") && !((GShareVendorSDKVideoMedia) shareMedia).getVideoUrl().startsWith("https://")) {
                                shareTexts.clear();
                                Imgs.clear();
                                platformTypes.clear();

                                shareTexts.add(strSinaWBText);
                                Imgs.add(GShareBaseUtility.getResourceId(parentActivity, "ic_share_xl", "drawable", parentActivity.getPackageName()));
                                platformTypes.add(GSharePlatformType.SINA_WB_PLATFORM);
                            }
                        }

                        // Music only loses Weibo here, on top of QZone removed above.
                        if (shareMedia instanceof GShareVendorSDKMusicMedia) {
                            // 过滤掉新浪微博分享音乐
                            if (shareTexts.contains(strSinaWBText)) {
                                int nSinaWBIndex = shareTexts.indexOf(strSinaWBText);
                                shareTexts.remove(nSinaWBIndex);
                                Imgs.remove(nSinaWBIndex);
                                platformTypes.remove(nSinaWBIndex);
                            }
                        }

                        // Copied into a final list so the click handler maps the tapped row index
                        // to the same platform as its label and icon; e.g. with text media the
                        // rows are WeChat, Moments, Weibo and index 2 is Sina Weibo.
                        final List<GSharePlatformType> f_shareDialog_platformTypes = new ArrayList<>(platformTypes);
                        // 弹出自定义dialog视图,添加点击回调
                        GShareDialog dialog = new GShareDialog(parentActivity, shareTexts, Imgs);
                        // Cancel is reported with SDK_CHOOSE_PLATFORM, since no row was chosen.
                        dialog.SetDialogCancelListener(new GShareDialog.GShareDialogCancelListener()
                        {
                            @Override
                            public void onClickCancel()
                            {
                                shareLogListener.onCancel(platformType);
                            }

                            @Override
                            public void saveFile()
                            {
                                if (shareMedia instanceof GShareVendorSDKImageMedia) {
                                    String strRecordFileName = System.currentTimeMillis() + ".jpg";
                                    String strMediaPath;

                                    // getExternalFilesDir may return null
                                    try {
                                        // If getExternalFilesDir returns null, toString throws,
                                        // the catch sets an empty path, and saveBitmapFile is
                                        // still called with that path.
                                        strMediaPath = parentActivity.getExternalFilesDir(null).toString() + "/" + strRecordFileName;
                                    } catch (Exception e) {
                                        strMediaPath = "";
                                        GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                                    }

                                    GShareBaseUtility.doLogger("SDK_CHOOSE_PLATFORM share, save image path is:" + strMediaPath);

                                    GShareBitmapUtils.saveBitmapFile(((GShareVendorSDKImageMedia) shareMedia).getImage(), strMediaPath);
                                }
                            }
                        });
                        dialog.setOnClickListener(new GShareDialog.OnClickListener()
                        {
                            @Override
                            public void OnClick(View v, int which)
                            {
                                // Re-enters with a concrete platform from the filtered copy, so
                                // SDK support, the signature check and the fallback are decided
                                // per tap.
                                doShareWithVendorSDK(
                                        parentActivity,
                                        f_shareDialog_platformTypes.get(which),
                                        shareMedia,
                                        shareListener);
                            }
                        });
                        dialog.show();
                    }
                });
            }

            // Logged as an SDK share with SDK_CHOOSE_PLATFORM as soon as the dialog is posted,
            // before any choice; the tapped platform is logged again by the recursive call on
            // whichever route it takes.
            GLogUtils.doShare(parentActivity, true, platformType, shareMedia);
            return;
        }

        // Concrete platform from here on; null media is reported through the listener with
        // gl_share_error1.
        if (null == shareMedia) {
            GShareBaseUtility.doLogger("share error, because the share media is null.");
            shareLogListener.onError(platformType, ResourceFinder.getString(parentActivity, "gl_share_error1"));
            return;
        }

        boolean bIsEmptySharePlatformSDK = false;
        // Either flag sends the share through the system path instead of the engine.
        boolean bIsNotEqualSignatureMD5 = false;

        if (!isSupportedShareWithVendorSDK(parentActivity, platformType)) {
            GShareBaseUtility.doLogger("current app does not support sdk share, we will use the system primal share instead.");
            bIsEmptySharePlatformSDK = true;
        }

        // qq及空间平台分享不校验签名字符串
        if (platformType != GSharePlatformType.QQ_PLATFORM && platformType != GSharePlatformType.QZONE_PLATFORM && null != m_curChannelShareInfos && null != m_curChannelShareInfos.m_strSignature && !isMatchSignatureMD5(parentActivity)) {
            // Only applies when a channel was matched and carries a signature; without cloud
            // config, or for QQ and QZone, the signature never forces the fallback.
            GShareBaseUtility.doLogger("current app signatureMD5 is not match, curChannelSignature is " + m_curChannelShareInfos.m_strSignature + ", we will use the system primal share instead.");
            bIsNotEqualSignatureMD5 = true;
        }

        //bIsEmptySharePlatformSDK, 对没有加入对应平台依赖的情况进行了处理
        //bIsNotEqualSignatureMD5,判断了签名字符串
        if (bIsEmptySharePlatformSDK || bIsNotEqualSignatureMD5) {
            // The fallback keeps the platform type, so the system engine targets the same app;
            // media that cannot be converted comes back null and is rejected by the null check in
            // doShareWithSystemPrimal.
            GShareBaseMedia shareMediaTransfer = translateMediaFromSDKToPrimal(parentActivity, shareMedia);
            doShareWithSystemPrimal(parentActivity, platformType, shareMediaTransfer, shareListener);
            return;
        }

        // Logged only on the SDK route; the fallback is logged by doShareWithSystemPrimal instead.
        GLogUtils.doShare(parentActivity, true, platformType, shareMedia);

        // share logic.
        GShareBaseEngine engine = GShareInterface.getShareEngine(platformType);
        // A null engine means no share and no callback.
        if (engine != null) {
            // onCreate runs before every share with the current platform config, which holds the
            // app ID just read from the manifest.
            engine.onCreate(parentActivity, GSharePlatformConfig.getPlatform(platformType));
            engine.share(parentActivity, shareMedia, shareLogListener);
        }
    }

    /**
     * Converts vendor media into what the system share can send: web, image, music and video media
     * all become a single-image system media carrying their description and a JPEG of the
     * thumbnail (or of the image itself); text media is returned unchanged; any other type gives
     * null.
     */
    private static GShareBaseMedia translateMediaFromSDKToPrimal(Context context, GShareBaseMedia shareMedia)
    {
        if (null == shareMedia) {
            return null;
        }

        GShareBaseMedia shareMediaTransfer = null;
        // The name is the current time in milliseconds, so two calls in the same millisecond would
        // target the same file, which the delete below clears first.
        String strRecordFileName = System.currentTimeMillis() + ".jpg";
        String path;

        // getExternalFilesDir may return null
        try {
            // Same empty-path fallback as in the dialog's saveFile.
            path = context.getExternalFilesDir(null).toString() + "/" + strRecordFileName;
        } catch (Exception e) {
            path = "";
            GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
        }

        // Any file already at this path is removed before the bitmap is written.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        if (shareMedia instanceof GShareWebMedia) {
            shareMediaTransfer = new GShareSystemPrimalImageMedia();
            // save image.
            GShareWebMedia vendorSDKWebMedia = (GShareWebMedia) shareMedia;
            GShareBitmapUtils.saveBitmapFile(vendorSDKWebMedia.getThumb(), path);
            ((GShareSystemPrimalImageMedia) shareMediaTransfer).setDescription(vendorSDKWebMedia.getDescription());
            ((GShareSystemPrimalImageMedia) shareMediaTransfer).addMediaPath(path);
        } else if (shareMedia instanceof GShareTextMedia) {
            // Returned as is; text needs no file.
            shareMediaTransfer = shareMedia;
        } else if (shareMedia instanceof GShareVendorSDKImageMedia) {
            shareMediaTransfer = new GShareSystemPrimalImageMedia();
            // save image.
            GShareVendorSDKImageMedia vendorSDKImageMedia = (GShareVendorSDKImageMedia) shareMedia;
            GShareBitmapUtils.saveBitmapFile(vendorSDKImageMedia.getImage(), path);
            ((GShareSystemPrimalImageMedia) shareMediaTransfer).setDescription(vendorSDKImageMedia.getDescription());
            ((GShareSystemPrimalImageMedia) shareMediaTransfer).addMediaPath(path);
        } else if (shareMedia instanceof GShareVendorSDKMusicMedia) {
            shareMediaTransfer = new GShareSystemPrimalImageMedia();
            // save image.
            GShareVendorSDKMusicMedia vendorSDKMusicMedia = (GShareVendorSDKMusicMedia) shareMedia;
            GShareBitmapUtils.saveBitmapFile(vendorSDKMusicMedia.getThumb(), path);
            ((GShareSystemPrimalImageMedia) shareMediaTransfer).setDescription(vendorSDKMusicMedia.getDescription());
            ((GShareSystemPrimalImageMedia) shareMediaTransfer).addMediaPath(path);
        } else if (shareMedia instanceof GShareVendorSDKVideoMedia) {
            shareMediaTransfer = new GShareSystemPrimalImageMedia();
            // save image.
            GShareVendorSDKVideoMedia vendorSDKVideoMedia = (GShareVendorSDKVideoMedia) shareMedia;
            GShareBitmapUtils.saveBitmapFile(vendorSDKVideoMedia.getThumb(), path);
            ((GShareSystemPrimalImageMedia) shareMediaTransfer).setDescription(vendorSDKVideoMedia.getDescription());
            ((GShareSystemPrimalImageMedia) shareMediaTransfer).addMediaPath(path);
        }

        return shareMediaTransfer;
    }

    //通过系统原生分享
    public void doShareWithSystemPrimal(final Activity parentActivity, final GSharePlatformType platformType, final GShareBaseMedia shareMedia, final GShareListener shareListener)
    {
        long lThreadId = Thread.currentThread().getId();
        final GShareLogListener shareLogListener = new GShareLogListener(parentActivity, shareListener);
        GShareLogUtils.i("into doShareWithSystemPrimal, thread id:", String.valueOf(lThreadId));

        // With a null activity no dialog is shown, yet the share is still logged and no callback
        // follows.
        if (platformType == GSharePlatformType.SDK_CHOOSE_PLATFORM) {
            if (null != parentActivity) {
                parentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GShareLogUtils.i("doShareWithSystemPrimal: runOnUiThread thread id:", String.valueOf(Thread.currentThread().getId()));

                        // With all five default rows: system image media keeps all five; text
                        // keeps WeChat, QQ, QZone and Weibo; system video keeps WeChat and QQ;
                        // system music keeps only QQ; web media shows no dialog.
                        List<String> shareTexts = new ArrayList<>(m_GShareDialog_Texts);
                        List<Integer> Imgs = new ArrayList<>(m_GShareDialog_Imgs);
                        List<GSharePlatformType> platformTypes = new ArrayList<>(m_GShareDialog_platformTypes);

                        final String strWeixinCircleText = "微信朋友圈";
                        final String strQZoneText = "QQ空间";
                        final String strSinaWBText = "新浪微博";
                        final String strWeixinFriendText = "微信好友";

                        // filter the condition.
                        // 过滤掉系统类型不支持的分享SDK，系统分享不支持分享网页
                        if (shareMedia instanceof GShareWebMedia) {
                            // Web media is rejected with gl_share_error2 inside the UI task; the
                            // share is still logged by the line after the post.
                            GShareBaseUtility.doLogger(ResourceFinder.getString(parentActivity, "gl_share_error2"));
                            shareLogListener.onError(platformType, ResourceFinder.getString(parentActivity, "gl_share_error2"));
                            return;
                        } else {
                            // Moments is kept only for system image media on this route.
                            if (!(shareMedia instanceof GShareSystemPrimalImageMedia) && shareTexts.contains(strWeixinCircleText)) {
                                int nWeixinCircleIndex = shareTexts.indexOf(strWeixinCircleText);
                                shareTexts.remove(nWeixinCircleIndex);
                                Imgs.remove(nWeixinCircleIndex);
                                platformTypes.remove(nWeixinCircleIndex);
                            }

                            if (shareMedia instanceof GShareSystemPrimalVideoMedia || shareMedia instanceof GShareSystemPrimalMusicMedia) {
                                if (shareTexts.contains(strQZoneText)) {
                                    int nQZoneIndex = shareTexts.indexOf(strQZoneText);
                                    shareTexts.remove(nQZoneIndex);
                                    Imgs.remove(nQZoneIndex);
                                    platformTypes.remove(nQZoneIndex);
                                }

                                if (shareTexts.contains(strSinaWBText)) {
                                    int nSinaWBIndex = shareTexts.indexOf(strSinaWBText);
                                    shareTexts.remove(nSinaWBIndex);
                                    Imgs.remove(nSinaWBIndex);
                                    platformTypes.remove(nSinaWBIndex);
                                }

                                if (shareMedia instanceof GShareSystemPrimalMusicMedia && shareTexts.contains(strWeixinFriendText)) {
                                    int nWeixinFriendIndex = shareTexts.indexOf(strWeixinFriendText);
                                    shareTexts.remove(nWeixinFriendIndex);
                                    Imgs.remove(nWeixinFriendIndex);
                                    platformTypes.remove(nWeixinFriendIndex);
                                }
                            }
                        }

                        // Copied so the tapped row index maps to the same platform as its label;
                        // e.g. for system video the rows are WeChat, QQ and index 1 is QQ.
                        final List<GSharePlatformType> f_shareDialog_platformTypes = new ArrayList<>(platformTypes);

                        // 弹出自定义dialog视图,添加点击回调
                        GShareDialog dialog = new GShareDialog(parentActivity, shareTexts, Imgs);
                        dialog.SetDialogCancelListener(new GShareDialog.GShareDialogCancelListener()
                        {
                            @Override
                            public void onClickCancel()
                            {
                                shareLogListener.onCancel(platformType);
                            }

                            @Override
                            public void saveFile()
                            {
                                // Tests the vendor image type, not the system one, so for system
                                // image media this callback saves nothing.
                                if (shareMedia instanceof GShareVendorSDKImageMedia) {
                                    String strRecordFileName = System.currentTimeMillis() + ".jpg";
                                    String strMediaPath;

                                    // getExternalFilesDir may return null
                                    try {
                                        strMediaPath = parentActivity.getExternalFilesDir(null).toString() + "/" + strRecordFileName;
                                    } catch (Exception e) {
                                        strMediaPath = "";
                                        GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                                    }

                                    GShareBaseUtility.doLogger("SDK_CHOOSE_PLATFORM share, save image path is:" + strMediaPath);

                                    GShareBitmapUtils.saveBitmapFile(((GShareVendorSDKImageMedia) shareMedia).getImage(), strMediaPath);
                                }
                            }
                        });

                        dialog.setOnClickListener(new GShareDialog.OnClickListener()
                        {
                            @Override
                            public void OnClick(View v, int which)
                            {
                                // Re-enters with the tapped concrete platform, which then reaches
                                // the null check and the system engine.
                                doShareWithSystemPrimal(
                                        parentActivity,
                                        f_shareDialog_platformTypes.get(which),
                                        shareMedia,
                                        shareListener);
                            }
                        });

                        dialog.show();
                    }
                });
            }

            // Logged with false to mark the system route, before any row is chosen.
            GLogUtils.doShare(parentActivity, false, platformType, shareMedia);
            return;
        }

        if (null == shareMedia) {
            GShareBaseUtility.doLogger("share error, because the share media is null.");
            shareLogListener.onError(platformType, ResourceFinder.getString(parentActivity, "gl_share_error1"));
            return;
        }

        // Logged with false to mark the system route.
        GLogUtils.doShare(parentActivity, false, platformType, shareMedia);

        // share logic.
        final GShareSystemPrimalEngine shareEngine = GShareSystemPrimalEngine.getInstance();
        // Posted to the UI thread so a share may be started from a background thread;
        // parentActivity must be non-null here, since the post is called on it.
        if (shareEngine != null) {
            parentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    shareEngine.share(parentActivity, platformType, shareMedia, shareLogListener);
                }
            });
        }
    }

    /**
     * Forwards the result to every engine created so far and then to the record engine; platforms
     * whose engine was never created receive nothing.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (GShareBaseEngine engine : m_mapShareEngine.values()) {
            engine.onActivityResult(requestCode, resultCode, data);
        }

        GRecordEngine.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the record engine receives permission results.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        GRecordEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rebuilds the dialog rows from the bit mask in a fixed order (WeChat, Moments, QQ, QZone,
     * Weibo) however the flags were combined; for example 21 (1 | 4 | 16) gives WeChat friends, QQ
     * friends and Sina Weibo. A mask of 0 empties the lists, and a null context leaves them
     * unchanged. The share methods then filter these rows further by media type.
     */
    public static void setPlatformSupportOptions(Context context, int nPlatformOption)
    {
        if (null == context) {
            return;
        }

        m_GShareDialog_Texts.clear();
        m_GShareDialog_Imgs.clear();
        m_GShareDialog_platformTypes.clear();

        String strTmpTitle;
        int iconID;

        if ((WEIXIN_PLATFORM_SUPPORT_OPTION & nPlatformOption) != 0) {
            strTmpTitle = "微信好友";
            m_GShareDialog_Texts.add(strTmpTitle);
            iconID = GShareBaseUtility.getResourceId(context, "ic_share_wx", "drawable", context.getPackageName());
            m_GShareDialog_Imgs.add(iconID);
            m_GShareDialog_platformTypes.add(GSharePlatformType.WEIXIN_PLATFORM);
        }

        if ((WEIXIN_CIRCLE_PLATFORM_SUPPORT_OPTION & nPlatformOption) != 0) {
            strTmpTitle = "微信朋友圈";
            m_GShareDialog_Texts.add(strTmpTitle);
            iconID = GShareBaseUtility.getResourceId(context, "ic_share_wx_friends", "drawable", context.getPackageName());
            m_GShareDialog_Imgs.add(iconID);
            m_GShareDialog_platformTypes.add(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM);
        }

        if ((QQ_PLATFORM_SUPPORT_OPTION & nPlatformOption) != 0) {
            strTmpTitle = "QQ好友";
            m_GShareDialog_Texts.add(strTmpTitle);
            iconID = GShareBaseUtility.getResourceId(context, "ic_share_qq", "drawable", context.getPackageName());
            m_GShareDialog_Imgs.add(iconID);
            m_GShareDialog_platformTypes.add(GSharePlatformType.QQ_PLATFORM);
        }

        if ((QZONE_PLATFORM_SUPPORT_OPTION & nPlatformOption) != 0) {
            strTmpTitle = "QQ空间";
            m_GShareDialog_Texts.add(strTmpTitle);
            iconID = GShareBaseUtility.getResourceId(context, "ic_share_qq_space", "drawable", context.getPackageName());
            m_GShareDialog_Imgs.add(iconID);
            m_GShareDialog_platformTypes.add(GSharePlatformType.QZONE_PLATFORM);
        }

        if ((nPlatformOption & SINA_WB_PLATFORM_SUPPORT_OPTION) != 0) {
            strTmpTitle = "新浪微博";
            m_GShareDialog_Texts.add(strTmpTitle);
            iconID = GShareBaseUtility.getResourceId(context, "ic_share_xl", "drawable", context.getPackageName());
            m_GShareDialog_Imgs.add(iconID);
            m_GShareDialog_platformTypes.add(GSharePlatformType.SINA_WB_PLATFORM);
        }
    }

    public static void startRecord(GShareRecordListener recordListener)
    {
        GRecordEngine.startRecord(recordListener);
    }

    /**
     * Shares only when stopRecord reports success; the file at getRecordFilePath is then offered
     * through the system chooser, which for video media lists WeChat and QQ from the defaults, and
     * nothing reaches shareListener when stopping fails.
     */
    public static void stopRecordAndShare(Activity context, GShareListener shareListener)
    {
        boolean bIsSucceed = GRecordEngine.stopRecord();
        GShareBaseUtility.doLogger("stopRecordAndShare : GRecordEngine.stopRecord() = " + bIsSucceed);

        if (bIsSucceed) {
            String strRecordSavePath = getRecordFilePath();
            GShareBaseUtility.doLogger("doShare  = strRecordSavePath = " + strRecordSavePath);
            doRecordShare(context, shareListener, strRecordSavePath);
        }
    }

    public static void stopRecord()
    {
        GRecordEngine.stopRecord();
    }

    public static int getRecordStatus()
    {
        return GRecordEngine.getRecordStatus();
    }

    public static void initRecordService(Activity recordActivity)
    {
        GRecordEngine.initRecordService(recordActivity);
    }

    public static String getRecordFilePath()
    {
        return GRecordEngine.getRecordFilePath();
    }

    /**
     * Wraps the recording as system video media; getInstance creates the singleton with this
     * activity if none exists yet.
     */
    private static void doRecordShare(Activity context, GShareListener shareListener, String strRecordSavePath)
    {
        GShareSystemPrimalVideoMedia videoMedia = new GShareSystemPrimalVideoMedia();
        videoMedia.setDescription("视频分享");
        videoMedia.addMediaPath(strRecordSavePath);

        GShareInterface.getInstance(context).doShareWithSystemPrimal(context, GSharePlatformType.SDK_CHOOSE_PLATFORM, videoMedia, shareListener);
    }

    // 设置空的VmPolicy，使file://路径可以直接分享
    public static void initPhotoError()
    {
        // A freshly built VmPolicy has no checks enabled, and setVmPolicy is process-wide, so this
        // replaces any VmPolicy the host app installed earlier; the constructor runs it once.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }
}
