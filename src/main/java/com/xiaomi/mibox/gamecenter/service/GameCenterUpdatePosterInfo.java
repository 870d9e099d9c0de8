/*
 * Bundles the poster data sent to the callback: lists of background and foreground PosterInfo plus
 * a single title poster. writeToParcel and readFromParcel use the same order: background list,
 * foreground list, then the title poster as a Parcelable. Both sides must stay in step. toString
 * prints only the two lists.
 */
package com.xiaomi.mibox.gamecenter.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GameCenterUpdatePosterInfo implements Parcelable {

    private List<PosterInfo> backgroundPosters;
    private List<PosterInfo> foregroundPosters;
    private PosterInfo titlePoster;

    public static final Parcelable.Creator<GameCenterUpdatePosterInfo> CREATOR = new Parcelable.Creator<GameCenterUpdatePosterInfo>() {

        @Override
        public GameCenterUpdatePosterInfo createFromParcel(Parcel source){
            return readFromParcel(source);
        }

        private GameCenterUpdatePosterInfo readFromParcel(Parcel source) {
            GameCenterUpdatePosterInfo posterInfo = new GameCenterUpdatePosterInfo();
            // Both lists are created before reading so readList has targets to fill, and both come
            // back non-null.
            posterInfo.backgroundPosters = new ArrayList<>();
            posterInfo.foregroundPosters=new ArrayList<>();
            source.readList(posterInfo.backgroundPosters, PosterInfo.class.getClassLoader());
            source.readList(posterInfo.foregroundPosters, PosterInfo.class.getClassLoader());
            // readParcelable reads the class name that writeParcelable stored and uses the given
            // loader to find PosterInfo's CREATOR. A null title on the writing side comes back as
            // null.
            posterInfo.titlePoster = source.readParcelable(PosterInfo.class.getClassLoader());
            return posterInfo;
        }

        @Override
        public GameCenterUpdatePosterInfo[] newArray(int size){
            return new GameCenterUpdatePosterInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();

        out.append("backgroundPoster:\n");
        // Iterates both lists directly, so it expects them to be non-null, as they are after
        // unparcelling.
        for (PosterInfo poster : backgroundPosters) {
            out.append(poster.toString());
        }
        out.append("foreground:\n");
        for (PosterInfo poster : foregroundPosters) {
            out.append(poster.toString());
        }
        return out.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        dest.writeList(backgroundPosters);
        dest.writeList(foregroundPosters);
        // Written last because the reader takes the title poster after both lists.
        dest.writeParcelable(titlePoster, flags);

    }
}
