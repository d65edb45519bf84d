// Stand-in for Cling 1.0 (org.teleal.cling.registry): the devices the UPnP stack currently knows,
// and the listeners told of each one added or removed.
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();
    private final Map<UDN, RemoteDevice> devices = new LinkedHashMap<UDN, RemoteDevice>();

    /**
     * The new listener is told at once of the devices already known, so none found before it was
     * added is missed.
     */
    public void addListener(RegistryListener listener) {
        List<RemoteDevice> known;
        synchronized (this) {
            listeners.add(listener);
            known = new ArrayList<RemoteDevice>(devices.values());
        }
        for (RemoteDevice device : known) {
            listener.remoteDeviceAdded(this, device);
        }
    }

    public synchronized RemoteDevice getRemoteDevice(UDN udn, boolean rootOnly) {
        return devices.get(udn);
    }

    public void addDevice(RemoteDevice device) {
        synchronized (this) {
            devices.put(device.getIdentity().getUdn(), device);
        }
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }

    public boolean removeDevice(UDN udn) {
        RemoteDevice device;
        synchronized (this) {
            device = devices.remove(udn);
        }
        if (device == null) {
            return false;
        }
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceRemoved(this, device);
        }
        return true;
    }
}
