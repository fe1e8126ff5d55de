/*
 * Keeps one mutable config object per share platform type in a static map filled once when the
 * class loads, and lets callers set app credentials on them. setWeixin and setQQ each write the
 * same id into two entries, so the WeChat friend and Moments configs, and the QQ and QZone
 * configs, change together. Engines fetch their config by type through getPlatform and cast it to
 * the subclass for that type.
 */
package com.velrizo.gshare;

import java.util.HashMap;
import java.util.Map;

/**
 * The configs of the share platforms, one per platform type, so WeChat friends and Moments, QQ and
 * QZone each answer their own type. The two WeChat types share an app id, as do QQ and QZone.
 */
public class GSharePlatformConfig
{
    /**
     * Static and shared by every caller: five entries, one for each type except
     * SDK_CHOOSE_PLATFORM, and nothing adds to it after the static block.
     */
    private static final Map<GSharePlatformType, GSharePlatform> sm_mapPlatforms = new HashMap<>();

    static {
        sm_mapPlatforms.put(GSharePlatformType.WEIXIN_PLATFORM, new GShareWeiXinPlatform(GSharePlatformType.WEIXIN_PLATFORM));
        sm_mapPlatforms.put(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM, new GShareWeiXinPlatform(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM));
        sm_mapPlatforms.put(GSharePlatformType.QQ_PLATFORM, new GShareQQPlatform(GSharePlatformType.QQ_PLATFORM));
        sm_mapPlatforms.put(GSharePlatformType.QZONE_PLATFORM, new GShareQQPlatform(GSharePlatformType.QZONE_PLATFORM));
        sm_mapPlatforms.put(GSharePlatformType.SINA_WB_PLATFORM, new GShareSinaWBPlatform(GSharePlatformType.SINA_WB_PLATFORM));
    }

    /**
     * Null for SDK_CHOOSE_PLATFORM, which is no platform of its own.
     */
    public static GSharePlatform getPlatform(GSharePlatformType platformType)
    {
        return sm_mapPlatforms.get(platformType);
    }

    /**
     * The casts hold because the static block maps both WeChat types to GShareWeiXinPlatform
     * objects; a null id is stored as is.
     */
    public static void setWeixin(String strAppID)
    {
        ((GShareWeiXinPlatform) getPlatform(GSharePlatformType.WEIXIN_PLATFORM)).setAppID(strAppID);
        ((GShareWeiXinPlatform) getPlatform(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM)).setAppID(strAppID);
    }

    public static void setQQ(String strAppID)
    {
        ((GShareQQPlatform) getPlatform(GSharePlatformType.QQ_PLATFORM)).setAppID(strAppID);
        ((GShareQQPlatform) getPlatform(GSharePlatformType.QZONE_PLATFORM)).setAppID(strAppID);
    }

    /**
     * Weibo has a single type, so only one entry is set.
     */
    public static void setSinaWB(String strAppKey)
    {
        ((GShareSinaWBPlatform) getPlatform(GSharePlatformType.SINA_WB_PLATFORM)).setAppKey(strAppKey);
    }

    /**
     * Base config that carries only its type; the package-private constructor keeps instance
     * creation within this package.
     */
    public static class GSharePlatform
    {
        private final GSharePlatformType m_platformType;

        GSharePlatform(GSharePlatformType platformType)
        {
            m_platformType = platformType;
        }

        public GSharePlatformType getPlatformType()
        {
            return m_platformType;
        }
    }

    public static class GShareWeiXinPlatform extends GSharePlatform
    {
        /**
         * Null until setWeixin or setAppID sets it.
         */
        private String m_strAppID;

        GShareWeiXinPlatform(GSharePlatformType platformType)
        {
            super(platformType);
        }

        public void setAppID(String strAppID)
        {
            m_strAppID = strAppID;
        }

        public String getAppID()
        {
            return m_strAppID;
        }
    }

    public static class GShareQQPlatform extends GSharePlatform
    {
        private String m_strAppID;

        GShareQQPlatform(GSharePlatformType platformType)
        {
            super(platformType);
        }

        public void setAppID(String strAppID)
        {
            m_strAppID = strAppID;
        }

        public String getAppID()
        {
            return m_strAppID;
        }
    }

    public static class GShareSinaWBPlatform extends GSharePlatform
    {
        private String m_strAppKey;

        GShareSinaWBPlatform(GSharePlatformType platformType)
        {
            super(platformType);
        }

        public void setAppKey(String strAppKey)
        {
            m_strAppKey = strAppKey;
        }

        public String getAppKey()
        {
            return m_strAppKey;
        }
    }
}
