/*
 * Tests the platform pickers that open when sharing to SDK_CHOOSE_PLATFORM. For vendor and system
 * share it checks which entries each media type lists, and for the vendor picker what tapping an
 * entry, saving the image and cancelling do. It also checks that setPlatformSupportOptions narrows
 * the entries while keeping their order. Each picker is read as the latest dialog through the base
 * class's entries and tap.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GSharePlatformType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velrizo.gshare.share_media.GShareBaseMedia;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The platform pickers of GShareInterface. */
public class GSharePickerTest extends GShareTestBase {
    /**
     * The entry texts of all five platforms in the order the picker shows them.
     */
    private static final List<String> ALL = Arrays.asList("微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博");

    /**
     * Sharing to SDK_CHOOSE_PLATFORM opens the picker instead of a platform, and its entries are
     * read at once.
     */
    private List<String> vendorPicker(GShareBaseMedia media) {
        vendor(SDK_CHOOSE_PLATFORM, media);
        return entries();
    }

    @Test
    public void vendorPickerShowsWhatEachMediaSupportsAndShares() {
        assertEquals(ALL, vendorPicker(web()));
        assertEquals(Arrays.asList("微信好友", "微信朋友圈", "QQ好友", "新浪微博"), vendorPicker(image()));
        assertEquals(Arrays.asList("微信好友", "微信朋友圈", "QQ好友"), vendorPicker(music()));
        // A video given by an https URL lists only the two WEIXIN entries, while a local path
        // lists only Weibo.
        assertEquals(Arrays.asList("微信好友", "微信朋友圈"), vendorPicker(video("https://g.example/v.mp4")));
        assertEquals(Arrays.asList("新浪微博"), vendorPicker(video("/sdcard/v.mp4")));
        assertEquals(Arrays.asList("微信好友", "微信朋友圈", "新浪微博"), vendorPicker(text("hi")));

        // a tap shares to that platform (WeChat: the SDK finds no WeChat app) and closes the picker
        Dialog d = tap(1);
        assertFalse(d.isShowing());
        assertEquals(Arrays.asList("error WEIXIN_CIRCLE_PLATFORM 微信APP未安装。"), rec.take());

        // the save-image action writes the SDK image; cancel gives onCancel
        vendorPicker(image());
        // The save action writes one file into the external files dir, so the count there grows by
        // exactly one.
        File dir = act.getExternalFilesDir(null);
        int before = dir.list().length;
        ShadowDialog.getLatestDialog().findViewById(R.id.gshare_btn_save_image).performClick();
        assertEquals(before + 1, dir.list().length);
        ShadowDialog.getLatestDialog().findViewById(R.id.gshare_btn_cancel).performClick();
        assertEquals(Arrays.asList("cancel SDK_CHOOSE_PLATFORM"), rec.take());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The toast comes from MyShareListener's onCancel on the activity.
        assertEquals("SDK_CHOOSE_PLATFORMshare onCancel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemPickerShowsWhatEachMediaSupportsAndRefusesWeb() {
        system(SDK_CHOOSE_PLATFORM, sys("image", "/sdcard/a.jpg"));
        assertEquals(ALL, entries());
        system(SDK_CHOOSE_PLATFORM, sys("music", "/sdcard/a.mp3"));
        assertEquals(Arrays.asList("QQ好友"), entries());
        system(SDK_CHOOSE_PLATFORM, sys("video", "/sdcard/a.mp4"));
        assertEquals(Arrays.asList("微信好友", "QQ好友"), entries());
        // In the video picker, entry 1 is QQ_PLATFORM.
        Dialog videoPicker = tap(1);
        assertEquals(Arrays.asList("error QQ_PLATFORM 腾讯QQ未安装。"), rec.take());

        // Web media is refused with an error and no new dialog, so the latest dialog is still the
        // video picker.
        system(SDK_CHOOSE_PLATFORM, web());
        assertEquals(Arrays.asList("error SDK_CHOOSE_PLATFORM 系统分享不支持分享网页。"), rec.take());
        assertSame(videoPicker, ShadowDialog.getLatestDialog());
    }

    @Test
    public void platformOptionsChooseTheEntriesInFixedOrder() {
        // The options are ORed together, and the entries still come in the fixed order with WEIXIN
        // before QQ.
        GShareInterface.setPlatformSupportOptions(act, GShareInterface.QQ_PLATFORM_SUPPORT_OPTION | GShareInterface.WEIXIN_PLATFORM_SUPPORT_OPTION);
        assertEquals(Arrays.asList("微信好友", "QQ好友"), vendorPicker(web()));
        // The icon of entry 1 was made from the QQ drawable, so the icons follow the narrowed
        // list.
        ImageView icon = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.gshare_ll_platforms)).getChildAt(1).findViewById(R.id.gshare_iv_platform);
        assertEquals(R.drawable.ic_share_qq, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tap(1);
        assertEquals(Arrays.asList("error QQ_PLATFORM 腾讯QQ未安装。"), rec.take());
        assertTrue(ShadowToast.showedToast("没有安装QQ APP"));
    }
}
