// Stand-in for Cling 1.0 (org.teleal.cling.model.types): "urn:<namespace>:device:<type>:<version>".
package org.teleal.cling.model.types;

/**
 * Keeps only the type token, so "urn:schemas-upnp-org:device:MediaRenderer:1" gives
 * "MediaRenderer".
 */
public class DeviceType {
    private final String type;

    private DeviceType(String type) {
        this.type = type;
    }

    public static DeviceType valueOf(String s) {
        String[] parts = s.split(":");
        if (parts.length == 5 && "urn".equals(parts[0]) && "device".equals(parts[2])) {
            return new DeviceType(parts[3]);
        }
        throw new IllegalArgumentException("Can't parse device type string: " + s);
    }

    public String getType() {
        return type;
    }
}
