package com.zenmelix.shou.service;

import android.content.ContentValues;

public class UPnPDevice extends BrowserDevice {

	public UPnPDevice(ContentValues values) {
		super(values);
	}

	/**
	 * The name falls back to q() when d().b() is null. The key is prefixed "upnp:".
	 */
	public static UPnPDevice create(c.a.a.d.d.d<?, ?, ?> device) {
		ContentValues values = new ContentValues();
		values.put("name", device.d().b() != null ? device.d().b() : device.q());
		values.put("key", "upnp:" + ((c.a.a.d.d.f) device.a()).a.a);
		values.put("type", 3);
		values.put("host", "0");
		values.put("port", 6777);
		return new UPnPDevice(values);
	}
}
