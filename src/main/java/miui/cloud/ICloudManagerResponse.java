/*
 * Defines a Binder callback through which a cloud manager reports the outcome of a call, either as
 * a Bundle result or as an error code and message. Stub is the receiving side: it registers itself
 * under the interface descriptor, and onTransact unpacks each incoming parcel and dispatches it to
 * onResult or onError. asInterface gives callers either the local object or a Proxy that writes
 * the same parcel layout. The transaction codes and field order in Proxy and onTransact must
 * therefore match exactly.
 */
package miui.cloud;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICloudManagerResponse extends IInterface {
    void onError(int errorCode, String errorMessage) throws RemoteException;
    void onResult(Bundle result) throws RemoteException;

    public abstract class Stub extends Binder implements ICloudManagerResponse {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // when the caller is in the same process.
            attachInterface(this, "miui.cloud.ICloudManagerResponse");
        }

        public static ICloudManagerResponse asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local match is returned directly and skips parceling; any other binder is wrapped
            // in a Proxy.
            IInterface iin = obj.queryLocalInterface("miui.cloud.ICloudManagerResponse");
            if (iin == null || !(iin instanceof ICloudManagerResponse)) {
                return new Proxy(obj);
            }
            return (ICloudManagerResponse) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ICloudManagerResponse {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("miui.cloud.ICloudManagerResponse");
                    // A leading int marks presence: 1 followed by the Bundle, or 0 alone for null.
                    // onTransact reads this flag before it decides whether to build a Bundle.
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With FLAG_ONEWAY, transact does not wait for the callee, so no reply parcel
                    // is passed and nothing is read back.
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
            @Override
            public void onError(int errorCode, String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("miui.cloud.ICloudManagerResponse");
                    // The code and message are written in this order and read back in the same
                    // order in onTransact.
                    _data.writeInt(errorCode);
                    _data.writeString(errorMessage);
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            Bundle _arg0 = null;
            switch (code) {
                // Answers a descriptor query with the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString("miui.cloud.ICloudManagerResponse");
                    _result = true;
                    break;
                case FIRST_CALL_TRANSACTION:
                    // enforceInterface checks the token written by writeInterfaceToken before any
                    // argument is read.
                    data.enforceInterface("miui.cloud.ICloudManagerResponse");
                    if (data.readInt() != 0) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }
                    onResult(_arg0);
                    _result = true;
                    break;
                // This code matches Proxy.onError; onResult uses the base code.
                case FIRST_CALL_TRANSACTION+1:
                    data.enforceInterface("miui.cloud.ICloudManagerResponse");
                    onError(data.readInt(), data.readString());
                    _result = true;
                    break;
                default:
                    // Codes not handled here fall through to Binder's default handling.
                    _result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return _result;
        }
    }
}
