/*
 * Three URLs for one picture, made Parcelable so it can travel inside User and other models:
 * writeToParcel writes small, medium and large in order, and the Parcel constructor, reached
 * through CREATOR, reads them back.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * URLs of one picture in three sizes (avatars, app icons and posters, cast snapshots).
 */
public class Image implements Parcelable {

    public String small_url;
    public String medium_url;
    public String large_url;

    public Image() {

    }

    /**
     * Read order must match writeToParcel; null URLs survive because readString returns the null
     * that writeString wrote.
     */
    Image(Parcel in) {
        small_url = in.readString();
        medium_url = in.readString();
        large_url = in.readString();
    }

    /**
     * CREATOR is the static field readParcelable uses to rebuild an Image, e.g. the avatar inside
     * User.
     */
    public static final Creator<Image> CREATOR = new Creator<Image>() {
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(small_url);
        dest.writeString(medium_url);
        dest.writeString(large_url);
    }
}
