/*
 * Tests the mirror screen's device list and its capture paths under Robolectric. Receivers are
 * simulated on the loopback address: an AirPlay receiver by a UDP text announcement, and a UPnP
 * renderer by the JDK's HttpServer plus an SSDP NOTIFY. The test checks that each device is
 * listed, what picking each one does, and that the capture is served as HLS by the server on
 * localhost port 6777. get() reads that server and returns empty text on any failure or non-200
 * answer; the cleanup relies on this to wait for the server to stop. The renderer server and its
 * actions list are shared between notifyRenderer and the test body.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelix.shou.service.AirPlayService;
import com.zenmelix.shou.service.ScreenWorkerService;
import com.zenmelix.shou.service.UPnPService;

import io.vec.util.kv.Session;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MirrorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopDiscovery() {
        if (renderer != null) {
            // A delay of 0 closes the renderer at once, without waiting for exchanges in progress.
            renderer.stop(0);
        }
        // The notification's quit button ends the worker and the capture daemon.
        app.sendBroadcast(new Intent("com.zenmelix.shou.action.quit").setPackage(app.getPackageName()));
        app.stopService(new Intent(app, AirPlayService.class));
        app.stopService(new Intent(app, UPnPService.class));
        StandIns.runServices();
        // The cleanup ends only when the capture server stops answering 200, so the next test
        // finds port 6777 free.
        StandIns.idleUntil(() -> get("/").isEmpty());
    }

    /** An AirPlay receiver on this machine announces itself (the AirPlay stand-in's UDP announcement). */
    private void announce(String name, String id) {
        // The announcement is key=value lines. Nothing in this test listens on port 7000, which is
        // why picking the device later toasts that it is unreachable.
        byte[] text = ("name=" + name + "\ndeviceid=" + id + "\nport=7000\n").getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // The announcement goes to the port the app reads from its resources, on loopback
            // rather than the network.
            socket.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(),
                    app.getResources().getInteger(R.integer.airplay_announce_port)));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A UPnP media renderer on this machine: its description served over HTTP, announced by SSDP NOTIFY.
     * It keeps the actions sent to its AVTransport control URL (SOAPACTION, then the body) and refuses Play.
     */
    private HttpServer renderer;
    /**
     * HttpServer handler threads append while the test thread reads, so a copy-on-write list keeps
     * those reads consistent.
     */
    private final List<String> actions = new CopyOnWriteArrayList<>();

    private void notifyRenderer() {
        try {
            // The server is created on the first call only. Later calls, made on each poll of the
            // discovery wait, just resend the NOTIFY.
            if (renderer == null) {
                byte[] xml = ("<root><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                        + "<friendlyName>Bedroom TV</friendlyName><UDN>uuid:bedroom-tv</UDN><serviceList><service>"
                        + "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                        + "<controlURL>/control</controlURL></service></serviceList>"
                        + "</device></root>").getBytes(StandardCharsets.UTF_8);
                // Port 0 lets the system pick a free port, which the NOTIFY below then reads back.
                renderer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                renderer.createContext("/description.xml", exchange -> {
                    exchange.sendResponseHeaders(200, xml.length);
                    exchange.getResponseBody().write(xml);
                    exchange.close();
                });
                renderer.createContext("/control", exchange -> {
                    String action = exchange.getRequestHeaders().getFirst("SOAPACTION");
                    // Each entry is the SOAPACTION header value followed by the request body. The
                    // header value keeps its quotes, which is why the Play check below looks for
                    // #Play with a closing quote.
                    actions.add(action + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    // Play is refused with 500, and every other action gets 200; -1 means the
                    // response has no body.
                    exchange.sendResponseHeaders(action.endsWith("#Play\"") ? 500 : 200, -1);
                    exchange.close();
                });
                renderer.start();
            }
            // LOCATION carries the renderer's actual port. The packet goes to loopback port 1900,
            // not to the multicast group that HOST names.
            byte[] text = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNTS: ssdp:alive\r\n"
                    + "NT: upnp:rootdevice\r\nUSN: uuid:bedroom-tv::upnp:rootdevice\r\nLOCATION: http://127.0.0.1:"
                    + renderer.getAddress().getPort() + "/description.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(text, text.length, InetAddress.getLoopbackAddress(), 1900));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Linear search over the cursor rows by their name column; -1 means the device is not listed
     * yet.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) list.getItemAtPosition(i);
            if (name.equals(row.getString(row.getColumnIndexOrThrow("name")))) {
                return i;
            }
        }
        return -1;
    }

    private static void pick(ListView list, int position) {
        // A real row view is built from the adapter so the click handler gets a view; the id comes
        // from the list itself.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    private static String get(String path) {
        try {
            // Any status other than 200 reads as empty, as does a refused connection, caught
            // below.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:6777" + path).openConnection();
            if (c.getResponseCode() != 200) {
                return "";
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void mirrorListsAnnouncedDevicesAndTheBrowserWatchesTheCapture() {
        StandIns.newUser("mirror");
        // Capture through the native daemon (capture mode 8): Robolectric grants no media projection.
        new Session(app).putInt("pref_key_audio_source", 8);
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        screen.findViewById(R.id.screen_fab_mirror).performClick();
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        MirrorFragment mirror = (MirrorFragment) record.getSupportFragmentManager().findFragmentByTag("single_pane");
        ListView list = mirror.getListView();

        // Runs the discovery services the mirror screen started, so their listeners are up before
        // the announcements.
        StandIns.runServices();
        String browser = app.getString(R.string.browser_device_name);
        // Each poll resends both announcements, because a UDP datagram sent before the app's
        // listener is bound is lost.
        StandIns.idleUntil(() -> {
            announce("Living Room", "58:55:CA:00:00:01");
            notifyRenderer();
            return position(list, "Living Room") >= 0 && position(list, "Bedroom TV") >= 0
                    && position(list, browser) >= 0;
        });

        // An AirPlay receiver that doesn't answer on its port can't take the mirror.
        int airplay = position(list, "Living Room");
        // Picking the AirPlay receiver must fail with the unreachable toast naming it.
        pick(list, airplay);
        StandIns.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.msg_device_unreachable, "Living Room"), ShadowToast.getTextOfLatestToast());

        // Picking the browser device starts a capture that HTTPD serves as HLS.
        int pick = position(list, browser);
        // The capture counts as served once the playlist lists at least one segment, with services
        // run on each poll.
        pick(list, pick);
        StandIns.idleUntil(() -> {
            StandIns.runServices();
            return get("/hls/index.m3u8").contains("#EXTINF");
        });
        String page = get("/");
        // The page on / must point at the playlist on the loopback address and port 6777.
        assertTrue(page, page.contains("127.0.0.1:6777/hls/index.m3u8"));
        // The page keeps the template's lines.
        assertTrue(page, page.startsWith("<!DOCTYPE html>\n<html>"));

        // The mirror screen, opened again, shows the running capture; its stop button ends the stream.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Robolectric's ActivityManager lists no running services by itself, so
        // ScreenWorkerService is registered by hand for the reopened screen to show a capture in
        // progress.
        running.service = new ComponentName(app, ScreenWorkerService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        screen.findViewById(R.id.screen_fab_mirror).performClick();
        RecordActivity active = Robolectric.buildActivity(RecordActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView url = (TextView) active.findViewById(R.id.active_capture_url);
        assertTrue(url.getText().toString().contains("127.0.0.1:6777"));
        active.findViewById(R.id.active_capture_stop).performClick();
        // Stopping must first close the playlist with ENDLIST, and then the recording type must go
        // back to -1.
        StandIns.idleUntil(() -> get("/hls/index.m3u8").contains("#EXT-X-ENDLIST"));
        StandIns.idleUntil(() -> ScreenWorkerService.getRecordingType(app) == -1);

        // Picking the renderer starts a capture and sets the renderer's URI to its playlist at this phone's
        // address, then tells it to play; its refusal to play shows the device error.
        pick(list, position(list, "Bedroom TV"));
        // The renderer's refusal of Play surfaces as the same unreachable text used for the
        // AirPlay receiver, here naming the TV.
        String refused = app.getString(R.string.msg_device_unreachable, "Bedroom TV");
        StandIns.idleUntil(() -> {
            StandIns.runServices();
            return refused.equals(ShadowToast.getTextOfLatestToast());
        });
        // Exactly two actions reach the renderer, in order: SetAVTransportURI with the playlist
        // URL as its CurrentURI, then Play.
        assertEquals(2, actions.size());
        assertTrue(actions.get(0), actions.get(0).startsWith("\"urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI\"")
                && actions.get(0).contains("<CurrentURI>http://127.0.0.1:6777/hls/index.m3u8</CurrentURI>"));
        assertTrue(actions.get(1), actions.get(1).startsWith("\"urn:schemas-upnp-org:service:AVTransport:1#Play\""));
    }
}
