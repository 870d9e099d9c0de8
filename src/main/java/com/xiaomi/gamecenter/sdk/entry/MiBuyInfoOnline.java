package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Purchase with in-game currency that is written off (see IGameCenterSDK.buyOnline). No field of
 * it is read or written on this side of the contract.
 */
public class MiBuyInfoOnline implements Parcelable {

    public static final Creator<MiBuyInfoOnline> CREATOR = new Creator<MiBuyInfoOnline>() {
        @Override
        public MiBuyInfoOnline createFromParcel(Parcel source) {
            return new MiBuyInfoOnline();
        }

        @Override
        public MiBuyInfoOnline[] newArray(int size) {
            return new MiBuyInfoOnline[size];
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
