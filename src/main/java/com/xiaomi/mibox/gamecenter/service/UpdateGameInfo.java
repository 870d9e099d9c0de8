/*
 * Names one game by display name and package name for transfer inside BannerInfo. writeToParcel
 * and readFromParcel handle the two strings in the same order, and toString joins them on one
 * line.
 */
package com.xiaomi.mibox.gamecenter.service;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateGameInfo implements Parcelable {

    private String displayName;
    private String packageName;

    public UpdateGameInfo(String displayName, String packageName) {
        this.displayName = displayName;
        this.packageName = packageName;
    }

    public static final Parcelable.Creator<UpdateGameInfo> CREATOR = new Parcelable.Creator<UpdateGameInfo>() {

        @Override
        public UpdateGameInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        private UpdateGameInfo readFromParcel(Parcel source) {
            // Both fields are strings, so reading them in a different order from writeToParcel
            // would still succeed but swap the names.
            String displayName = source.readString();
            String packageName = source.readString();
            return new UpdateGameInfo(displayName, packageName);
        }

        @Override
        public UpdateGameInfo[] newArray(int size) {
            return new UpdateGameInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        // Example: display name "Go" and package "pkg.go" give "DisplayName:Go
        // PackageName:pkg.go".
        out.append("DisplayName:" + displayName);
        out.append(" PackageName:" + packageName);
        return out.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and readString carry null through as null, so either name may be absent
        // after transfer.
        dest.writeString(displayName);
        dest.writeString(packageName);
    }
}
