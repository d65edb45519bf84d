package com.zenmelix.shou.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A device the screen can be sent to, as stored in AirPlayProvider's table (keys name, key, type,
 * host, port). type: 0 an AirPlay receiver (streamed to), 1 the browser device and 3 a UPnP
 * renderer (both served as a capture by the HTTP server).
 */
public class AirDevice implements Parcelable {
    private final String name;
    private final String key;
    private final String host;
    private final int port;
    private final int type;

    /**
     * hwaddr is the device id and becomes the key.
     */
    public AirDevice(String name, String hwaddr, String ipaddr, int port, int type) {
        this.name = name;
        this.key = hwaddr;
        this.host = ipaddr;
        this.port = port;
        this.type = type;
    }

    public AirDevice(ContentValues values) {
        this(values.getAsString("name"), values.getAsString("key"), values.getAsString("host"),
                values.getAsInteger("port"), values.getAsInteger("type"));
    }

    /**
     * The device class for the stored type.
     */
    public static AirDevice create(ContentValues values) {
        switch (values.getAsInteger("type")) {
            case 1:
                return new BrowserDevice(values);
            case 3:
                return new UPnPDevice(values);
            default:
                return new AirDevice(values);
        }
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getType() {
        return type;
    }

    /**
     * An AirPlay receiver can take the mirror while it accepts connections on its port. The
     * listener is told on the main thread.
     */
    public void validateScreenMirror(Context context, final ScreenMirrorValidationListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reachable;
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), 3000);
                    reachable = true;
                } catch (IOException e) {
                    reachable = false;
                } finally {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                final boolean valid = reachable;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onScreenMirrorValidated(AirDevice.this, valid);
                    }
                });
            }
        }).start();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(key);
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<AirDevice> CREATOR = new Parcelable.Creator<AirDevice>() {
        @Override
        public AirDevice createFromParcel(Parcel source) {
            ContentValues values = new ContentValues();
            values.put("name", source.readString());
            values.put("key", source.readString());
            values.put("host", source.readString());
            values.put("port", source.readInt());
            values.put("type", source.readInt());
            return create(values);
        }

        @Override
        public AirDevice[] newArray(int size) {
            return new AirDevice[size];
        }
    };

    /**
     * Told, on the main thread, whether the screen can be sent to the device now.
     */
    public interface ScreenMirrorValidationListener {
        void onScreenMirrorValidated(AirDevice device, boolean valid);
    }
}
