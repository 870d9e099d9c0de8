/*
 * Holds the app description taken by checkApp and launchApp. It is parceled like MiAppEntry, with
 * enums and booleans as strings and the account as a nested Parcelable, but it has fewer fields in
 * a different order, so the two layouts are not interchangeable.
 */
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

public class MiAppInfo implements Parcelable {

    private String packageName;
    private MiAccountInfo accountInfo;
    private String notifyUrl;
    private int appId = 0;
    private int sessionTimeout;
    private String appVersion = "XXX";
    private ThemeType theme = ThemeType.custom;
    private ServerEnv serverEnv = ServerEnv.ONLINE;
    private boolean debugMode = false;
    /**
     * The default here is horizontal, while MiAppEntry defaults to vertical.
     */
    private Orientation orientation = Orientation.horizontal;
    private boolean fullscreen = false;
    private ServerMode serverMode = ServerMode.online;

    public MiAppInfo() {
        // Parses to 24000. For example, a freshly built instance written and read back keeps appId
        // 0, sessionTimeout 24000 and the defaults above, with a null package name, account and
        // notify URL.
        sessionTimeout = Integer.parseInt("24000");
    }

    public static final Creator<MiAppInfo> CREATOR = new Creator<MiAppInfo>() {
        @Override
        public MiAppInfo createFromParcel(Parcel source) {
            MiAppInfo appInfo = new MiAppInfo();

            // The order is appId, package name, server mode, version, orientation, fullscreen,
            // theme, account, session timeout, notify URL, environment, debug flag; writeToParcel
            // must keep it.
            appInfo.appId = source.readInt();
            appInfo.packageName = source.readString();
            appInfo.serverMode = ServerMode.valueOf(source.readString());
            appInfo.appVersion = source.readString();
            appInfo.orientation = Orientation.valueOf(source.readString());
            appInfo.fullscreen = Boolean.parseBoolean(source.readString());
            appInfo.theme = ThemeType.valueOf(source.readString());
            // Resolves the nested account's class name with MiAccountInfo's loader; a null account
            // reads back as null.
            appInfo.accountInfo = source.readParcelable(MiAccountInfo.class.getClassLoader());
            appInfo.sessionTimeout = source.readInt();
            appInfo.notifyUrl = source.readString();
            appInfo.serverEnv = ServerEnv.valueOf(source.readString());
            // Gives false for any string other than "true", ignoring case.
            appInfo.debugMode = Boolean.valueOf(source.readString());

            return appInfo;
        }

        @Override
        public MiAppInfo[] newArray(int size) {
            return new MiAppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appId);
        dest.writeString(packageName);
        dest.writeString(serverMode.toString());
        dest.writeString(appVersion);
        dest.writeString(orientation.toString());
        dest.writeString(Boolean.toString(fullscreen));
        dest.writeString(theme.toString());
        dest.writeParcelable(accountInfo, 0);
        dest.writeInt(sessionTimeout);
        dest.writeString(notifyUrl);
        dest.writeString(serverEnv.toString());
        dest.writeString(Boolean.toString(debugMode));
    }

}
