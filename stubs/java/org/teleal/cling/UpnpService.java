// Stand-in for Cling 1.0 (org.teleal.cling), the UPnP stack: see UpnpServiceImpl for what it does.
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface UpnpService {
    Registry getRegistry();

    ControlPoint getControlPoint();

    void shutdown();
}
