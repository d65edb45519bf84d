/*
 * Holds one chat message, which maps to and from JSON through Jackson and passes between Android
 * components as a Parcelable. The Parcel constructor reads the fields in exactly the order
 * writeToParcel() writes them, so the two must change together. Equality and hashing depend on id
 * alone.
 */
package com.zenmelix.shou.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.firebase.client.ServerValue;

import java.util.Map;

/**
 * Fields that another client, or a newer Parcelable (getStability() on SDK 30+), writes to a room
 * are skipped when reading, so such a message still maps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Msg implements Parcelable {
    /**
     * Marked transient, yet the Parcel code still writes and reads it.
     */
    public transient String id;
    public String text;
    public String platform;
    public Long created_at;
    public String user_id;
    public String user_name;
    public String user_display_name;
    public String user_avatar_url;
    public String user_web_url;
    public String type;

    public Msg() {
    }

    Msg(Parcel in) {
        this.id = in.readString();
        this.text = in.readString();
        this.platform = in.readString();
        // Read as a boxed value to match writeValue(), so a null created_at survives the round
        // trip.
        this.created_at = (Long) in.readValue(Long.class.getClassLoader());
        this.user_id = in.readString();
        this.user_name = in.readString();
        this.user_display_name = in.readString();
        this.user_avatar_url = in.readString();
        this.user_web_url = in.readString();
        this.type = in.readString();
    }

    /**
     * Jackson serializes the created_at property through this getter, so an outgoing message
     * carries Firebase's server timestamp placeholder instead of the field's value, and the server
     * fills in its own time.
     */
    public Map<String, String> getCreated_at() {
        return ServerValue.TIMESTAMP;
    }

    @Override
    public boolean equals(Object o) {
        // Two messages are equal only when they share the same non-null id; a message whose id is
        // null equals no message, not even itself.
        if (o == null || getClass() != o.getClass()) return false;
        return id != null && id.equals(((Msg) o).id);
    }

    @Override
    public int hashCode() {
        // Equal messages have the same id, so they hash alike.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.text);
        dest.writeString(this.platform);
        dest.writeValue(this.created_at);
        dest.writeString(this.user_id);
        dest.writeString(this.user_name);
        dest.writeString(this.user_display_name);
        dest.writeString(this.user_avatar_url);
        dest.writeString(this.user_web_url);
        dest.writeString(this.type);
    }

    /**
     * Android finds this static field by name to rebuild a Msg from a Parcel through the
     * package-private constructor.
     */
    public static final Parcelable.Creator<Msg> CREATOR = new Parcelable.Creator<Msg>() {
        public Msg createFromParcel(Parcel source) {
            return new Msg(source);
        }

        public Msg[] newArray(int size) {
            return new Msg[size];
        }
    };
}
