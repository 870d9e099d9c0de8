package com.xiaomi.mibox.gamecenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ScreenShot implements Parcelable, Comparable {
    public int screenType;
    public String url;
    public String action;

    private ScreenShot() {
    }

    public ScreenShot(JSONObject json) {
        this.screenType = json.optInt("screenType");
        this.url = json.optString("url");
        this.action = json.optString("action");
    }

    /**
     * Orders by descending screenType. Returns 1 when the other is higher, 0 when equal, and -1
     * when it is lower or null. With types 1, 3 and 2, Collections.sort gives 3, 2, 1.
     */
    public int compareScreenType(ScreenShot obj) {
        int o2 = -1;
        if (null == obj) {
            o2 = -1;
        } else {
            if (obj.screenType > this.screenType) {
                o2 = 1;
            } else if (obj.screenType >= this.screenType) {
                o2 = 0;
            }
        }

        return o2;
    }

    /**
     * Throws ClassCastException for anything other than a ScreenShot.
     */
    @Override
    public int compareTo(Object object) {
        return this.compareScreenType((ScreenShot) object);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(screenType);
        dest.writeString(url);
        dest.writeString(action);
    }

    public static final Creator<ScreenShot> CREATOR = new Creator<ScreenShot>() {

        @Override
        public ScreenShot[] newArray(int size) {
            return new ScreenShot[size];
        }

        @Override
        public ScreenShot createFromParcel(Parcel source) {
            // Fields are read in the order writeToParcel writes them.
            ScreenShot screenShot = new ScreenShot();
            screenShot.screenType = source.readInt();
            screenShot.url = source.readString();
            screenShot.action = source.readString();
            return screenShot;
        }
    };
}
