// Stand-in for Cling 1.0 (org.teleal.cling.model.meta): a service a device offers, known by its type,
// and the control URL its actions are sent to.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceType;

import java.net.URL;

public class Service<D extends Device, S extends Service> {
    private final ServiceType serviceType;
    private final URL controlURL;

    public Service(ServiceType serviceType, URL controlURL) {
        this.serviceType = serviceType;
        this.controlURL = controlURL;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public URL getControlURL() {
        return controlURL;
    }
}
