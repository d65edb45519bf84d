package com.zenmelix.shou.service;

import android.content.ContentValues;

import org.teleal.cling.model.meta.Device;

public class UPnPDevice extends BrowserDevice {

	public UPnPDevice(ContentValues values) {
		super(values);
	}

	/**
	 * The name falls back to the display string when the friendly name is null. The key is prefixed "upnp:".
	 */
	public static UPnPDevice create(Device<?, ?, ?> device) {
		ContentValues values = new ContentValues();
		values.put("name", device.getDetails().getFriendlyName() != null ? device.getDetails().getFriendlyName() : device.getDisplayString());
		values.put("key", "upnp:" + device.getIdentity().getUdn().getIdentifierString());
		values.put("type", 3);
		values.put("host", "0");
		values.put("port", 6777);
		return new UPnPDevice(values);
	}
}
