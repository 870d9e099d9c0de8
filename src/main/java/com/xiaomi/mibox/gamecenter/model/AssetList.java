/*
 * Holds one downloadable asset described by the server: its type, address, byte size and storage
 * location. It is built from a JSON object when a game record is parsed, or rebuilt from a Parcel
 * when passed between components.
 */
package com.xiaomi.mibox.gamecenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Pojo: AssetList
 **/
public final class AssetList implements Parcelable {

    /**
     * assetType
     **/
    private String assetType;

    /**
     * assetUrl
     **/
    private String assetUrl;

    /**
     * assetSize
     **/
    private long assetSize;

    private String storage;

    public String getAssetUrl() {
        return assetUrl;
    }

    public long getTotalSize() {
        return assetSize;
    }

    /**
     * Reads fields in the same order writeToParcel writes them (string, string, long, string);
     * changing one order without the other shifts every later field.
     */
    public AssetList(Parcel in) {
        assetType = in.readString();
        assetUrl = in.readString();
        assetSize = in.readLong();
        storage = in.readString();
    }

    /**
     * Absent keys become empty strings and a size of 0 rather than null.
     */
    public AssetList(JSONObject json) {
        assetType = json.optString("assetType");
        assetUrl = json.optString("assetUrl");
        assetSize = json.optLong("assetSize");
        storage = json.optString("storage");
    }

    public String getStorage() {
        return storage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(assetType);
        dest.writeString(assetUrl);
        dest.writeLong(assetSize);
        dest.writeString(storage);
    }

    public static final Creator<AssetList> CREATOR = new Creator<AssetList>() {

        @Override
        public AssetList[] newArray(int size) {
            return new AssetList[size];
        }

        @Override
        public AssetList createFromParcel(Parcel source) {
            return new AssetList(source);
        }
    };
}
