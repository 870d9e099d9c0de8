package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Game center message answer (see IGameCenterSDK.getMessage/queryMessage). No field of it is read
 * or written on this side of the contract.
 */
public class MiMessageResponse implements Parcelable {

    public static final Creator<MiMessageResponse> CREATOR = new Creator<MiMessageResponse>() {
        @Override
        public MiMessageResponse createFromParcel(Parcel source) {
            return new MiMessageResponse();
        }

        @Override
        public MiMessageResponse[] newArray(int size) {
            return new MiMessageResponse[size];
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
