/*
 * Runs the Cling UPnP service on Android and starts playback on media renderers when a capture
 * reaches status 2. createConfiguration builds the UPnPRegistry, which onCreate then registers as
 * a registry listener, and a broadcast receiver for status changes lives from onCreate to
 * onDestroy. Playback first sets the renderer's transport URI and then sends Play, reporting any
 * failure with a toast on the main thread.
 */
package com.zenmelix.shou.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenmelix.shou.R;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;

public class UPnPService extends AndroidUpnpServiceImpl {
	private UPnPRegistry registry;

	/**
	 * Once the capture for a renderer has started, the renderer is told to play its playlist.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AirDevice device = intent.getParcelableExtra("device");
			// Status defaults to 0 when the extra is absent, and devices that are not UPnP devices
			// are ignored.
			if (intent.getIntExtra("status", 0) == 2 && device instanceof UPnPDevice) {
				play(device);
			}
		}
	};

	public static Service<?, ?> findAvTransport(Device<?, ?, ?> device) {
		// Only devices whose type is MediaRenderer are searched for an AVTransport service. Others
		// give null, as does a renderer without that service.
		return "MediaRenderer".equals(device.getType().getType()) ? device.findService(new UDAServiceType("AVTransport")) : null;
	}

	/**
	 * Sets the renderer's AVTransport URI to the capture's playlist on this device's HTTP server, then
	 * plays it. A renderer that is gone, refuses or can't be reached shows the device error.
	 */
	private void play(final AirDevice device) {
		// substring(5) drops the "upnp:" prefix that UPnPDevice.create put on the key, leaving the
		// UDN identifier; for example, "upnp:uuid:abc" becomes "uuid:abc".
		RemoteDevice renderer = upnpService.getRegistry().getRemoteDevice(new UDN(device.getKey().substring(5)), true);
		final Service<?, ?> service = renderer != null ? findAvTransport(renderer) : null;
		if (service == null) {
			showUnreachable(device);
			return;
		}
		String uri = "http://" + AirPlayService.getLocalAddress(this) + ":" + device.getPort() + "/hls/index.m3u8";
		upnpService.getControlPoint().execute(new SetAVTransportURI(service, uri) {
			@Override
			public void success(ActionInvocation invocation) {
				// Play is sent only after the URI was accepted, so the renderer has the new URI
				// before it is told to play.
				upnpService.getControlPoint().execute(new Play(service) {
					@Override
					public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
						showUnreachable(device);
					}
				});
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				showUnreachable(device);
			}
		});
	}

	private void showUnreachable(final AirDevice device) {
		// Cling callbacks can arrive off the main thread, and a Toast needs a Looper, so the
		// message is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UPnPService.this, getString(R.string.msg_device_unreachable, device.getName()), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The registry field was set by createConfiguration during super.onCreate, which is why
		// this line comes after it.
		upnpService.getRegistry().addListener(registry);
		registerReceiver(statusReceiver, new IntentFilter("com.zenmelix.shou.worker.STATUS_CHANGED"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(statusReceiver);
		super.onDestroy();
	}

	@Override
	protected final AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifi) {
		registry = new UPnPRegistry(this, wifi);
		return registry;
	}
}
