// Stand-in for Cling 1.0 (org.teleal.cling.model.meta): a service a device offers, known by its type.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceType;

public class Service<D extends Device, S extends Service> {
    private final ServiceType serviceType;

    public Service(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }
}
