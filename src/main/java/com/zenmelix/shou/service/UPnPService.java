package com.zenmelix.shou.service;

import android.net.wifi.WifiManager;

import c.a.a.d.h.ad;

public class UPnPService extends c.a.a.a.g {
	/**
	 * Returns the AVTransport service only for MediaRenderer devices, otherwise null.
	 */
	public static c.a.a.d.d.p<?, ?> findAvTransport(c.a.a.d.d.d<?, ?, ?> device) {
		return "MediaRenderer".equals(device.c().a()) ? device.b(new ad("AVTransport")) : null;
	}

	@Override
	protected final c.a.a.a.c_2 a(WifiManager wifi) {
		return new UPnPRegistry(this, wifi);
	}
}
