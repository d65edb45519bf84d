// Stand-in for Cling 1.0 (org.teleal.cling.model.types): a service type of the UPnP Device
// Architecture namespace, "schemas-upnp-org".
package org.teleal.cling.model.types;

public class UDAServiceType extends ServiceType {
    public UDAServiceType(String type) {
        super("schemas-upnp-org", type, 1);
    }
}
