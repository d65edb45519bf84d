// Stand-in for Cling 1.0 (org.teleal.cling.model.meta): a device found on the network.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

import java.util.List;

public class RemoteDevice extends Device<DeviceIdentity, RemoteDevice, Service> {
    public RemoteDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, List<Service> services) {
        super(identity, type, details, services);
    }
}
