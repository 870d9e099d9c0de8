/*
 * Holds one screenshot or video entry of a game: its type, image address and action path. It is
 * read from JSON when a game record is parsed, passed between components as a Parcel, and ordered
 * by type through compareTo.
 */
package com.xiaomi.mibox.gamecenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ScreenShot implements Parcelable, Comparable {
    public int type;
    public String url;
    public String videoPath;

    private ScreenShot() {
    }

    public ScreenShot(JSONObject json) {
        this.type = json.optInt("screenType");
        this.url = json.optString("url");
        // The action key fills videoPath; absent keys give empty strings and type 0.
        this.videoPath = json.optString("action");
    }

    /**
     * Orders by descending type. Returns 1 when the other is higher, 0 when equal, and -1
     * when it is lower or null. With types 1, 3 and 2, Collections.sort gives 3, 2, 1.
     */
    public int compareScreenType(ScreenShot obj) {
        int result = -1;
        if (null == obj) {
            result = -1;
        } else {
            if (obj.type > this.type) {
                result = 1;
            } else if (obj.type >= this.type) {
                result = 0;
            }
        }

        return result;
    }

    @Override
    public int compareTo(Object object) {
        // An argument that is not a ScreenShot throws ClassCastException.
        return this.compareScreenType((ScreenShot) object);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(videoPath);
    }

    public static final Creator<ScreenShot> CREATOR = new Creator<ScreenShot>() {

        @Override
        public ScreenShot[] newArray(int size) {
            return new ScreenShot[size];
        }

        @Override
        public ScreenShot createFromParcel(Parcel source) {
            // Reads fields in writeToParcel's order: int, string, string.
            ScreenShot screenShot = new ScreenShot();
            screenShot.type = source.readInt();
            screenShot.url = source.readString();
            screenShot.videoPath = source.readString();
            return screenShot;
        }
    };
}
