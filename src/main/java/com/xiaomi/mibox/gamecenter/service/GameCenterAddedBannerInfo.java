/*
 * Wraps a list of BannerInfo for binder transfer. The list is the only field: writeList sends it,
 * and the reader fills a fresh ArrayList using BannerInfo's class loader. toString joins each
 * banner's text with newlines.
 */
package com.xiaomi.mibox.gamecenter.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GameCenterAddedBannerInfo implements Parcelable {

    private List<BannerInfo> bannerList;

    public static final Parcelable.Creator<GameCenterAddedBannerInfo> CREATOR = new Parcelable.Creator<GameCenterAddedBannerInfo>() {

        @Override
        public GameCenterAddedBannerInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        private GameCenterAddedBannerInfo readFromParcel(Parcel source) {
            GameCenterAddedBannerInfo bannerInfo = new GameCenterAddedBannerInfo();
            // Created before reading, so bannerList is never null after unparcelling, even when
            // the writer's list was null.
            bannerInfo.bannerList = new ArrayList<>();
            source.readList(bannerInfo.bannerList, BannerInfo.class.getClassLoader());
            return bannerInfo;
        }

        @Override
        public GameCenterAddedBannerInfo[] newArray(int size) {
            return new GameCenterAddedBannerInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        // Example: two banners give " BannerList:" followed by each banner's text plus a newline.
        // A null list gives " BannerList:\n".
        out.append(" BannerList:");

        if (bannerList != null) {
            for (BannerInfo banner : bannerList) {
                out.append(banner.toString());
                out.append("\n");
            }
        } else {
            out.append("\n");
        }
        return out.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(bannerList);
    }
}
