/*
 * Carries a user id, user name and token across Binder as a long followed by two strings.
 */
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

public class MiAccountInfo implements Parcelable{

    private long userId;
    private String userName;
    private String token;

    public MiAccountInfo() {}

    public static final Creator<MiAccountInfo> CREATOR = new Creator<MiAccountInfo>() {
        @Override
        public MiAccountInfo createFromParcel(Parcel source) {
            MiAccountInfo info = new MiAccountInfo();
            // The read order of long, string, string must match writeToParcel exactly. A null name
            // or token is written and read back as null.
            info.userId = source.readLong();
            info.userName = source.readString();
            info.token = source.readString();
            return info;
        }

        @Override
        public MiAccountInfo[] newArray(int size) {
            return new MiAccountInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(userId);
        dest.writeString(userName);
        dest.writeString(token);
    }

}
