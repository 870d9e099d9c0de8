/*
 * Defines the binder callback that carries results back to a client. notifyResult passes an
 * optional GameCenterAddedBannerInfo, an optional GameCenterUpdatePosterInfo and an int status.
 * CallbackResultProxy marshals a call into a parcel and sends it over the remote binder. On the
 * receiving side, Stub.onTransact reads the same layout and calls the local notifyResult.
 * asInterface chooses between the two, so callers use one interface whether the callback is local
 * or remote.
 */
package com.xiaomi.mibox.gamecenter.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAppUpdateServiceCallbackResult extends IInterface {
    
    abstract class Stub extends Binder implements IAppUpdateServiceCallbackResult{

        public Stub(){
            // Registers the descriptor, so asInterface on this same binder finds the local object
            // instead of building a proxy.
            attachInterface(this, "com.xiaomi.mibox.gamecenter.service.IAppUpdateServiceCallbackResult");
        }
        
        /**
         * A local binder returns itself and skips parcelling. Any other binder is wrapped in
         * CallbackResultProxy.
         */
        public static IAppUpdateServiceCallbackResult asInterface(android.os.IBinder obj){
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.xiaomi.mibox.gamecenter.service.IAppUpdateServiceCallbackResult");
            if (((iin != null) && (iin instanceof IAppUpdateServiceCallbackResult))) {
                return ((IAppUpdateServiceCallbackResult)iin);
            }
            return new CallbackResultProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.xiaomi.mibox.gamecenter.service.IAppUpdateServiceCallbackResult");
                    return true;
                }
                case TRANSACTION_notifyResult: {
                    data.enforceInterface("com.xiaomi.mibox.gamecenter.service.IAppUpdateServiceCallbackResult");
                    GameCenterAddedBannerInfo bannerInfo;
                    // Each optional argument is preceded by an int flag: nonzero means the
                    // object's fields follow, and zero means null. This matches the proxy's 1 and
                    // 0 writes. Example: notifyResult(null, posters, 3) writes 0, then 1, then the
                    // poster fields, then 3. The reader sees 0 and leaves the banner null, sees 1
                    // and reads the posters, then reads status 3.
                    if ((0 != data.readInt())) {
                        bannerInfo = GameCenterAddedBannerInfo.CREATOR.createFromParcel(data);
                    }else {
                        bannerInfo = null;
                    }
                    GameCenterUpdatePosterInfo posterInfo;
                    if ((0 != data.readInt())) {
                        posterInfo = GameCenterUpdatePosterInfo.CREATOR.createFromParcel(data);
                    }else {
                        posterInfo = null;
                    }
                    // Read last, after both optional objects, so this position depends on their
                    // length. The order here and in the proxy must match.
                    int status = data.readInt();
                    this.notifyResult(bannerInfo, posterInfo, status);
                    // Marks success, so the proxy's readException call returns normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class CallbackResultProxy implements IAppUpdateServiceCallbackResult{
            private IBinder remote;
            
            CallbackResultProxy(IBinder obj) {
                remote = obj;
            }
            
            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notifyResult(GameCenterAddedBannerInfo bannerInfo, GameCenterUpdatePosterInfo posterInfo, int status) throws RemoteException {
                // Both parcels come from the pool and are returned in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mibox.gamecenter.service.IAppUpdateServiceCallbackResult");
                    if ((bannerInfo != null)) {
                        data.writeInt(1);
                        // Flags of 0 are passed because the object is written inline, not as a
                        // return value.
                        bannerInfo.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    if ((posterInfo != null)) {
                        data.writeInt(1);
                        posterInfo.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    data.writeInt(status);
                    // Flags 0 make this a synchronous call: the thread blocks until the remote
                    // onTransact returns.
                    remote.transact(Stub.TRANSACTION_notifyResult, data, reply, 0);
                    // Rethrows an exception that the remote side wrote. Otherwise it consumes the
                    // no-exception marker.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
    
    public void notifyResult(GameCenterAddedBannerInfo bannerInfo, GameCenterUpdatePosterInfo posterInfo, int status) throws RemoteException;

    /**
     * Same numeric value as TRANSACTION_registerCallback. The two do not clash because each
     * interface is served by its own binder object.
     */
    static final int TRANSACTION_notifyResult = (IBinder.FIRST_CALL_TRANSACTION + 0);
}
