/*
 * Parcelable model of a cast, carrying its author, snapshot image, app, orientation and device as
 * nested Parcelables. Fields go through the parcel by position, so the constructor and
 * writeToParcel must keep the same order; the three booleans travel as bytes 1 or 0 and read back
 * true for any nonzero byte.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Cast implements Parcelable {

    public String id;
    public String token;
    public String title;
    public boolean live;
    public String address;
    public int stage;
    public int video_width;
    public int video_height;

    public int num_likers;
    public int num_haters;
    public int num_views;
    public int num_cash;

    public int rotation;
    public double video_duration;
    public String created_at;
    public String updated_at;
    public String video_url;
    public String web_url;
    public boolean is_liked_by;
    public boolean is_hated_by;

    public User user;

    public Image snapshot;

    public App app;

    public Orientation orientation;
    public Device device;

    /**
     * Named values for stage; STAGE_UNKN is 0, which is also what stage holds when never set.
     */
    public static final int STAGE_LIVE = 1;
    public static final int STAGE_PROC = 2;
    public static final int STAGE_DONE = 3;
    public static final int STAGE_FAIL = 4;
    public static final int STAGE_CLOU = 5;
    public static final int STAGE_UNKN = 0;

    public Cast() {

    }

    /**
     * Package-private; other code rebuilds a Cast from a parcel through CREATOR. Nested objects
     * are read with their own class loaders in the order user, snapshot, app, orientation, device,
     * matching writeToParcel.
     */
    Cast(Parcel in) {
        id = in.readString();
        token = in.readString();
        title = in.readString();
        live = in.readByte() != 0;
        address = in.readString();
        stage = in.readInt();
        video_width = in.readInt();
        video_height = in.readInt();
        num_likers = in.readInt();
        num_haters = in.readInt();
        num_views = in.readInt();
        num_cash = in.readInt();
        rotation = in.readInt();
        video_duration = in.readDouble();
        created_at = in.readString();
        updated_at = in.readString();
        video_url = in.readString();
        web_url = in.readString();
        is_liked_by = in.readByte() != 0;
        is_hated_by = in.readByte() != 0;

        user = in.readParcelable(User.class.getClassLoader());
        snapshot = in.readParcelable(Image.class.getClassLoader());
        app = in.readParcelable(App.class.getClassLoader());

        orientation = in.readParcelable(Orientation.class.getClassLoader());
        device = in.readParcelable(Device.class.getClassLoader());
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(token);
        dest.writeString(title);
        dest.writeByte((byte) (live ? 1 : 0));
        dest.writeString(address);
        dest.writeInt(stage);
        dest.writeInt(video_width);
        dest.writeInt(video_height);
        dest.writeInt(num_likers);
        dest.writeInt(num_haters);
        dest.writeInt(num_views);
        dest.writeInt(num_cash);
        dest.writeInt(rotation);
        dest.writeDouble(video_duration);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(video_url);
        dest.writeString(web_url);
        dest.writeByte((byte) (is_liked_by ? 1 : 0));
        dest.writeByte((byte) (is_hated_by ? 1 : 0));

        // Nested objects are written with flag 0; a null one is written as null and comes back
        // null.
        dest.writeParcelable(user, 0);
        dest.writeParcelable(snapshot, 0);
        dest.writeParcelable(app, 0);

        dest.writeParcelable(orientation, 0);
        dest.writeParcelable(device, 0);
    }

    /**
     * Android looks this field up by name to recreate Cast objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<Cast> CREATOR = new Creator<Cast>() {
        @Override
        public Cast createFromParcel(Parcel source) {
            return new Cast(source);
        }

        @Override
        public Cast[] newArray(int size) {
            return new Cast[size];
        }
    };
}
