/*
 * Binder interface for handing a result callback to the service. Stub receives incoming
 * transactions, unmarshals the callback binder and dispatches the single registerCallback call.
 */
package com.xiaomi.mibox.gamecenter.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppUpdateService extends IInterface {

    abstract class Stub extends Binder implements IAppUpdateService{
        public Stub(){
            // Stores the descriptor, so queryLocalInterface in the same process returns this
            // object.
            attachInterface(this, "com.xiaomi.mibox.gamecenter.service.IAppUpdateService");
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.xiaomi.mibox.gamecenter.service.IAppUpdateService");
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    // Rejects a parcel whose interface token differs from this descriptor, so the
                    // caller must write the same string first.
                    data.enforceInterface("com.xiaomi.mibox.gamecenter.service.IAppUpdateService");
                    // asInterface returns the local object when the callback lives in this process
                    // and wraps a remote binder in a proxy otherwise. A null binder becomes null.
                    registerCallback(IAppUpdateServiceCallbackResult.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    public void registerCallback(IAppUpdateServiceCallbackResult result) throws RemoteException;

    /**
     * The first user transaction code. The sender must use the same value for this call.
     */
    static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
}
