// Stand-in for Cling 1.0 (org.teleal.cling.model.meta): a UPnP device as read from its description.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;

import java.util.List;

public abstract class Device<DI extends DeviceIdentity, D extends Device, S extends Service> {
    private final DI identity;
    private final DeviceType type;
    private final DeviceDetails details;
    private final List<S> services;

    protected Device(DI identity, DeviceType type, DeviceDetails details, List<S> services) {
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.services = services;
    }

    public DI getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    /**
     * The first service of that type, at that version or newer; null when there is none.
     */
    public S findService(ServiceType serviceType) {
        for (S service : services) {
            if (service.getServiceType().implementsVersion(serviceType)) {
                return service;
            }
        }
        return null;
    }

    public String getDisplayString() {
        String model = details.getModelName();
        return model != null && model.length() > 0 ? model : type.getType();
    }
}
