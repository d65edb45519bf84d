/*
 * Parcelable set of capture settings whose field initializers are the defaults, the same numbers
 * UserAPI.getAccount uses as Session fallbacks. The parcel constructor reads the six fields in the
 * order writeToParcel writes them, with video_swap_uv carried as a byte 1 or 0.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Preference implements Parcelable {

    public int video_source_engine = 2;
    public int video_encoding_engine = 1;
    public int video_resolution = 480;
    public int video_bitrate = 1024;
    public boolean video_swap_uv = false;
    public int audio_source = 0;

    public Preference() {

    }

    /**
     * Package-private; parcels come back through CREATOR, which overwrites every default with the
     * parcelled values.
     */
    Preference(Parcel in) {

        video_source_engine = in.readInt();
        video_encoding_engine = in.readInt();
        video_resolution = in.readInt();
        video_bitrate = in.readInt();
        video_swap_uv = in.readByte() != 0;
        audio_source = in.readInt();
    }

    public static final Creator<Preference> CREATOR = new Creator<Preference>() {

        @Override
        public Preference createFromParcel(Parcel in) {
            return new Preference(in);
        }

        @Override
        public Preference[] newArray(int size) {
            return new Preference[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeInt(this.video_source_engine);
        out.writeInt(this.video_encoding_engine);
        out.writeInt(this.video_resolution);
        out.writeInt(this.video_bitrate);
        out.writeByte((byte) (this.video_swap_uv ? 1 : 0));
        out.writeInt(this.audio_source);
    }
}
