// Stand-in for Cling 1.0 (org.teleal.cling), the UPnP stack. It discovers devices the plain SSDP way,
// but only on this machine: it listens on the loopback address, UDP port 1900, for NOTIFY
// announcements. "ssdp:alive" with a LOCATION fetches that device description (HTTP GET, UPnP device
// XML, keeping each service's control URL) and adds the root device to the registry; "ssdp:byebye"
// removes it by its UDN. Actions go out through the ControlPoint.
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.registry.Registry;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Differs from Cling by binding only the loopback address, not joining the SSDP multicast group,
 * and never sending M-SEARCH, so it only sees NOTIFY packets sent to this machine. A device whose
 * UDN is already registered is not fetched again. Errors while handling a packet, such as an
 * unparsable type string, are logged and the packet is skipped. The services found are every
 * service element in the description, including those of embedded devices, all put on the root
 * device.
 */
public class UpnpServiceImpl implements UpnpService {
    public static final int SSDP_PORT = 1900;

    private final Registry registry = new Registry();
    private final ControlPoint controlPoint = new ControlPoint();
    private volatile DatagramSocket socket;

    public UpnpServiceImpl() {
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SSDP_PORT));
        } catch (Exception e) {
            System.err.println("[Cling] SSDP port unavailable: " + e);
            socket = null;
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "cling-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public void shutdown() {
        DatagramSocket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    private void receive() {
        byte[] buffer = new byte[4096];
        while (socket != null) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                handle(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            } catch (Exception e) {
                if (socket != null) {
                    System.err.println("[Cling] " + e);
                }
            }
        }
    }

    private void handle(String message) throws Exception {
        String[] lines = message.split("\r?\n");
        if (lines.length == 0 || !lines[0].startsWith("NOTIFY")) {
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String usn = headers.get("USN");
        if (usn == null) {
            return;
        }
        UDN udn = UDN.valueOf(usn.split("::")[0]);
        if ("ssdp:byebye".equals(headers.get("NTS"))) {
            registry.removeDevice(udn);
        } else if ("ssdp:alive".equals(headers.get("NTS")) && headers.get("LOCATION") != null
                && registry.getRemoteDevice(udn, true) == null) {
            RemoteDevice device = describe(new URL(headers.get("LOCATION")));
            if (device != null) {
                registry.addDevice(device);
            }
        }
    }

    /**
     * Reads the root device of a UPnP device description.
     */
    private static RemoteDevice describe(URL location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) location.openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        Element doc;
        InputStream in = connection.getInputStream();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            doc = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
            connection.disconnect();
        }
        String deviceType = first(doc, "deviceType");
        String udn = first(doc, "UDN");
        if (deviceType == null || udn == null) {
            return null;
        }
        List<Service> services = new ArrayList<Service>();
        NodeList nodes = doc.getElementsByTagName("service");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element service = (Element) nodes.item(i);
            services.add(new Service(ServiceType.valueOf(first(service, "serviceType")),
                    new URL(location, first(service, "controlURL"))));
        }
        return new RemoteDevice(new DeviceIdentity(UDN.valueOf(udn)), DeviceType.valueOf(deviceType),
                new DeviceDetails(first(doc, "friendlyName"), first(doc, "modelName")), services);
    }

    private static String first(Element doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
