package com.velrizo.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** Records a GHome answer (which must come on the UI thread); shared test helpers. */
public class AnswerProbe implements IGHomeApi.Callback {
    public Integer code;
    public String message;
    public Map<String, String> params;

    @Override
    public void callback(int code, String message, Map<String, String> params) {
        assertEquals(Looper.getMainLooper(), Looper.myLooper());
        this.code = code;
        this.message = message;
        this.params = params;
    }

    /** Waits for the answer and checks its code and message. */
    public AnswerProbe expect(int code, String message) {
        idleUntil(() -> this.code != null);
        assertEquals(code + " " + message, this.code + " " + this.message);
        return this;
    }

    /** Idles the main looper until cond holds (5 s at most). */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    public static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }
}
