// Stand-in for Cling 1.0 (org.teleal.cling.model.types): "urn:<namespace>:service:<type>:<version>".
package org.teleal.cling.model.types;

/**
 * Parsing accepts exactly five colon-separated parts with a numeric version, otherwise it throws.
 * implementsVersion compares the fields directly, because no equals method is defined.
 */
public class ServiceType {
    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public static ServiceType valueOf(String s) {
        String[] parts = s.split(":");
        if (parts.length == 5 && "urn".equals(parts[0]) && "service".equals(parts[2])) {
            return new ServiceType(parts[1], parts[3], Integer.parseInt(parts[4]));
        }
        throw new IllegalArgumentException("Can't parse service type string: " + s);
    }

    /**
     * Same namespace and type, at the other's version or newer.
     */
    public boolean implementsVersion(ServiceType that) {
        return namespace.equals(that.namespace) && type.equals(that.type) && version >= that.version;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
