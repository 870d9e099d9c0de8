/*
 * Defines the callback a game center service uses to send a method name, an argument string and an
 * optional Bundle back to its client. Proxy is the sending side and Stub the receiving side, and
 * asInterface picks between the local object and a Proxy. Proxy writes the token, the two strings
 * and a null-flagged Bundle in the same order Stub's onTransact reads them, so the two must change
 * together.
 */
package com.xiaomi.gamecenter.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceCallback extends IInterface {

    public void onCallback(String methodName, String arg,
                           Bundle extra) throws RemoteException;

    abstract class Stub extends Binder implements IServiceCallback {
        private static final String DESCRIPTOR = "com.xiaomi.gamecenter.sdk.IServiceCallback";

        /**
         * The only transaction code. Proxy sends it, and onTransact dispatches it to onCallback.
         */
        static final int TRANSACTION_onCallback = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder belongs to this process and carries this
         * descriptor, it returns the object itself; otherwise it returns a fresh Proxy on each
         * call.
         */
        public static IServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IServiceCallback) {
                return (IServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    String methodName = data.readString();
                    String arg = data.readString();
                    Bundle extra = null;
                    // A 0 flag means the sender passed a null Bundle; otherwise the Bundle's
                    // contents follow.
                    if (0 != data.readInt()) {
                        extra = Bundle.CREATOR.createFromParcel(data);
                    }
                    onCallback(methodName, arg, extra);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IServiceCallback {

            /**
             * The remote binder that every call is sent through. asBinder returns it, so proxies
             * can be compared by the binder behind them.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onCallback(String methodName, String arg, Bundle extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(methodName);
                    data.writeString(arg);
                    // The int flag mirrors the receiving side: 1 followed by the Bundle, or 0
                    // alone for null.
                    if (null != extra) {
                        data.writeInt(1);
                        extra.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags of 0 make a blocking call that waits for the reply, and readException
                    // rethrows any exception the receiver reported.
                    mRemote.transact(TRANSACTION_onCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled in the finally block, so they return to the pool
                    // even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }
}
