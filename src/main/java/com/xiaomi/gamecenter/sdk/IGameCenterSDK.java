/*
 * Defines the Binder contract between a game and a game center service. It covers callback
 * registration, login and logout, account info, messages, remote views, app checks and launch, and
 * four kinds of purchase, and most calls carry an entry string. The nested Stub is the receiving
 * side: Binder hands each incoming transaction to onTransact, which checks the interface token,
 * reads the arguments in the order the caller wrote them, calls the matching abstract method a
 * subclass implements, and writes the result into the reply. Each Parcelable argument or result
 * travels behind an int flag, where 0 means null and any other value means the object's fields
 * follow. Stub does not implement asBinder, so a concrete subclass must.
 */
package com.xiaomi.gamecenter.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.xiaomi.gamecenter.sdk.entry.CardBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.LoginResult;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;
import com.xiaomi.gamecenter.sdk.entry.MiMessageResponse;

/**
 * Interface for SDK intercommunicate with MiGameCenter.
 */
public interface IGameCenterSDK extends IInterface {

    /**
     * 注册异步回调
     *
     * @param callback callback IServiceCallback instance
     * @throws android.os.RemoteException
     */
    void registerCallback(IServiceCallback callback, String entry) throws RemoteException;

    /**
     * 反注册异步回调
     *
     * @param callback callback IServiceCallback instance
     * @throws android.os.RemoteException
     */
    void unregisterCallback(IServiceCallback callback, String entry) throws RemoteException;

    /**
     * login in
     *
     * @throws android.os.RemoteException
     */
    LoginResult login(String entry) throws RemoteException;

    /**
     * 登出
     * @throws RemoteException
     */
    void logout(String entry) throws RemoteException;

    /**
     * 获取帐号详细信息
     */
    MiAccountInfo getAccountInfo(String entry) throws RemoteException;

    /**
     * Get game center remoteviews
     *
     * @throws android.os.RemoteException
     */
    public RemoteViews getRemoteViews(String entry) throws RemoteException;

    /**
     * Get game center message
     *
     * @throws android.os.RemoteException
     */
    public MiMessageResponse getMessage() throws RemoteException;

    /**
     * Query game center message
     *
     * @throws android.os.RemoteException
     */
    public MiMessageResponse queryMessage(String entry) throws RemoteException;

    /**
     * 检查应用信息与当前Service投注的应用是否相同
     * @throws RemoteException
     */
    boolean checkApp(MiAppInfo miAppInfo, String entry) throws RemoteException;

    /**
     * 拉起应用
     * @throws RemoteException
     */
    void launchApp(MiAppInfo miAppInfo, String entry) throws RemoteException;

    /**
     * 购买
     *
     * @param miBuyInfo miBuyInfo instance
     * @throws android.os.RemoteException
     */
    int buy(MiBuyInfo miBuyInfo, String entry) throws RemoteException;

    /**
     * 游戏内银子(可销账)
     *
     * @param miBuyInfoOnline miBuyInfo instance
     * @param extra           extra param
     */
    int buyOnline(MiBuyInfoOnline miBuyInfoOnline, String entry, Bundle extra) throws RemoteException;

    /**
     * 游戏内银子(不销账)
     *
     * @param miBuyInfoOffline miBuyInfo instance
     * @param extra            extra param
     */
    int buyOffline(MiBuyInfoOffline miBuyInfoOffline, String entry, Bundle extra) throws RemoteException;

    /**
     * 通过移动卡充值
     *
     * @param cardBuyInfo CardBuyInfo instance
     * @param extra       extra param
     */
    int payCard(CardBuyInfo cardBuyInfo, String entry, Bundle extra) throws RemoteException;

    /**
     * Local implementation for {@link IGameCenterSDK}
     */
    abstract class Stub extends Binder implements IGameCenterSDK {
        /**
         * Interface token for this contract. Every transaction case rejects a caller whose token
         * differs, and the interface query returns it, so the sending side must use exactly the
         * same string.
         */
        private static final String DESCRIPTOR = "com.xiaomi.gamecenter.sdk.IGameCenterSDK";

        /**
         * The transaction codes are the wire contract and do not follow the order in which the
         * methods are declared, so a caller sending 12 reaches buy and one sending 1 reaches
         * checkApp. Changing any number breaks callers built against the old value.
         */
        static final int TRANSACTION_checkApp = 1;
        static final int TRANSACTION_login = 2;
        static final int TRANSACTION_logout = 3;
        static final int TRANSACTION_buyOffline = 4;
        static final int TRANSACTION_buyOnline = 5;
        static final int TRANSACTION_payCard = 6;
        static final int TRANSACTION_getAccountInfo = 7;
        static final int TRANSACTION_registerCallback = 8;
        static final int TRANSACTION_unregisterCallback = 9;
        static final int TRANSACTION_launchApp = 10;
        static final int TRANSACTION_getRemoteViews = 11;
        static final int TRANSACTION_buy = 12;
        static final int TRANSACTION_getMessage = 13;
        static final int TRANSACTION_queryMessage = 14;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in the same
            // process return it directly, so local callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                  int flags) throws RemoteException {
            // Each case must read values in exactly the order and types the caller wrote them,
            // because a Parcel is read sequentially. Reading one value too many or too few shifts
            // every later value. Handled codes return true.
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    // This case answers the query for the descriptor itself, so no token is
                    // checked before replying.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_checkApp: {
                    // enforceInterface consumes the token the caller wrote first and throws
                    // SecurityException on a mismatch, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    MiAppInfo miAppInfo = null;
                    // A 0 flag means the caller passed null, so no fields follow and miAppInfo
                    // stays null. The flag must be read before entry because entry follows the
                    // object in the stream.
                    if (0 != data.readInt()) {
                        miAppInfo = MiAppInfo.CREATOR.createFromParcel(data);
                    }
                    String entry = data.readString();
                    boolean res = checkApp(miAppInfo, entry);
                    // The no-exception header goes before the result, so the caller's
                    // readException finds it first and then reads the value.
                    reply.writeNoException();
                    // The boolean travels as an int: 1 for true and 0 for false.
                    reply.writeInt(res ? 1 : 0);
                    return true;
                }

                case TRANSACTION_login: {
                    data.enforceInterface(DESCRIPTOR);
                    String entry = data.readString();
                    LoginResult res = login(entry);
                    reply.writeNoException();
                    // A non-null result is sent as 1 followed by its fields, and a null one as the
                    // single int 0, mirroring the argument flag. The return-value flag tells the
                    // object it is being written as a result.
                    if (null != res) {
                        reply.writeInt(1);
                        res.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_buy: {
                    data.enforceInterface(DESCRIPTOR);
                    MiBuyInfo miBuyInfo = null;
                    if (0 != data.readInt()) {
                        miBuyInfo = MiBuyInfo.CREATOR.createFromParcel(data);
                    }
                    String entry = data.readString();
                    int res = buy(miBuyInfo, entry);
                    reply.writeNoException();
                    // The int from buy is passed back unchanged; its meaning is set by the
                    // implementation.
                    reply.writeInt(res);
                    return true;
                }

                case TRANSACTION_payCard: {
                    data.enforceInterface(DESCRIPTOR);
                    CardBuyInfo cardBuyInfo = null;
                    if (0 != data.readInt()) {
                        cardBuyInfo = CardBuyInfo.CREATOR.createFromParcel(data);
                    }
                    String entry = data.readString();
                    // The layout is flag, card fields, entry, flag, bundle fields. For example, a
                    // caller passing a null card and a non-null bundle writes 0, the entry, 1 and
                    // then the bundle.
                    Bundle extra = null;
                    if (0 != data.readInt()) {
                        extra = Bundle.CREATOR.createFromParcel(data);
                    }
                    int res = payCard(cardBuyInfo, entry, extra);
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                }

                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder yields a null callback. A binder owned by this process yields
                    // the local object, and one from another process is wrapped in a new Proxy.
                    IServiceCallback callback = IServiceCallback.Stub.asInterface(data.readStrongBinder());
                    String entry = data.readString();
                    registerCallback(callback, entry);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // A remote binder is wrapped in a new Proxy on every call, so the callback
                    // received here is a different object from the one given to registerCallback.
                    // Only their asBinder values can refer to the same binder.
                    IServiceCallback callback = IServiceCallback.Stub.asInterface(data.readStrongBinder());
                    String entry = data.readString();
                    unregisterCallback(callback, entry);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_launchApp: {
                    data.enforceInterface(DESCRIPTOR);
                    MiAppInfo miAppInfo = null;
                    if (0 != data.readInt()) {
                        miAppInfo = MiAppInfo.CREATOR.createFromParcel(data);
                    }
                    String entry = data.readString();
                    // A void call replies with only the no-exception header.
                    launchApp(miAppInfo, entry);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_logout: {
                    data.enforceInterface(DESCRIPTOR);
                    String entry = data.readString();
                    // Logout takes only the entry string and returns nothing.
                    logout(entry);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getAccountInfo:  {
                    data.enforceInterface(DESCRIPTOR);
                    String entry = data.readString();
                    // Account info uses the same 1-or-0 null flag as the login result.
                    MiAccountInfo result = getAccountInfo(entry);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_getMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    // getMessage takes no arguments, so only the token is read.
                    MiMessageResponse miMessageResponse = getMessage();
                    reply.writeNoException();
                    if (miMessageResponse != null) {
                        reply.writeInt(1);
                        miMessageResponse.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_queryMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String entry = data.readString();
                    // Same reply layout as getMessage, except the entry string is read first.
                    MiMessageResponse miMessageResponse = queryMessage(entry);
                    reply.writeNoException();
                    if (miMessageResponse != null) {
                        reply.writeInt(1);
                        miMessageResponse.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_getRemoteViews: {
                    data.enforceInterface(DESCRIPTOR);
                    String entry = data.readString();
                    // RemoteViews is itself Parcelable, so it is sent with the same flag scheme.
                    RemoteViews res = getRemoteViews(entry);
                    reply.writeNoException();
                    if (res != null) {
                        reply.writeInt(1);
                        res.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                // Same layout as payCard: flag and purchase fields, entry, then flag and bundle.
                case TRANSACTION_buyOnline: {
                    data.enforceInterface(DESCRIPTOR);
                    MiBuyInfoOnline miBuyInfoOnline = null;
                    if (0 != data.readInt()) {
                        miBuyInfoOnline = MiBuyInfoOnline.CREATOR.createFromParcel(data);
                    }
                    String entry = data.readString();
                    Bundle extra = null;
                    if (0 != data.readInt()) {
                        extra = Bundle.CREATOR.createFromParcel(data);
                    }
                    int res = buyOnline(miBuyInfoOnline, entry, extra);
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                }

                case TRANSACTION_buyOffline: {
                    data.enforceInterface(DESCRIPTOR);
                    MiBuyInfoOffline miBuyInfoOffline = null;
                    if (0 != data.readInt()) {
                        miBuyInfoOffline = MiBuyInfoOffline.CREATOR.createFromParcel(data);
                    }
                    String entry = data.readString();
                    Bundle extra = null;
                    if (0 != data.readInt()) {
                        extra = Bundle.CREATOR.createFromParcel(data);
                    }
                    // The offline purchase mirrors buyOnline; only the type decoded for the first
                    // argument differs.
                    int res = buyOffline(miBuyInfoOffline, entry, extra);
                    reply.writeNoException();
                    reply.writeInt(res);
                    return true;
                }

            }

            // Codes not listed here, such as Binder's own system codes, go to Binder's default
            // handling, which returns false for a code it does not know.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
