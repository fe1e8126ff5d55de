/*
 * Declares a one-call Binder interface that fetches a string from a remote service, along with two
 * helper classes. The abstract stub b attaches the interface descriptor and turns an IBinder into
 * an f_2. The proxy a_2 sends the call over a binder transaction and reads back one string.
 */
package com.xiaomi.onetrack.util.oaid.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/**
 * Binder interface of the Samsung device id service.
 */
public interface f_2 extends IInterface {
    /**
     * Returns the id reported by the remote service.
     */
    String a();

    abstract class b extends Binder implements f_2 {
        public b() {
            this.attachInterface(this, "com.samsung.android.deviceidservice.IDeviceIdService");
        }

        /**
         * A null binder gives null. If the binder lives in this process, queryLocalInterface
         * returns the object itself, so only cross-process binders get wrapped in an a_2 proxy.
         */
        public f_2 a(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            if (iInterface instanceof f_2) {
                return (f_2) iInterface;
            }
            return new f_2.a_2(iBinder);
        }

    }

    /**
     * Client-side proxy that forwards calls to the remote binder.
     */
    class a_2 implements f_2 {
        private IBinder a;

        public a_2(IBinder remote) {
            this.a = remote;
        }

        @Override
        public IBinder asBinder() {
            return a;
        }

        @Override
        public String a() {
            String _result = null;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                // Code 1 must match the code the service dispatches for this call. The token
                // written above lets the receiver check which interface the caller targets.
                a.transact(1, data, reply, 0);
                // readException rethrows an error sent back by the service. It is caught below
                // like any other failure, so the caller gets null rather than an exception.
                reply.readException();
                _result = reply.readString();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            reply.recycle();
            data.recycle();
            return _result;
        }
    }

}
