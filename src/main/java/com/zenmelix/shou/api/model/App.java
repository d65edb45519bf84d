/*
 * Parcelable model of an app record. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, with no tags, so a field added or moved in one must change
 * identically in the other or every later field is read wrong.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class App implements Parcelable {

    public String id;
    public String label;
    public String name;
    public String platform;
    public String package_name;
    public double timestamp;
    public String created_at;
    public String updated_at;
    public String store_url;

    public int num_casts;
    public int num_users;

    public Image icon;
    public Image poster;
    public boolean is_liked_by;

    public String group_as;

    public App() {

    }

    /**
     * Package-private; parcels turn back into App through CREATOR. The two Image fields are read
     * with Image's class loader, and a null written by writeParcelable comes back null.
     */
    App(Parcel in) {
        this.id = in.readString();
        this.label = in.readString();
        this.name = in.readString();
        this.platform = in.readString();
        this.package_name = in.readString();
        this.timestamp = in.readDouble();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        this.store_url = in.readString();

        this.num_casts = in.readInt();
        this.num_users = in.readInt();

        this.icon = in.readParcelable(Image.class.getClassLoader());

        this.poster = in.readParcelable(Image.class.getClassLoader());

        this.group_as = in.readString();
        this.is_liked_by = in.readByte() != 0;
    }

    public static final Creator<App> CREATOR = new Creator<App>() {
        public App createFromParcel(Parcel source) {
            return new App(source);
        }

        public App[] newArray(int size) {
            return new App[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.label);
        dest.writeString(this.name);
        dest.writeString(this.platform);
        dest.writeString(this.package_name);
        dest.writeDouble(this.timestamp);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
        dest.writeString(this.store_url);

        dest.writeInt(this.num_casts);
        dest.writeInt(this.num_users);

        dest.writeParcelable(this.icon, 0);
        dest.writeParcelable(this.poster, 0);

        dest.writeString(this.group_as);
        // The boolean travels as a byte, 1 for true and 0 for false, and the constructor reads any
        // nonzero byte as true.
        dest.writeByte((byte) (this.is_liked_by ? 1 : 0));

    }
}
