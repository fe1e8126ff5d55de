/*
 * Tests the system share path and the vendor SDK share falling back to it. Sharing through
 * doShareWithSystemPrimal to each platform with its app installed must start an ACTION_SEND intent
 * for that app's package, with the media's type and stream, and report open. An unsupported media
 * or a missing app must report an error and start nothing. A channel signature that does not match
 * the app, or a missing QQ_APP_ID, sends vendor shares out as system intents, while QQ with its id
 * still goes through its SDK.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GSharePlatformType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.velrizo.gshare.share_media.GShareBaseMedia;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The system share, directly and as the fallback of the vendor SDK share. */
public class GShareSystemTest extends GShareTestBase {
    /**
     * TYPES and APPS run in parallel: APPS[n] is the package that serves TYPES[n], and both WEIXIN
     * types use the same package.
     */
    private static final GSharePlatformType[] TYPES = {WEIXIN_PLATFORM, WEIXIN_CIRCLE_PLATFORM, QQ_PLATFORM, QZONE_PLATFORM, SINA_WB_PLATFORM};
    private static final String[] APPS = {"com.tencent.mm", "com.tencent.mm", "com.tencent.mobileqq", "com.qzone", "com.sina.weibo"};

    /** "action package class type" of the intent started last, and its stream file must exist when asked. */
    private String sent(boolean streamExists) {
        // started pops the intent, so each call reads the next one in order.
        Intent i = started();
        if (streamExists) assertTrue(new File(Uri.parse(stream(i)).getPath()).exists());
        return i.getAction() + " " + i.getPackage() + " " + i.getComponent() + " " + i.getType();
    }

    @Test
    public void systemShareSendsEachMediaToThePlatformsApp() {
        install(APPS);
        // Also parallel to TYPES: text to WEIXIN, image to the circle, video to QQ, music to QZONE
        // and a second image to Weibo.
        GShareBaseMedia[] media = {text("hi"), sys("image", "/sdcard/a.jpg"), sys("video", "/sdcard/a.mp4"), sys("music", "/sdcard/a.mp3"), sys("image", "/sdcard/b.jpg")};
        String[] types = {"text/plain", "image/*", "video/*", "audio/*", "image/*"};
        String[] streams = {null, "file:///sdcard/a.jpg", "file:///sdcard/a.mp4", "file:///sdcard/a.mp3", "file:///sdcard/b.jpg"};
        for (int n = 0; n < TYPES.length; n++) {
            system(TYPES[n], media[n]);
            Intent i = started();
            assertEquals(Arrays.asList(Intent.ACTION_SEND, APPS[n], types[n], streams[n]),
                    Arrays.asList(i.getAction(), i.getPackage(), i.getType(), stream(i)));
            // The two WEIXIN types go to the same package but to different component classes.
            if (n == 0) {
                assertEquals("hi", i.getStringExtra(Intent.EXTRA_TEXT));
                assertEquals("com.tencent.mm.ui.tools.ShareImgUI", i.getComponent().getClassName());
            }
            if (n == 1) assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", i.getComponent().getClassName());
        }
        List<String> opened = new ArrayList<>();
        for (GSharePlatformType t : TYPES) opened.add("open " + t);
        assertEquals(opened, rec.take());

        // Vendor SDK image media is not accepted by the system share, which reports an error.
        system(QQ_PLATFORM, image());
        assertEquals(Arrays.asList("error QQ_PLATFORM 该平台不支持此分享类型。"), rec.take());

        uninstall(APPS);
        // With no app installed, each type reports its own not-installed error and no intent is
        // started.
        for (GSharePlatformType t : TYPES) system(t, sys("image", "/sdcard/a.jpg"));
        assertEquals(Arrays.asList("error WEIXIN_PLATFORM 微信APP未安装。", "error WEIXIN_CIRCLE_PLATFORM 微信APP未安装。",
                "error QQ_PLATFORM 腾讯QQ未安装。", "error QZONE_PLATFORM QQ空间未安装。", "error SINA_WB_PLATFORM 新浪微博未安装。"), rec.take());
        assertEquals(null, started());
    }

    @Test
    public void vendorShareFallsBackToSystemShare() throws Exception {
        install(APPS);
        // A channel signature that is not this app's: WeChat and Weibo go to the system share, QQ keeps its SDK.
        initChannel(serve("{\"channels_gshare_infos\":[{\"channel_id\":\"G14\",\"signature\":\"0123abcd\",\"gshare_infos\":[]}]}") + "/cfg", true);
        vendor(WEIXIN_PLATFORM, text("hi"));
        assertEquals("android.intent.action.SEND com.tencent.mm ComponentInfo{com.tencent.mm/com.tencent.mm.ui.tools.ShareImgUI} text/plain", sent(false));
        vendor(WEIXIN_CIRCLE_PLATFORM, web());
        // peek leaves the intent in place, so sent can still pop and check it afterwards.
        Intent i = shadowOf(act).peekNextStartedActivity();
        assertEquals("描述", i.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("android.intent.action.SEND com.tencent.mm ComponentInfo{com.tencent.mm/com.tencent.mm.ui.tools.ShareToTimeLineUI} image/*", sent(true));
        vendor(SINA_WB_PLATFORM, music());
        assertEquals("android.intent.action.SEND com.sina.weibo null image/*", sent(true));
        vendor(QQ_PLATFORM, web());
        // QQ keeps its SDK, which starts an activity for a result instead of a plain send.
        assertEquals(10103, shadowOf(act).getNextStartedActivityForResult().requestCode);
        assertEquals(Arrays.asList("open WEIXIN_PLATFORM", "open WEIXIN_CIRCLE_PLATFORM", "open SINA_WB_PLATFORM", "open QQ_PLATFORM"), rec.take());

        // No QQ app id: the QQ SDK is not usable, so the SDK image goes as a saved system image.
        dropMetaData("QQ_APP_ID");
        vendor(QQ_PLATFORM, image());
        assertEquals("android.intent.action.SEND com.tencent.mobileqq null image/*", sent(true));
        assertEquals(Arrays.asList("open QQ_PLATFORM"), rec.take());

        // Null media is refused with an error, and the second take shows nothing further was
        // reported.
        vendor(WEIXIN_PLATFORM, null);
        assertEquals(Arrays.asList("error WEIXIN_PLATFORM 分享失败，分享内容为空。"), rec.take());
        assertEquals(Collections.emptyList(), rec.take());
    }
}
