/*
 * Checks, under Robolectric, how f_2.b's a(IBinder) turns a binder into an f_2. A foreign binder
 * gets an object whose a() sends transaction 1 and reads the reply string. The stub's own binder
 * comes back as that same object. A binder whose transaction throws makes a() give null.
 */
package com.xiaomi.onetrack.util.oaid.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class f_2Test {
    private static final String DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService";

    /** Answers transaction 1 as the remote device id service does. */
    private static class RemoteService extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 1) {
                // Any other code answers false, which Binder treats as an unknown transaction, so
                // the proxy is also tested for using code 1.
                return false;
            }
            // enforceInterface throws unless DESCRIPTOR was written as the interface token first,
            // so the check on "device-id-42" also proves that the proxy writes that token.
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString("device-id-42");
            return true;
        }
    }

    private static class LocalService extends f_2.b {
        @Override
        public String a() {
            return "local";
        }

        @Override
        public IBinder asBinder() {
            // Returning this makes the object its own binder, so the test can check that a(local)
            // gives it back rather than building a proxy.
            return this;
        }
    }

    @Test
    public void remoteBinderGoesThroughTheProxyAndLocalOneIsReturned() {
        LocalService local = new LocalService();

        f_2 remote = local.a(new RemoteService());
        assertEquals("device-id-42", remote.a());

        assertSame(local, local.a(local));

        // a failed call gives null and recycles each parcel once
        assertNull(local.a(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                throw new IllegalStateException("service died");
            }
        }).a());
        assertTrue(ShadowLog.getLogsForTag("Parcel").isEmpty());
    }
}
