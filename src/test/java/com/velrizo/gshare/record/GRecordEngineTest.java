/*
 * Drives screen recording end to end on the game's AppActivity under Robolectric: startRecord asks
 * for audio permission and screen-capture consent, the consent's answer makes the engine start and
 * bind RecordService, and the test then calls the service's onStartCommand itself with the intent
 * the engine sent. The engine keeps its state in static fields, so setUp clears them and
 * GShareInterface's statics by reflection before each test. A fixed screen size set through the
 * qualifiers lets the size extras and the recorder's settings be checked as exact numbers.
 * Listener callbacks are collected as strings, and stops of the fake projection are counted.
 */
package com.velrizo.gshare.record;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrizo.gshare.GShareInterface;
import com.velrizo.gshare.R;
import com.velrizo.gshare.listener.GShareRecordListener;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.MyShareListener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen recording through GShareInterface on AppActivity. The consent's answer carries the device's
 * projection token (EXTRA_MEDIA_PROJECTION), here a small IMediaProjection that counts its stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1081dp-h2341dp-mdpi")
public class GRecordEngineTest {
    private Application app;
    private AppActivity act;
    private final List<String> ev = new ArrayList<>();
    /**
     * Incremented each time the fake projection's stop is called, so tests can see whether
     * stopping reached the projection.
     */
    private int projectionStops;
    /**
     * The service intent the engine started, captured in startRecording.
     */
    private Intent started;
    /**
     * Turns each callback into a string in ev, so tests compare whole event sequences.
     */
    private final GShareRecordListener rec = new GShareRecordListener() {
        public void onStartRecordSuccess() { ev.add("startSuccess"); }
        public void onStartRecordFailed(String msg) { ev.add("startFailed " + msg); }
        public void onEndRecordSuccess(String path) { ev.add("endSuccess " + path); }
        public void onEndRecordFailed(String msg) { ev.add("endFailed " + msg); }
    };

    /**
     * Writes a field whatever its visibility; the null target means it works only for static
     * fields.
     */
    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object get(Object o, String name) throws Exception {
        // Given a Class, reads a static field of it; given any other object, reads an instance
        // field declared on that object's own class, not on its superclasses.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    @Before
    public void setUp() throws Exception {
        // Engine state lives in static fields, so it is reset before each test to keep the tests
        // independent of one another.
        for (String name : new String[]{"mStatus", "mRecordService", "mListener", "mConnection", "outFilePath"}) {
            set(GRecordEngine.class, name, null);
        }
        set(GShareInterface.class, "sm_shareInterface", null);
        // The share dialog's lists are emptied in place rather than replaced.
        for (String name : new String[]{"m_GShareDialog_Texts", "m_GShareDialog_Imgs", "m_GShareDialog_platformTypes"}) {
            Field f = GShareInterface.class.getDeclaredField(name);
            f.setAccessible(true);
            ((List<?>) f.get(null)).clear();
        }
        app = RuntimeEnvironment.getApplication();
        // Storage is marked mounted because the recording path is expected under the external
        // files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        act = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Starts recording and asserts the consent request; returns it. */
    private ShadowActivity.IntentForResult askConsent() {
        GShareInterface.startRecord(rec);
        ShadowActivity.IntentForResult consent = shadowOf(act).getNextStartedActivityForResult();
        // 165 is the consent screen's request code; the permission request uses 169.
        assertEquals(165, consent.requestCode);
        return consent;
    }

    /** The consent's answer as the system gives it, with a projection token. */
    private Intent consentData() {
        // Builds a projection token: a Binder whose local interface is a dynamic proxy of
        // IMediaProjection.
        final Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        // asBinder returns the token, stop is counted, and
                        // applyVirtualDisplayFlags hands back the flags it was given; every other
                        // method answers true, 0 or null by its return type.
                        case "asBinder": return token;
                        case "stop": projectionStops++; return null;
                        case "applyVirtualDisplayFlags": return args[0];
                        default: return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
                    }
                });
        // attachInterface makes the token's queryLocalInterface return the proxy for
        // IMediaProjection's descriptor, so the framework calls it in process instead of through
        // the binder.
        token.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** Audio granted, consent given: the service the engine started, running with its extras. */
    private RecordService startRecording() {
        // With audio granted, startRecord goes straight to the consent screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        // Binding to RecordService then connects to this instance's binder, so the engine holds
        // the same service object the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), service.onBind(null));
        Intent consent = askConsent().intent;
        // A result for request code 7 must be ignored; the tests expect only startSuccess
        // afterwards.
        shadowOf(act).callOnActivityResult(7, Activity.RESULT_OK, new Intent()); // another screen's answer
        shadowOf(act).receiveResult(consent, Activity.RESULT_OK, consentData());
        // Idling the main looper runs work posted to the main thread, such as the service
        // connection.
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(app).getNextStartedService();
        // Robolectric does not run the started service, so onStartCommand is called here with the
        // captured intent, which begins the recording.
        service.onStartCommand(started, 0, 1);
        return service;
    }

    @Test
    public void startAsksConsentThenStartsAndBindsTheService() throws Exception {
        RecordService service = startRecording();
        assertEquals(Arrays.asList("startSuccess"), ev);
        assertEquals(RecordStatus.RECORDING.ordinal(), GShareInterface.getRecordStatus());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertSame(service, get(GRecordEngine.class, "mRecordService"));
        String path = GShareInterface.getRecordFilePath();
        // The file sits under ScreenRecord in the external files directory and ends in .mp4.
        assertTrue(path, path.startsWith(app.getExternalFilesDir(null) + "/ScreenRecord/") && path.endsWith(".mp4"));
        assertEquals(path, started.getStringExtra("path"));
        // At mdpi the qualifiers give a 1081 by 2341 pixel screen, yet the extras carry 1080 and
        // 2340.
        assertEquals(1080, started.getIntExtra("width", 0));
        assertEquals(2340, started.getIntExtra("height", 0));

        ev.clear();
        // A second start whose consent is cancelled reports startFailed with the no-permission
        // text.
        shadowOf(act).receiveResult(askConsent().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("startFailed " + app.getString(R.string.gl_share_error_no_permission1)), ev);
    }

    @Test
    public void startWithoutAudioPermissionAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        GShareInterface.startRecord(rec);
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        // Audio and notification permissions are requested together under code 169.
        assertEquals(169, request.requestCode);
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(asked, request.requestedPermissions);
        // The permission prompt itself is recorded as an activity started for result with code
        // 169, so this entry is not the consent screen.
        assertEquals(169, shadowOf(act).getNextStartedActivityForResult().requestCode);

        // Only the audio answer decides: audio denied fails the start with no consent asked, while
        // audio granted with notifications denied still leads to the consent screen.
        act.onRequestPermissionsResult(169, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("startFailed 录音权限" + app.getString(R.string.gl_share_error_request_fail)), ev);
        assertNull("no consent asked", shadowOf(act).getNextStartedActivityForResult());
        act.onRequestPermissionsResult(169, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(165, shadowOf(act).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void serviceRecordsTheScreenUntilStopped() throws Exception {
        RecordService service = startRecording();
        // The service runs in the foreground with notification id 117 on a channel named after the
        // package.
        assertEquals(117, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在录制视频......", shadowOf(notification).getContentText());
        assertEquals(app.getPackageName() + "_notiId", notification.getChannelId());

        MediaRecorder recorder = (MediaRecorder) get(service, "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadow.getVideoSource());
        // The recorder takes 720 by 1080 video from a surface with microphone audio at 5 * 1024 *
        // 1024 = 5242880 bits per second, writing to the path the engine reports.
        assertEquals(720, shadow.getVideoWidth());
        assertEquals(1080, shadow.getVideoHeight());
        assertEquals(5 * 1024 * 1024, shadow.getVideoEncodingBitRate());
        assertEquals(GShareInterface.getRecordFilePath(), shadow.getOutputPath());
        assertNotNull(get(service, "virtualDisplay"));

        // Stopping releases the recorder, drops the virtual display, and ends both the foreground
        // state and the service.
        GShareInterface.stopRecord();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertNull(get(service, "virtualDisplay"));
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
        // A second stop returns false and leaves the projection's stop count unchanged.
        int stops = projectionStops;
        assertFalse(service.stopRecord());
        assertEquals(stops, projectionStops);
    }

    @Test
    public void stopAndShareOffersTheVideo() {
        startRecording();
        String path = GShareInterface.getRecordFilePath();
        ev.clear();
        // Stop-and-share reports endSuccess with the recorded path, returns the status to idle and
        // opens the platform picker.
        GShareInterface.stopRecordAndShare(act, new MyShareListener());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("endSuccess " + path), ev);
        assertEquals(RecordStatus.IDLE.ordinal(), GShareInterface.getRecordStatus());
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup entries = picker.findViewById(R.id.gshare_ll_platforms);
        List<String> texts = new ArrayList<>();
        // The picker's entries are read from each row's platform text, in display order; two are
        // expected.
        for (int i = 0; i < entries.getChildCount(); i++) {
            texts.add(((TextView) entries.getChildAt(i).findViewById(R.id.gshare_tv_platform)).getText().toString());
        }
        assertEquals(Arrays.asList("微信好友", "QQ好友"), texts);

        ev.clear();
        picker.dismiss();
        // While consent is still pending, stop-and-share reports endFailed and opens no new
        // dialog, so the latest dialog is still the dismissed picker.
        askConsent(); // a new start whose consent is not answered yet
        GShareInterface.stopRecordAndShare(act, new MyShareListener());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("endFailed 录屏结束失败"), ev);
        assertSame(picker, ShadowDialog.getLatestDialog());
    }

    @Test
    public void freeUnbindsTheService() {
        startRecording();
        // The bound connections are copied before free, which must unbind exactly these.
        List<?> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        GShareInterface.free();
        assertEquals(bound, shadowOf(app).getUnboundServiceConnections());
    }
}
