package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Purchase with in-game currency that is not written off (see IGameCenterSDK.buyOffline). No field
 * of it is read or written on this side of the contract.
 */
public class MiBuyInfoOffline implements Parcelable {

    public static final Creator<MiBuyInfoOffline> CREATOR = new Creator<MiBuyInfoOffline>() {
        @Override
        public MiBuyInfoOffline createFromParcel(Parcel source) {
            return new MiBuyInfoOffline();
        }

        @Override
        public MiBuyInfoOffline[] newArray(int size) {
            return new MiBuyInfoOffline[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
