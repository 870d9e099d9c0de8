/*
 * Carries one banner across binder: a title, an int position and a list of UpdateGameInfo.
 * writeToParcel writes these in that fixed order, CREATOR reads them back in the same order, and
 * toString renders them for logs.
 */
package com.xiaomi.mibox.gamecenter.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BannerInfo implements Parcelable {

    private String title;
    private int position;
    private List<UpdateGameInfo> games;

    public static final Parcelable.Creator<BannerInfo> CREATOR = new Parcelable.Creator<BannerInfo>() {

        @Override
        public BannerInfo createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        private BannerInfo readFromParcel(Parcel source) {
            BannerInfo bannerInfo = new BannerInfo();
            bannerInfo.title = source.readString();
            bannerInfo.position = source.readInt();
            // A fresh list is created before reading, so an unparcelled BannerInfo never has null
            // games, even if the writer's list was null.
            bannerInfo.games = new ArrayList<>();
            // The UpdateGameInfo class loader lets readList rebuild the list elements as that
            // type.
            source.readList(bannerInfo.games, UpdateGameInfo.class.getClassLoader());
            return bannerInfo;
        }

        @Override
        public BannerInfo[] newArray(int size) {
            return new BannerInfo[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString(){
        StringBuilder out = new StringBuilder();
        out.append(" ");
        out.append(title);
        // Example: title "Hot", position 2 and two games give " Hot(2):" followed by each game's
        // text, each ending in a newline.
        out.append("(" + position + "):");

        if(games != null){
            for(UpdateGameInfo game : games){
                out.append(game.toString() + "\n");
            }
        }else{
            out.append("\n");
        }
        return out.toString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(position);
        // Order must match readFromParcel: string, then int, then list.
        dest.writeList(games);
    }
}
