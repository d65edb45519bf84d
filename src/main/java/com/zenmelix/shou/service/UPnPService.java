package com.zenmelix.shou.service;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;

public class UPnPService extends AndroidUpnpServiceImpl {
	private UPnPRegistry registry;

	/**
	 * Returns the AVTransport service only for MediaRenderer devices, otherwise null.
	 */
	public static Service<?, ?> findAvTransport(Device<?, ?, ?> device) {
		return "MediaRenderer".equals(device.getType().getType()) ? device.findService(new UDAServiceType("AVTransport")) : null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		upnpService.getRegistry().addListener(registry);
	}

	@Override
	protected final AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifi) {
		registry = new UPnPRegistry(this, wifi);
		return registry;
	}
}
