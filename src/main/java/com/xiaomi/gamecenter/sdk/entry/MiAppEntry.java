/*
 * Describes a game app to the game center: package, mode, version, orientation, theme, account,
 * notify URL, ids, a client callback, session timeout, sign, environment and debug flag.
 * createFromParcel overwrites every field in the order writeToParcel writes them. Enums travel as
 * strings rebuilt with valueOf, booleans as "true" or "false" strings, the account as a nested
 * Parcelable and the callback as a binder.
 */
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.gamecenter.sdk.IServiceCallback;

public class MiAppEntry implements Parcelable {

    private int gameType;
    private String packageName;
    private ServerMode serverMode;
    private String appVersion;
    private Orientation orientation;
    private boolean fullscreen;
    private ThemeType theme;
    private MiAccountInfo accountInfo;
    private String notifyUrl;
    private String extraData;
    private int appId;
    private int versionCode;
    private IServiceCallback callback;
    private int sessionTimeout;
    private String sign;
    private ServerEnv serverEnv;
    private boolean debugMode;

    private MiAppEntry() {
        // These defaults are all replaced when an entry is read from a parcel, which is the only
        // way the shown code builds one. serverMode gets no default here and is always set from
        // the parcel.
        appVersion = "XXX";
        theme = ThemeType.custom;
        // Parses to the int 24000.
        sessionTimeout = Integer.parseInt("24000");
        serverEnv = ServerEnv.ONLINE;
        debugMode = false;
        orientation = Orientation.vertical;
        fullscreen = false;
    }

    public static final Creator<MiAppEntry> CREATOR = new Creator<MiAppEntry>() {
        @Override
        public MiAppEntry createFromParcel(Parcel source) {
            MiAppEntry appEntry = new MiAppEntry();

            appEntry.gameType = source.readInt();
            appEntry.packageName = source.readString();
            appEntry.serverMode = ServerMode.valueOf(source.readString());
            appEntry.appVersion = source.readString();
            appEntry.orientation = Orientation.valueOf(source.readString());
            // parseBoolean returns true only for "true" in any letter case; any other string, or
            // null, gives false.
            appEntry.fullscreen = Boolean.parseBoolean(source.readString());
            appEntry.theme = ThemeType.valueOf(source.readString());
            appEntry.accountInfo = source.readParcelable(MiAppEntry.class.getClassLoader());
            appEntry.notifyUrl = source.readString();
            appEntry.extraData = source.readString();
            appEntry.appId = source.readInt();
            appEntry.versionCode = source.readInt();
            // a callback of this process is used as is; one of another process gets a proxy
            appEntry.callback = IServiceCallback.Stub.asInterface(source.readStrongBinder());
            appEntry.sessionTimeout = source.readInt();
            appEntry.sign = source.readString();
            appEntry.serverEnv = ServerEnv.valueOf(source.readString());
            // Boolean.valueOf follows the same rule as parseBoolean, and the result is unboxed
            // into the field.
            appEntry.debugMode = Boolean.valueOf(source.readString());

            return appEntry;
        }

        @Override
        public MiAppEntry[] newArray(int size) {
            return new MiAppEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(gameType);
        dest.writeString(packageName);
        // If any enum field is null, its toString call throws NullPointerException during writing.
        dest.writeString(serverMode.toString());
        dest.writeString(appVersion);
        dest.writeString(orientation.toString());
        dest.writeString(Boolean.toString(fullscreen));
        dest.writeString(theme.toString());
        dest.writeParcelable(accountInfo, 0);
        dest.writeString(notifyUrl);
        dest.writeString(extraData);
        dest.writeInt(appId);
        dest.writeInt(versionCode);
        // A null callback is written as a null binder, which the reading side turns back into a
        // null callback.
        dest.writeStrongInterface(callback);
        dest.writeInt(sessionTimeout);
        dest.writeString(sign);
        dest.writeString(serverEnv.toString());
        dest.writeString(Boolean.toString(debugMode));
    }

}
