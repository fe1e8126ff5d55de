package com.velrizo.gshare;

/**
 * The platforms a share can go to. SDK_CHOOSE_PLATFORM lets the user pick one in the share dialog.
 */
public enum GSharePlatformType
{
    WEIXIN_PLATFORM,
    WEIXIN_CIRCLE_PLATFORM,
    QQ_PLATFORM,
    QZONE_PLATFORM,
    SINA_WB_PLATFORM,
    SDK_CHOOSE_PLATFORM
}
