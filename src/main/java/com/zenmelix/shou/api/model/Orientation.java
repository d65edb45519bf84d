package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Orientation record of a cast. The app reads none of its values; it only travels with the Cast.
 */
public class Orientation implements Parcelable {

    public Orientation() {

    }

    Orientation(Parcel in) {
    }

    public static final Creator<Orientation> CREATOR = new Creator<Orientation>() {
        public Orientation createFromParcel(Parcel source) {
            return new Orientation(source);
        }

        public Orientation[] newArray(int size) {
            return new Orientation[size];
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
