/*
 * Drives each vendor engine through GShareInterface's vendor SDK path from the shared test base
 * and checks the listener events, the toasts and the intents handed to the vendor apps. WeChat is
 * never installed here, so its answers are injected by launching WXEntryActivity with a response
 * bundle the WeChat SDK accepts. QQ and Weibo are installed and uninstalled inside the tests, and
 * QQ's outcome is fed back through the activity's result. Events are taken after each step, so
 * every assertion compares only what the preceding steps produced.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GSharePlatformType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** WeChat, QQ/QZone and Weibo through GShareInterface.doShareWithVendorSDK, and free. */
public class GShareVendorTest extends GShareTestBase {
    /** WeChat answers to WXEntryActivity as WeChat sends it: the SDK's token, package and checksum. */
    private void wxAnswer(String transaction, int errCode, String errStr) {
        // The response fields are written into the extras by toBundle, so the entry activity
        // receives them the way WeChat would send them.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = transaction;
        resp.errCode = errCode;
        resp.errStr = errStr;
        Bundle b = new Bundle();
        resp.toBundle(b);
        Intent i = new Intent(act, WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", 0x28000000)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, 0x28000000, "com.tencent.mm"));
        // The entry activity must finish on create whatever the response holds; callers then read
        // the events it dispatched.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, i).create().get().isFinishing());
    }

    /**
     * Expected events for both WeChat engines, friend first and circle second; both("cancel")
     * gives ["cancel WEIXIN_PLATFORM", "cancel WEIXIN_CIRCLE_PLATFORM"].
     */
    private static List<String> both(String kind) {
        return Arrays.asList(kind + " WEIXIN_PLATFORM", kind + " WEIXIN_CIRCLE_PLATFORM");
    }

    @Test
    public void weChatFindsNoAppAndAnswersReachTheListener() {
        // WeChat is not installed, so each of the three shares, whatever its media, ends in an
        // error event for its own platform and a toast.
        vendor(WEIXIN_PLATFORM, text("hi"));
        vendor(WEIXIN_PLATFORM, image());
        vendor(WEIXIN_CIRCLE_PLATFORM, web());
        assertEquals(Arrays.asList("error WEIXIN_PLATFORM 微信APP未安装。", "error WEIXIN_PLATFORM 微信APP未安装。",
                "error WEIXIN_CIRCLE_PLATFORM 微信APP未安装。"), rec.take());
        assertEquals("没有安装微信APP", ShadowToast.getTextOfLatestToast());

        // No request reached WeChat, so the latest transaction is still the engines' empty one;
        // each engine answers once however often it shared.
        wxAnswer("", 0, null);
        assertEquals(both("complete"), rec.take());
        // errCode -2 becomes a cancel event, and -3 an error whose message is errStr.
        wxAnswer("", -2, null);
        assertEquals(both("cancel"), rec.take());
        wxAnswer("", -3, "发送失败");
        assertEquals(Arrays.asList("error WEIXIN_PLATFORM 发送失败", "error WEIXIN_CIRCLE_PLATFORM 发送失败"), rec.take());
        // A transaction that differs from the engines' latest one is ignored, so no listener hears
        // it.
        wxAnswer("text1700000000000", 0, null);
        assertEquals(Collections.emptyList(), rec.take());
        // an intent that is not WeChat's (no token) is refused by the SDK
        Activity a = Robolectric.buildActivity(WXEntryActivity.class, new Intent(act, WXEntryActivity.class)
                .putExtra("_wxapi_command_type", 2).putExtra("_wxapi_baseresp_transaction", "")).create().get();
        // Even the refused intent finishes the activity, and it reaches no listener.
        assertTrue(a.isFinishing());
        assertEquals(Collections.emptyList(), rec.take());
    }

    @Test
    public void freeUnregistersTheWeChatReceivers() {
        // Both engines share once so each has set up its answer handling; the events taken are the
        // not-installed errors.
        vendor(WEIXIN_PLATFORM, text("hi"));
        vendor(WEIXIN_CIRCLE_PLATFORM, text("hi"));
        rec.take();
        // After free() neither engine answers, even to the matching empty transaction.
        GShareInterface.free();
        wxAnswer("", 0, null);
        assertEquals(Collections.emptyList(), rec.take());

        // Sharing again sets up only the friend engine, so only it reports completion.
        vendor(WEIXIN_PLATFORM, text("hi"));
        rec.take();
        wxAnswer("", 0, null);
        assertEquals(Arrays.asList("complete WEIXIN_PLATFORM"), rec.take());
        // free(act) stops the answers the same way free() does.
        GShareInterface.free(act);
        wxAnswer("", 0, null);
        assertEquals(Collections.emptyList(), rec.take());
    }

    /** Shares through the vendor SDK path and answers QQ's share screen with resultCode / data. */
    private Bundle qq(GSharePlatformType t, GShareBaseMedia media, int requestCode, int resultCode, Intent data) {
        vendor(t, media);
        // QQ's share screen is opened for a result, so the request is read from the
        // started-for-result queue.
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        assertEquals("com.tencent.mobileqq", r.intent.getPackage());
        assertEquals("1000000000", r.intent.getStringExtra("appid"));
        // Delivering the result to the activity is what makes the engine report complete, cancel
        // or error.
        shadowOf(act).receiveResult(r.intent, resultCode, data);
        // The request extras are returned so callers can check what QQ was asked to share.
        return r.intent.getExtras();
    }

    @Test
    public void qqAndQZoneOpenQQsShareScreenAndReportItsResult() {
        install("com.tencent.mobileqq");
        // QQ and QZone use request codes 10103 and 10104, and the request type follows the media:
        // 1 for web, 5 for image, 2 for music.
        Bundle p = qq(QQ_PLATFORM, web(), 10103, Activity.RESULT_OK, new Intent());
        assertEquals(1, p.getInt("req_type"));
        assertEquals("标题", p.getString("title"));
        assertEquals("描述", p.getString("summary"));
        assertEquals("https://g.example/p", p.getString("targetUrl"));
        assertTrue(p.getString("imageLocalUrl").endsWith(".jpg"));
        // A launch reports open before its outcome.
        assertEquals(Arrays.asList("open QQ_PLATFORM", "complete QQ_PLATFORM"), rec.take());

        p = qq(QQ_PLATFORM, image(), 10103, Activity.RESULT_CANCELED, null);
        assertEquals(5, p.getInt("req_type"));
        assertEquals(Arrays.asList("open QQ_PLATFORM", "cancel QQ_PLATFORM"), rec.take());

        // An OK result that carries an error code still ends in error; the message begins with the
        // code and text, and only that prefix is checked.
        p = qq(QQ_PLATFORM, music(), 10103, Activity.RESULT_OK, new Intent().putExtra("key_error_code", -6).putExtra("key_error_msg", "bad"));
        assertEquals(2, p.getInt("req_type"));
        assertEquals("https://g.example/m.mp3", p.getString("audio_url"));
        List<String> ev = rec.take();
        assertEquals("open QQ_PLATFORM", ev.get(0));
        assertTrue(ev.get(1).startsWith("error QQ_PLATFORM errorCode: -6, errorMsg: bad"));

        p = qq(QZONE_PLATFORM, web(), 10104, Activity.RESULT_OK, new Intent());
        assertEquals(1, p.getInt("req_type"));
        // QZone receives the web page's image as a one-element list.
        assertEquals(1, p.getStringArrayList("imageUrl").size());
        assertEquals(Arrays.asList("open QZONE_PLATFORM", "complete QZONE_PLATFORM"), rec.take());

        // QZone refuses an image and QQ refuses plain text, each after reporting open.
        vendor(QZONE_PLATFORM, image());
        vendor(QQ_PLATFORM, text("hi"));
        assertEquals(Arrays.asList("open QZONE_PLATFORM", "error QZONE_PLATFORM 不支持的媒体类型。",
                "open QQ_PLATFORM", "error QQ_PLATFORM 不支持的媒体类型。"), rec.take());

        // Without QQ installed the share fails at once, with no open event, and a toast is shown.
        uninstall("com.tencent.mobileqq");
        vendor(QQ_PLATFORM, web());
        assertEquals(Arrays.asList("error QQ_PLATFORM 腾讯QQ未安装。"), rec.take());
        assertEquals("没有安装QQ APP", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weiboGetsTextWebImageAndLocalVideo() {
        install("com.sina.weibo");
        vendor(SINA_WB_PLATFORM, text("hi"));
        // started() gives the next activity the share launched; plain text goes out as ACTION_SEND
        // addressed to the Weibo package.
        Intent i = started();
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "com.sina.weibo", "text/plain", "hi"),
                Arrays.asList(i.getAction(), i.getPackage(), i.getType(), i.getStringExtra(Intent.EXTRA_TEXT)));
        vendor(SINA_WB_PLATFORM, web());
        i = started();
        assertEquals("标题 https://g.example/p", i.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", i.getType());
        assertTrue(stream(i).startsWith("file:///") && stream(i).endsWith(".jpg"));
        vendor(SINA_WB_PLATFORM, image());
        i = started();
        assertTrue(i.getType().equals("image/*") && stream(i).endsWith(".jpg"));
        vendor(SINA_WB_PLATFORM, video("/sdcard/v.mp4"));
        i = started();
        assertEquals(Arrays.asList("video/*", "file:///sdcard/v.mp4"), Arrays.asList(i.getType(), stream(i)));
        // The four launches report only open events; no completion follows.
        assertEquals(Collections.nCopies(4, "open SINA_WB_PLATFORM"), rec.take());

        // A remote video and music are each refused after open and launch nothing.
        vendor(SINA_WB_PLATFORM, video("https://g.example/v.mp4"));
        vendor(SINA_WB_PLATFORM, music());
        assertEquals(null, started());
        assertEquals(Arrays.asList("open SINA_WB_PLATFORM", "error SINA_WB_PLATFORM 该平台不支持此分享类型。",
                "open SINA_WB_PLATFORM", "error SINA_WB_PLATFORM 该平台不支持此分享类型。"), rec.take());

        // With Weibo uninstalled the share fails without opening, and a toast is shown.
        uninstall("com.sina.weibo");
        vendor(SINA_WB_PLATFORM, text("hi"));
        assertEquals(Arrays.asList("error SINA_WB_PLATFORM 新浪微博未安装。"), rec.take());
        assertEquals("没有安装新浪微博APP", ShadowToast.getTextOfLatestToast());
    }
}
