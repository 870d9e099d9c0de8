/*
 * Declares a Binder service of account, sync and service-toggle operations, each taking an
 * ICloudManagerResponse callback. Every method returns void, so results travel back through that
 * callback and not through the reply parcel. Stub.onTransact maps FIRST_CALL_TRANSACTION through
 * +14 onto the fifteen methods, in an order that differs from the declaration order. For each code
 * it reads the arguments in the order a sender must write them, always with the callback binder
 * last, and then writes a no-exception reply. Stub is abstract and does not define asBinder, so a
 * concrete subclass must supply that along with the fifteen operations.
 */
package miui.cloud;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICloudManagerService extends IInterface {
    void cancelSync(int id, ICloudManagerResponse response) throws RemoteException;
    void changePassword(String oldPassword, String newPassword, ICloudManagerResponse response) throws RemoteException;
    void disableService(int id, ICloudManagerResponse response) throws RemoteException;
    void enableService(int id, ICloudManagerResponse response) throws RemoteException;
    void getAccountInfo(ICloudManagerResponse response) throws RemoteException;
    void getAccountState(int id, ICloudManagerResponse response) throws RemoteException;
    void getDeviceState(int id, ICloudManagerResponse response) throws RemoteException;
    void getStatus(int id, ICloudManagerResponse response) throws RemoteException;
    void getSyncState(int id, ICloudManagerResponse response) throws RemoteException;
    void getUserInfo(String userId, ICloudManagerResponse response) throws RemoteException;
    void loginAccount(String account, String password, ICloudManagerResponse response) throws RemoteException;
    void logout(ICloudManagerResponse response) throws RemoteException;
    void requestSync(int id, ICloudManagerResponse response) throws RemoteException;
    void requestSyncByName(int id, String name, ICloudManagerResponse response) throws RemoteException;
    /**
     * verifyCredentials takes three strings before the callback, more than any other method.
     */
    void verifyCredentials(String account, String password, String extra, ICloudManagerResponse response) throws RemoteException;

    public abstract class Stub extends Binder implements ICloudManagerService {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            attachInterface(this, "miui.cloud.ICloudManagerService");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transaction codes follow this switch, not the declaration order. For example,
            // getAccountInfo is declared fifth but is FIRST_CALL_TRANSACTION+8, and requestSync is
            // the base code.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("miui.cloud.ICloudManagerService");
                    return true;
                case FIRST_CALL_TRANSACTION:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    // readStrongBinder followed by asInterface turns the callback into either a
                    // local object or a Proxy; a null binder yields a null response, which is
                    // passed on unchanged.
                    requestSync(data.readInt(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    // The reply holds only the no-exception marker, written after the method
                    // returns.
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+1:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    cancelSync(data.readInt(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+2:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    getSyncState(data.readInt(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+3:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    // Reads an int, then a string, then the binder; a sender must write them in
                    // exactly that order.
                    requestSyncByName(data.readInt(), data.readString(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+4:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    getAccountState(data.readInt(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+5:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    getDeviceState(data.readInt(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+6:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    enableService(data.readInt(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+7:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    disableService(data.readInt(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+8:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    // getAccountInfo and logout (+14) read only the callback binder.
                    getAccountInfo(ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+9:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    // loginAccount and changePassword (+13) both read two strings and then a
                    // binder. Their parcel layouts are identical, so only the code tells them
                    // apart.
                    loginAccount(data.readString(), data.readString(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+10:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    getStatus(data.readInt(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+11:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    // Reads three strings before the binder, so the sender must write exactly
                    // three strings for the binder read to line up.
                    verifyCredentials(data.readString(), data.readString(), data.readString(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+12:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    getUserInfo(data.readString(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+13:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    changePassword(data.readString(), data.readString(), ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case FIRST_CALL_TRANSACTION+14:
                    data.enforceInterface("miui.cloud.ICloudManagerService");
                    logout(ICloudManagerResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    // Codes outside 0..14 above the base, apart from the interface query, go to
                    // Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

}
