/*
 * Tests how GShareInterface takes the platforms' app ids and how a downloaded channel config
 * replaces them, and what the share events log. ids joins the five platforms' ids read back from
 * GSharePlatformConfig. The first test sets ids directly, then serves a config whose channel
 * entries are matched by channel id or, without one, by package name, with the defaults filling
 * the platforms a channel leaves out. The second test reads the latest GLogUtils line as JSON to
 * check the event, scene, share way, platform, media and custom data.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GSharePlatformType.*;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The platforms' app ids and the channel share config; the share event log. */
public class GShareConfigTest extends GShareTestBase {
    /**
     * The two WEIXIN types and the two QQ types are read separately, so a pair such as "wxA,wxA"
     * shows that one setter fills both.
     */
    private static String ids() {
        return ((GSharePlatformConfig.GShareWeiXinPlatform) GSharePlatformConfig.getPlatform(WEIXIN_PLATFORM)).getAppID() + ","
                + ((GSharePlatformConfig.GShareWeiXinPlatform) GSharePlatformConfig.getPlatform(WEIXIN_CIRCLE_PLATFORM)).getAppID() + ","
                + ((GSharePlatformConfig.GShareQQPlatform) GSharePlatformConfig.getPlatform(QQ_PLATFORM)).getAppID() + ","
                + ((GSharePlatformConfig.GShareQQPlatform) GSharePlatformConfig.getPlatform(QZONE_PLATFORM)).getAppID() + ","
                + ((GSharePlatformConfig.GShareSinaWBPlatform) GSharePlatformConfig.getPlatform(SINA_WB_PLATFORM)).getAppKey();
    }

    @Test
    public void appIdsAndChannelShareConfig() throws Exception {
        GShareInterface.setWXAppID(act, "wxA");
        GShareInterface.setQQAppID(act, "111");
        GShareInterface.setSinaWBAppKey(act, "wbA");
        // A null or empty value leaves the id set before it in place.
        GShareInterface.setWXAppID(act, null);
        GShareInterface.setQQAppID(act, "");
        GShareInterface.setSinaWBAppKey(act, null);
        assertEquals("wxA,wxA,111,111,wbA", ids());

        // The defaults give platform ids 0, 1 and 2; channel G14 has another package name, and G99
        // carries this app's package name.
        String base = serve("{\"default_gshare_infos\":[{\"platform_id\":0,\"app_id\":\"wxD\"},{\"platform_id\":1,\"app_id\":\"qqD\"},"
                + "{\"platform_id\":2,\"app_id\":\"wbD\"}],\"channels_gshare_infos\":["
                + "{\"channel_id\":\"G14\",\"package_name\":\"other.pkg\",\"gshare_infos\":[{\"platform_id\":0,\"app_id\":\"wxG14\"}]},"
                + "{\"channel_id\":\"G99\",\"package_name\":\"com.velrizo.gshare\",\"gshare_infos\":[{\"platform_id\":1,\"app_id\":\"qqPkg\"}]}]}");
        // The /missing path gets a 404, so no channel config is set and the ids stay as they were.
        initChannel(base + "/missing", false);
        assertEquals("wxA,wxA,111,111,wbA", ids());
        // the channel id G14 matches; the defaults fill QQ and Weibo
        initChannel(base + "/cfg", true);
        assertEquals("wxG14,wxG14,qqD,qqD,wbD", ids());
        // without a channel id the package name matches G99
        resetShare();
        // resetShare dropped the earlier channel config; without GSHARE_CHANNEL_ID the package
        // name must make the match.
        dropMetaData("GSHARE_CHANNEL_ID");
        initChannel(base + "/cfg", true);
        assertEquals("wxD,wxD,qqPkg,qqPkg,wbD", ids());
    }

    /**
     * The last line logged under GLogUtils is the JSON of the latest share event.
     */
    private static JSONObject lastEvent() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GLogUtils");
        return new JSONObject(logs.get(logs.size() - 1).msg);
    }

    @Test
    public void sceneAndCustomDataGoWithTheShareEvents() throws Exception {
        GShareInterface.clearCustomData();
        GShareInterface.setCustomDataValue("level", "3");
        // The scene passed to intentToShare goes into the event together with the custom data set
        // before it.
        GShareInterface.intentToShare(act, "战斗胜利");
        JSONObject e = lastEvent();
        assertEquals("intent_to_share 战斗胜利 3", e.getString("event") + " " + e.getString("scene") + " " + e.getJSONObject("custom_data").getString("level"));

        // The scene set here stays for the later shares.
        GShareInterface.setSceneName("商店");
        vendor(SDK_CHOOSE_PLATFORM, text("hi"));
        e = lastEvent();
        assertEquals("do_share vendor_sdk SDK_CHOOSE_PLATFORM GShareTextMedia 商店 3", e.getString("event") + " " + e.getString("share_way") + " "
                + e.getString("platform") + " " + e.getString("media") + " " + e.getString("scene") + " " + e.getJSONObject("custom_data").getString("level"));

        // After clearCustomData the event carries an empty custom_data object, length 0, while the
        // scene remains.
        GShareInterface.clearCustomData();
        system(QQ_PLATFORM, text("hi"));
        e = lastEvent();
        assertEquals("do_share system_primal QQ_PLATFORM 商店 0", e.getString("event") + " " + e.getString("share_way") + " "
                + e.getString("platform") + " " + e.getString("scene") + " " + e.getJSONObject("custom_data").length());
    }
}
