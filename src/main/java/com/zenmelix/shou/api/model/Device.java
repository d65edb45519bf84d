/*
 * A device's platform, release and model, sent in requests and carried between Android components
 * as a Parcelable by writing the three strings and reading them back through CREATOR.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The device a cast was made on, or the one signing up.
 */
public class Device implements Parcelable {

    public String platform;
    public String platform_release;
    public String model;

    public Device() {

    }

    /**
     * Reads in the same order writeToParcel writes; changing one order but not the other silently
     * swaps values, e.g. model would land in platform_release.
     */
    Device(Parcel in) {
        platform = in.readString();
        platform_release = in.readString();
        model = in.readString();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild a Device from a Parcel.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(platform);
        dest.writeString(platform_release);
        dest.writeString(model);
    }
}
