/*
 * Carries a user model across Android component boundaries as a Parcelable. writeToParcel flattens
 * strings, ints and booleans, then the nested Image, Preference and Cast through writeParcelable,
 * and then the two lists behind presence bytes. The Parcel constructor, reached through CREATOR,
 * reads them back. writeParcelable records each nested object's class name, so readParcelable
 * needs a class loader that can find it.
 */
package com.zenmelix.shou.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A user as the API returns it. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them. apps is filled on the client (profile page), not by the server.
 */
public class User implements Parcelable {

    public String id;
    public String token;
    public String email;
    public String username;
    public String display_name;
    public String biography;
    public String web_url;
    /**
     * firebase_jwt is the token MsgListFragment hands to RealtimeService.authenticate for sending
     * chat.
     */
    public String firebase_jwt;

    public Image avatar;

    public int num_videos;
    public int num_followers;
    public int num_following;
    public int num_views;
    public int num_likes;
    public int num_cash;

    public boolean is_following;
    public boolean is_followed_by;
    public boolean archive_casts;

    public Preference preference;

    /** The user's current (live or latest) cast, or null. */
    public Cast cast;
    public List<Cast> casts;
    public List<App> apps;

    public User() {

    }

    User(Parcel in) {
        id = in.readString();
        token = in.readString();
        email = in.readString();
        username = in.readString();
        display_name = in.readString();
        biography = in.readString();
        web_url = in.readString();
        firebase_jwt = in.readString();

        // A null avatar survives the trip because writeParcelable writes a null marker that
        // readParcelable returns as null.
        avatar = in.readParcelable(Image.class.getClassLoader());

        num_videos = in.readInt();
        num_followers = in.readInt();
        num_following = in.readInt();
        num_views = in.readInt();
        num_likes = in.readInt();
        num_cash = in.readInt();

        // Each boolean is one byte, 1 or 0; any nonzero byte reads back as true.
        is_following = in.readByte() != 0;
        is_followed_by = in.readByte() != 0;
        archive_casts = in.readByte() != 0;

        preference = in.readParcelable(Preference.class.getClassLoader());
        cast = in.readParcelable(Cast.class.getClassLoader());

        // Lists travel with a leading presence flag so null stays null.
        if (in.readByte() != 0) {
            // readTypedList appends into the new list, e.g. a count of 2 followed by two casts
            // gives a two-element list, and a count of 0 gives an empty list, not null.
            casts = new ArrayList<Cast>();
            in.readTypedList(casts, Cast.CREATOR);
        }
        if (in.readByte() != 0) {
            apps = new ArrayList<App>();
            in.readTypedList(apps, App.CREATOR);
        }
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(token);
        dest.writeString(email);
        dest.writeString(username);
        dest.writeString(display_name);
        dest.writeString(biography);
        dest.writeString(web_url);
        dest.writeString(firebase_jwt);

        // Flags 0 means nested objects are written plainly, with no return-value handling.
        dest.writeParcelable(avatar, 0);

        dest.writeInt(num_videos);
        dest.writeInt(num_followers);
        dest.writeInt(num_following);
        dest.writeInt(num_views);
        dest.writeInt(num_likes);
        dest.writeInt(num_cash);

        dest.writeByte((byte) (is_following ? 1 : 0));
        dest.writeByte((byte) (is_followed_by ? 1 : 0));
        dest.writeByte((byte) (archive_casts ? 1 : 0));

        dest.writeParcelable(preference, 0);
        dest.writeParcelable(cast, 0);

        // Example: casts null writes a single 0 and no list, so the reader leaves casts null; an
        // empty list writes 1 and then a count of 0.
        dest.writeByte((byte) (casts != null ? 1 : 0));
        if (casts != null) {
            dest.writeTypedList(casts);
        }
        dest.writeByte((byte) (apps != null ? 1 : 0));
        if (apps != null) {
            dest.writeTypedList(apps);
        }
    }
}
