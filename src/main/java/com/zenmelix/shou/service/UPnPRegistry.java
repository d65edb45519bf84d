package com.zenmelix.shou.service;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.registry.RegistryListener;

/**
 * UPnPService's configuration, and the listener that keeps the renderers (devices with an
 * AVTransport service) in AirPlayProvider's device table: status 0 while present, 3 once gone.
 */
class UPnPRegistry extends AndroidUpnpServiceConfiguration implements RegistryListener {
	private final UPnPService service;

	UPnPRegistry(UPnPService service, WifiManager wifiManager) {
		super(wifiManager);
		this.service = service;
		// Renderers stored by an earlier run count as gone until they are found again.
		AirPlayProvider.resetStatusByType(service, 3);
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		if (UPnPService.findAvTransport(device) != null) {
			AirPlayProvider.saveDevice(service.getContentResolver(), UPnPDevice.create(device), 0);
		}
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		if (UPnPService.findAvTransport(device) != null) {
			AirPlayProvider.saveDevice(service.getContentResolver(), UPnPDevice.create(device), 3);
		}
	}
}
