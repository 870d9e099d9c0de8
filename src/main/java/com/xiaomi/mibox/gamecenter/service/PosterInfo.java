/*
 * Value type for one poster image: an index, a URL, an MD5 string and an animation type code.
 * writeToParcel writes them in that order, readFromParcel reads them back in the same order and
 * passes them to the constructor, and toString prints one per line for logging.
 */
package com.xiaomi.mibox.gamecenter.service;

import android.os.Parcel;
import android.os.Parcelable;

public class PosterInfo implements Parcelable {

    private int index;
    private String url;
    private String md5;
    private int animationType;

    public PosterInfo(int index, String url, String md5, int animationType) {
        this.index = index;
        this.url = url;
        this.md5 = md5;
        this.animationType = animationType;
    }

    public static final Parcelable.Creator<PosterInfo> CREATOR = new Parcelable.Creator<PosterInfo>() {

        @Override
        public PosterInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        // Must mirror writeToParcel exactly. Because url and md5 are both strings, swapping them
        // on one side alone would still parse but exchange their values without error.
        private PosterInfo readFromParcel(Parcel source) {
            int index = source.readInt();
            String url = source.readString();
            String md5 = source.readString();
            int animationType = source.readInt();
            return new PosterInfo(index, url, md5, animationType);
        }

        @Override
        public PosterInfo[] newArray(int size) {
            return new PosterInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();

        // Example: index 0, url "u", md5 "m" and type 1 give "PosterIndex:0 \nPosterUrl:u\n
        // PosterMd5:m \n PosterAnimator:1\n".
        out.append("PosterIndex:" + index + " ");
        out.append("\nPosterUrl:" + url);
        out.append("\n PosterMd5:" + md5 + " ");
        out.append("\n PosterAnimator:" + animationType);
        out.append("\n");
        return out.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is int, string, string, int, matching readFromParcel.
        dest.writeInt(index);
        dest.writeString(url);
        dest.writeString(md5);
        dest.writeInt(animationType);
    }
}
