/*
 * Base of the GShare tests. Before each test it clears GShareInterface's static state by
 * reflection, builds an AppActivity, binds the recording listener to it and takes the
 * GShareInterface instance. Helpers install or remove packages in the shadow package manager, drop
 * manifest meta-data, serve a channel config from a local HttpServer and wait for it to be
 * applied. Others read and tap picker entries, pop started intents and build each media kind.
 * vendor and system call the two share paths with rec and then idle the main looper, so posted
 * callbacks have run before a test asserts.
 */
package com.velrizo.gshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.weixin.GShareWXEngine;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.MyShareListener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** AppActivity with a fresh GShareInterface, a recording MyShareListener and media makers. */
@RunWith(RobolectricTestRunner.class)
public abstract class GShareTestBase {
    protected AppActivity act;
    protected GShareInterface share;
    /**
     * One listener per test; take empties it, so each assertion sees only the calls since the
     * previous take.
     */
    protected final Rec rec = new Rec();
    private HttpServer m_server;

    /** MyShareListener (toasts on AppActivity) that also records each call as "kind PLATFORM[ msg]". */
    protected static class Rec extends MyShareListener {
        /**
         * Each call in order, as "kind PLATFORM" followed by the message for errors.
         */
        final List<String> ev = new ArrayList<>();
        @Override public void onOpen(GSharePlatformType t) { ev.add("open " + t); super.onOpen(t); }
        @Override public void onComplete(GSharePlatformType t) { ev.add("complete " + t); super.onComplete(t); }
        @Override public void onError(GSharePlatformType t, String m) { ev.add("error " + t + " " + m); super.onError(t, m); }
        @Override public void onCancel(GSharePlatformType t) { ev.add("cancel " + t); super.onCancel(t); }
        /** The calls so far, then forgets them. */
        List<String> take() { idle(); List<String> l = new ArrayList<>(ev); ev.clear(); return l; }
    }

    @Before
    public void setUpShare() throws Exception {
        // Static state from an earlier test in the same JVM would otherwise carry over into this
        // one.
        resetShare();
        act = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The listener's toasts are shown on this activity.
        rec.setCurActivity(act);
        share = GShareInterface.getInstance(act);
    }

    /** Clears GShareInterface's static state (instance, picker lists, engines, channel config). */
    protected static void resetShare() throws Exception {
        // For each static field, maps are cleared after unregistering any WX engine receivers,
        // lists are cleared and booleans set false. Other non-primitive, non-final fields are set
        // null, and final fields and other primitives are left as they are.
        for (Field f : GShareInterface.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Map) {
                for (Object e : ((Map<?, ?>) v).values())
                    if (e instanceof GShareWXEngine) ((GShareWXEngine) e).unregisterReceiver(RuntimeEnvironment.getApplication());
                ((Map<?, ?>) v).clear();
            } else if (v instanceof List) ((List<?>) v).clear();
            else if (f.getType() == boolean.class) f.setBoolean(null, false);
            else if (!f.getType().isPrimitive() && !Modifier.isFinal(f.getModifiers())) f.set(null, null);
        }
    }

    @After
    public void stopServer() {
        // The server exists only when serve was called in the test.
        if (m_server != null) m_server.stop(0);
    }

    /**
     * Runs every task already due on the main looper.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    protected void install(String... pkgs) {
        for (String p : pkgs) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            // The installed package is visible through the package manager, so the share code
            // finds the app.
            shadowOf(act.getPackageManager()).installPackage(pi);
        }
    }

    protected void uninstall(String... pkgs) {
        for (String p : pkgs) shadowOf(act.getPackageManager()).removePackage(p);
    }

    /** Removes an application meta-data entry, as a manifest without it would have. */
    protected void dropMetaData(String key) {
        // This edits the meta-data of the app's own package info, which later reads of the
        // application info see.
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).applicationInfo.metaData.remove(key);
    }

    /** Serves body at /cfg (status 200) and anything else with 404; returns the base url. */
    protected String serve(String body) throws Exception {
        // Port 0 lets the system pick a free loopback port, which the returned url carries.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            boolean ok = x.getRequestURI().getPath().equals("/cfg");
            // A length of -1 sends the 404 with no body.
            x.sendResponseHeaders(ok ? 200 : 404, ok ? b.length : -1);
            if (ok) x.getResponseBody().write(b);
            x.close();
        });
        m_server.start();
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    /** Runs the channel config download and waits until the background thread has applied it. */
    protected void initChannel(String url, boolean expectMatch) throws Exception {
        GShareInterface.initChannelShareEnv(act, url);
        Field f = GShareInterface.class.getDeclaredField("m_curChannelShareInfos");
        f.setAccessible(true);
        // Polls up to 100 times, 20 ms apart when a match is expected, about 2 s in all, and 5 ms
        // apart otherwise, about 0.5 s. The field must then be set exactly when a match was
        // expected.
        for (int i = 0; i < 100 && f.get(null) == null; i++) Thread.sleep(expectMatch ? 20 : 5);
        assertTrue(expectMatch == (f.get(null) != null));
    }

    /** The picker's entry texts; the picker is the latest dialog. */
    protected static List<String> entries() {
        // Entries are read in child order, which is the order the picker shows them.
        ViewGroup ll = ShadowDialog.getLatestDialog().findViewById(R.id.gshare_ll_platforms);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++)
            l.add(((TextView) ll.getChildAt(i).findViewById(R.id.gshare_tv_platform)).getText().toString());
        return l;
    }

    /**
     * Clicks entry i of the latest picker and idles; the dialog is returned so callers can check
     * it has closed.
     */
    protected static Dialog tap(int i) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((ViewGroup) d.findViewById(R.id.gshare_ll_platforms)).getChildAt(i).performClick();
        idle();
        return d;
    }

    /** The next intent the app started with startActivity. */
    protected Intent started() { return shadowOf(act).getNextStartedActivity(); }

    /** The intent's EXTRA_STREAM uri as text, or null. */
    protected static String stream(Intent i) {
        // Null when the intent carries no EXTRA_STREAM.
        Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
        return u == null ? null : u.toString();
    }

    /**
     * A small 8 by 6 ARGB bitmap serves as every thumb and SDK image.
     */
    protected static Bitmap bmp() { return Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888); }

    protected static GShareTextMedia text(String s) { GShareTextMedia m = new GShareTextMedia(); m.setText(s); return m; }

    protected static GShareWebMedia web() {
        GShareWebMedia m = new GShareWebMedia();
        m.setTitle("标题"); m.setDescription("描述"); m.setWebPageUrl("https://g.example/p"); m.setThumb(bmp());
        return m;
    }

    protected static GShareVendorSDKImageMedia image() { GShareVendorSDKImageMedia m = new GShareVendorSDKImageMedia(); m.setImage(bmp()); return m; }

    protected static GShareVendorSDKMusicMedia music() {
        GShareVendorSDKMusicMedia m = new GShareVendorSDKMusicMedia();
        m.setTitle("歌"); m.setMusicUrl("https://g.example/m.mp3"); m.setThumb(bmp());
        return m;
    }

    protected static GShareVendorSDKVideoMedia video(String url) { GShareVendorSDKVideoMedia m = new GShareVendorSDKVideoMedia(); m.setVideoUrl(url); m.setThumb(bmp()); return m; }

    /** System media of the given kind (image, video, music) with one file path. */
    protected static GShareBaseMedia sys(String kind, String path) {
        // Any kind other than "image" or "video" gives music media.
        if (kind.equals("image")) { GShareSystemPrimalImageMedia m = new GShareSystemPrimalImageMedia(); m.addMediaPath(path); return m; }
        if (kind.equals("video")) { GShareSystemPrimalVideoMedia m = new GShareSystemPrimalVideoMedia(); m.addMediaPath(path); return m; }
        GShareSystemPrimalMusicMedia m = new GShareSystemPrimalMusicMedia(); m.addMediaPath(path); return m;
    }

    /**
     * The idle lets posted listener calls and dialogs happen before the caller asserts.
     */
    protected void vendor(GSharePlatformType t, GShareBaseMedia m) { share.doShareWithVendorSDK(act, t, m, rec); idle(); }

    protected void system(GSharePlatformType t, GShareBaseMedia m) { share.doShareWithSystemPrimal(act, t, m, rec); idle(); }
}
