/*
 * Holds a login result code and the account info returned by the service's login call. They are
 * parceled as an int followed by a nullable nested MiAccountInfo written with its class name.
 */
package com.xiaomi.gamecenter.sdk.entry;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginResult implements Parcelable{

    private int resultCode;
    private MiAccountInfo accountInfo;

    public static final Creator<LoginResult> CREATOR = new Creator<LoginResult>() {
        @Override
        public LoginResult createFromParcel(Parcel source) {
            LoginResult res = new LoginResult();
            res.resultCode = source.readInt();
            res.accountInfo = source.readParcelable(LoginResult.class.getClassLoader());
            return res;
        }

        @Override
        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        // A null account info is written as a null marker and read back as null.
        dest.writeParcelable(accountInfo, 0);
    }
}
